/*
 * Stand-in for the Corona engine's CoronaRuntime, which no registry serves: a Lua state whose
 * globals hold display.pixelWidth and display.pixelHeight of the screen, and a network.request
 * that records each request it is called with (url, method, listener, headers) and sends nothing.
 */
package com.ansca.corona;

import android.content.Context;
import android.util.DisplayMetrics;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();
    private final List<Map<String, Object>> networkRequests = new CopyOnWriteArrayList<>();

    public CoronaRuntime(Context context) {
        CoronaEnvironment.setApplicationContext(context.getApplicationContext());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        luaState.newTable();
        luaState.pushNumber(metrics.widthPixels);
        luaState.setField(-2, "pixelWidth");
        luaState.pushNumber(metrics.heightPixels);
        luaState.setField(-2, "pixelHeight");
        luaState.setGlobal("display");

        luaState.newTable();
        luaState.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                Map<String, Object> request = new HashMap<>();
                request.put("url", L.toJavaObject(1, String.class));
                request.put("method", L.toJavaObject(2, String.class));
                request.put("listener", L.toJavaObject(3, JavaFunction.class));
                Map<?, ?> params = L.toJavaObject(4, Map.class);
                request.put("headers", params == null ? null : params.get("headers"));
                networkRequests.add(request);
                return 0;
            }
        });
        luaState.setField(-2, "request");
        luaState.setGlobal("network");
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /** The requests that Lua's network.request was called with, oldest first. */
    public List<Map<String, Object>> getNetworkRequests() {
        return networkRequests;
    }
}

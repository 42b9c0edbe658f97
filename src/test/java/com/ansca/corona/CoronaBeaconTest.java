/*
 * Checks CoronaBeacon.sendDeviceDataToBeacon under Robolectric. The call returns 0 at once, and
 * after 2000 ms of main-looper time a POST appears among the runtime's recorded network requests.
 * That request carries the event and placement in the query and packs plugin, app and device facts
 * into one Device-Info header. Each test starts from reset beacon statics and no registered Corona
 * activity, so the cached app fields begin as "unknown". The tests also cover a missing activity,
 * null arguments and a denied internet permission.
 */
package com.ansca.corona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.naef.jnlua.JavaFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.galbevel.watchdog.AppHost;

/** The plug-in beacon call, on the Corona runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoronaBeaconTest {
    /**
     * Base the beacon posts to; the event type and, when given, the placement are appended as
     * query parameters.
     */
    private static final String ENDPOINT = "https://monetize-api.coronalabs.com/v1/plugin-beacon.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final JavaFunction listener = L -> 0;
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;

    @Before
    public void newProcess() {
        // The beacon keeps app facts in static fields filled once per process; resetting them and
        // didGetInfo makes each test act like a fresh launch instead of reusing values from an
        // earlier test.
        for (String field : new String[] {"androidId", "appLabel", "appVersion"}) {
            ReflectionHelpers.setStaticField(CoronaBeacon.class, field, "unknown");
        }
        ReflectionHelpers.setStaticField(CoronaBeacon.class, "didGetInfo", false);
        ReflectionHelpers.setStaticField(CoronaEnvironment.class, "coronaActivity", null);
        // The last test shows that without this permission the beacon sends nothing, so it is
        // granted by default here.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        runtime = new CoronaRuntime(app);
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
    }

    /**
     * Splits the Device-Info header on ';' and cuts each pair at its first '=', so
     * "name=plugin.x;version=1.0" gives name to plugin.x and version to 1.0; a pair with no '='
     * would make substring throw.
     */
    private static Map<String, String> deviceInfo(Map<String, Object> request) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : ((String) ((Map<?, ?>) request.get("headers")).get("Device-Info")).split(";")) {
            pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return pairs;
    }

    @Test
    public void sendsDeviceDataThroughNetworkRequest() {
        // A running CoronaActivity is what lets the beacon fill app name, version and android id.
        Robolectric.buildActivity(CoronaActivity.class).setup();
        assertEquals(0, CoronaBeacon.sendDeviceDataToBeacon(dispatcher, "plugin.x", "1.0", CoronaBeacon.IMPRESSION, "P1", listener));
        List<Map<String, Object>> requests = runtime.getNetworkRequests();
        // The request is posted after a 2000 ms delay: at 1999 ms nothing is recorded, and one
        // more millisecond delivers it.
        AppHost.idleFor(1999);
        assertTrue(requests.isEmpty());
        AppHost.idleFor(1);
        Map<String, Object> request = requests.get(0);
        assertEquals(ENDPOINT + "?event=impression&placement=P1", request.get("url"));
        assertEquals("POST", request.get("method"));
        assertSame(listener, request.get("listener"));
        assertEquals("application/json", ((Map<?, ?>) request.get("headers")).get("Content-Type"));
        Map<String, String> info = deviceInfo(request);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals("plugin.x", info.get("name"));
        assertEquals("1.0", info.get("version"));
        assertEquals("WatchDog Guest", info.get("app_name"));
        assertEquals("2.0.7-190909", info.get("app_version"));
        assertEquals("tw.galbevel.watchdog", info.get("app_bundle_id"));
        // Concatenating with "" makes a null ANDROID_ID compare as the text "null" instead of
        // null.
        assertEquals("" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), info.get("android_id"));
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, info.get("device_resolution"));
        assertEquals("corona", info.get("sdk_platform"));

        // With the info already gathered this send needs no delay, so idling for 0 ms delivers it;
        // a null placement leaves placement out of the query.
        CoronaBeacon.sendDeviceDataToBeacon(dispatcher, "plugin.x", "1.0", CoronaBeacon.REQUEST, null, listener);
        AppHost.idleFor(0);
        assertEquals(ENDPOINT + "?event=request", requests.get(1).get("url"));
    }

    @Test
    public void withoutCoronaActivityAppFieldsStayUnknown() {
        // No CoronaActivity exists here, so app_name, app_version and android_id keep the reset
        // "unknown".
        CoronaBeacon.sendDeviceDataToBeacon(dispatcher, "plugin.x", "1.0", CoronaBeacon.DELIVERY, null, listener);
        AppHost.idleFor(2000);
        Map<String, String> info = deviceInfo(runtime.getNetworkRequests().get(0));
        assertEquals(Arrays.asList("unknown", "unknown", "unknown"),
                Arrays.asList(info.get("app_name"), info.get("app_version"), info.get("android_id")));
    }

    @Test
    public void nullArgumentsThrowAndNoInternetSendsNothing() {
        // Each row nulls one of plugin name, version and event type; the matching message,
        // prefixed with "ERROR: ", must start the exception text.
        String[][] calls = {{null, "1.0", "request"}, {"plugin.x", null, "request"}, {"plugin.x", "1.0", null}};
        String[] messages = {"Plugin name cannot be null", "Plugin version cannot be null", "eventType cannot be null"};
        for (int i = 0; i < calls.length; i++) {
            try {
                CoronaBeacon.sendDeviceDataToBeacon(dispatcher, calls[i][0], calls[i][1], calls[i][2], null, listener);
                fail();
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("ERROR: " + messages[i]));
            }
        }
        // With internet denied the call still returns 0, but even after the full 2000 ms no
        // request is recorded.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        assertEquals(0, CoronaBeacon.sendDeviceDataToBeacon(dispatcher, "plugin.x", "1.0", "request", null, listener));
        AppHost.idleFor(2000);
        assertTrue(runtime.getNetworkRequests().isEmpty());
    }
}

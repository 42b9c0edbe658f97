/*
 * Stand-in for JNLua's LuaState, which no registry serves: a Lua stack with globals, tables (as
 * maps) and Java functions, holding only the operations that the project and the Corona runtime
 * stand-in use. Indexes count from 1 at the bottom, or from -1 at the top, as in Lua.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    private final Map<String, Object> globals;
    private final List<Object> stack = new ArrayList<>();

    public LuaState() {
        this(new HashMap<>());
    }

    private LuaState(Map<String, Object> globals) {
        this.globals = globals;
    }

    private int absIndex(int index) {
        int abs = index > 0 ? index : stack.size() + index + 1;
        if (abs < 1 || abs > stack.size()) {
            throw new IllegalArgumentException("illegal index " + index);
        }
        return abs;
    }

    private Object get(int index) {
        return stack.get(absIndex(index) - 1);
    }

    private Object popValue() {
        return stack.remove(absIndex(-1) - 1);
    }

    private Map<Object, Object> table(int index) {
        Object value = get(index);
        if (!(value instanceof Map)) {
            throw new IllegalStateException("attempt to index a " + (value == null ? "nil" : "non-table") + " value");
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> table = (Map<Object, Object>) value;
        return table;
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void setGlobal(String name) {
        globals.put(name, popValue());
    }

    public void getField(int index, String key) {
        stack.add(table(index).get(key));
    }

    public void setField(int index, String key) {
        Map<Object, Object> table = table(index);
        Object value = popValue();
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    public void newTable() {
        stack.add(new HashMap<Object, Object>());
    }

    public void pushString(String s) {
        stack.add(s);
    }

    public void pushNumber(double n) {
        stack.add(n);
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(function);
    }

    /** The number at the index, a numeric string converted, else 0. */
    public double toNumber(int index) {
        Object value = get(index);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The value at the index as the type: tables are maps, nil is null. */
    public <T> T toJavaObject(int index, Class<T> type) {
        return type.cast(get(index));
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            popValue();
        }
    }

    /**
     * Calls the function below the nargs arguments on top and replaces them with nresults
     * results (all of them when nresults is negative); the function sees only its arguments.
     */
    public void call(int nargs, int nresults) {
        int base = absIndex(-nargs - 1) - 1;
        Object function = stack.get(base);
        if (!(function instanceof JavaFunction)) {
            throw new IllegalStateException("attempt to call a " + (function == null ? "nil" : "non-function") + " value");
        }
        LuaState callee = new LuaState(globals);
        callee.stack.addAll(stack.subList(base + 1, stack.size()));
        stack.subList(base, stack.size()).clear();
        int returned = ((JavaFunction) function).invoke(callee);
        List<Object> results = callee.stack.subList(callee.stack.size() - returned, callee.stack.size());
        for (int i = 0; i < (nresults < 0 ? returned : nresults); i++) {
            stack.add(i < returned ? results.get(i) : null);
        }
    }
}

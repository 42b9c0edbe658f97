/*
 * Stand-in for JNLua's JavaFunction, which no registry serves: a Java function callable from Lua.
 * It reads its arguments from the stack (1 is the first) and returns how many results it pushed.
 */
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState luaState);
}

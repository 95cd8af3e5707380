package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the engine's Lua bridge. There are no Lua scripts here: each call is logged under
 * the tag "Cocos2dxLuaJavaBridge" as name(value), where a run or a test reads it.
 */
public final class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaGlobalFunctionWithString(String name, String value) {
        Log.i(TAG, name + "(" + value + ")");
        // Always 0 here; the engine's call is native.
        return 0;
    }
}

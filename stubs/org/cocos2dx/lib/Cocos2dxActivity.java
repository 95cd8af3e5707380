package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity. There is no engine here: init() only records that
 * the engine was started, and the GL thread is the UI thread.
 */
public class Cocos2dxActivity extends Activity {
    public static final String TAG = "Cocos2dxActivity";
    private boolean initialized;

    public void init() {
        initialized = true;
        Log.i(TAG, "init");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}

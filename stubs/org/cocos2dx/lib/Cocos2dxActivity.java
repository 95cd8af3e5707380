package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity. There is no engine here: init() only logs that
 * the engine was started, and the GL thread is the UI thread.
 */
public class Cocos2dxActivity extends Activity {
    public void init() {
        Log.i("Cocos2dxActivity", "init");
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}

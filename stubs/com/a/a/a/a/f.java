package com.a.a.a.a;

import android.util.Log;

/**
 * Stand-in for the bundled HTTP library's response handler. Called on the main thread:
 * a(String) with the body of a successful request, a(Throwable, String) when it failed,
 * then a() once it finished either way.
 */
public class f {
    public void a() {
    }

    public void a(String body) {
    }

    public void a(Throwable error, String body) {
        Log.w("http", "request failed: " + error);
    }
}

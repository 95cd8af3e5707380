/*
 * The context passed to init is dropped, and onStop clears started whichever activity it is given.
 */
package com.testin.agent;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Testin crash agent: keeps what it is given instead of reporting.
 */
public final class TestinAgent {
    public static String appKey;
    public static String channel;
    public static String userInfo;
    public static Activity started;

    public static void init(Context context, String appKey) {
        TestinAgent.appKey = appKey;
    }

    public static void setChannel(String channel) {
        TestinAgent.channel = channel;
    }

    public static void setUserInfo(String userInfo) {
        TestinAgent.userInfo = userInfo;
    }

    public static void onStart(Activity activity) {
        started = activity;
    }

    public static void onStop(Activity activity) {
        started = null;
    }
}

/*
 * onEvent keeps only the event ID and drops its values, and onPause clears resumed whichever
 * activity it is given.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TalkingData game analytics SDK: keeps what it is given instead of sending it.
 */
public final class TalkingDataGA {
    public static String appId;
    public static String channelId;
    public static final List<String> events = new ArrayList<String>();
    public static Activity resumed;

    public static void init(Context context, String appId, String channelId) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channelId = channelId;
    }

    public static void onEvent(String eventId, Map<String, Object> values) {
        events.add(eventId);
    }

    public static void onResume(Activity activity) {
        resumed = activity;
    }

    public static void onPause(Activity activity) {
        resumed = null;
    }
}

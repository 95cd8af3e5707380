/*
 * Derives a device key as the 32-character lowercase hex MD5 of ANDROID_ID.
 */
package com.dorrevik.util;

import android.content.Context;
import android.provider.Settings;

public final class KeyUtil {
    /**
     * 设备标识: ANDROID_ID的md5
     */
    public static String getDeviceKey(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null ID into the text "null", so md5 never receives null.
        return Util.md5(String.valueOf(androidId));
    }
}

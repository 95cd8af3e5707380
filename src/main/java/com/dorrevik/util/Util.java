/*
 * Static helpers used across the SDK: MD5 hashing, the channel read from manifest meta-data,
 * string storage in the dorrevik_sdk preferences file, a network check that warns with a toast,
 * dp-to-px conversion, and detection of a token error in response text. All preference helpers go
 * through the same private file, so values saved with sharedPreferencesSave are the ones
 * getFromSharedPreferences and cleanUserTO see. Writes use apply, which updates the in-memory
 * values at once, so a read right after a save returns the new value while the disk write finishes
 * later.
 */
package com.dorrevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.dorrevik.pay.TokenErrorDialog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {
    /**
     * Not assigned in this class; they stay 0 until other code sets them.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    /** 上次登录的账号, 登录框预先填入 */
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String SP_NAME = "dorrevik_sdk";

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
                // 16-byte digest gives 32 characters; a byte of -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 must exist on every Java platform, so these checked exceptions are
            // rethrown unchecked and callers need no try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 渠道号: manifest中meta-data DORREVIK_CHANNEL, 没有时为dj
     */
    public static String getPackageChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The value may be stored as a number; String.valueOf returns its text, so an integer
            // 101 comes back as "101".
            if (metaData != null && metaData.get("DORREVIK_CHANNEL") != null) {
                return String.valueOf(metaData.get("DORREVIK_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when there is no meta-data bundle, no DORREVIK_CHANNEL key, or the package
        // lookup fails.
        return "dj";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getFromSharedPreferences(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void sharedPreferencesSave(Context context, String key, Object value) {
        // Every value is stored as its String.valueOf text, so an Integer 3 reads back as "3" and
        // a null value as "null"; reads return null only for absent keys.
        preferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    /**
     * 忘记保存的用户
     */
    public static void cleanUserTO(Context context) {
        // Only the remembered account name is removed; every other key stays.
        preferences(context).edit().remove(KEY_USER_NAME).apply();
    }

    public static void alert(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean hasConnectedNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 没有网络时提示用户
     */
    public static boolean checkNet(Context context) {
        boolean connected = hasConnectedNetwork(context);
        if (!connected) {
            alert(context, context.getString(R.string.dcn_no_network));
        }
        return connected;
    }

    /**
     * dp转px
     */
    public static int getInt(Context context, int dp) {
        // Adding 0.5 before the cast rounds positive results to nearest: 3dp at density 1.5 is 4.5
        // + 0.5 = 5.0, so 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 返回数据为token错误时显示TokenErrorDialog
     *
     * @return 显示了TokenErrorDialog时为true
     */
    public static boolean showTokenError(Activity activity, String text) {
        // The check is a substring match against the localized token-error text; null or
        // non-matching text returns false and shows nothing.
        if (text == null || !text.contains(activity.getString(R.string.dcn_token_error))) {
            return false;
        }
        new TokenErrorDialog(activity, R.style.dcn_dialog_login).show();
        return true;
    }
}

/*
 * SQLite helper for the tabs table, plus static helpers for request signing, encoding and device
 * strings. Each getInstance call builds a new helper on the application context, and every query
 * or save closes the database when done, so callers never hold an open connection. saveTabs
 * replaces all rows in one transaction; queryTabs reads back those of one type.
 */
package com.dorrevik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Base64;

import com.dorrevik.to.WebTabTO;
import com.dorrevik.util.KeyUtil;
import com.dorrevik.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK数据库(网页标签页)及请求签名工具
 */
public final class DatabaseUtil extends SQLiteOpenHelper {
    /**
     * Version string returned by getVersion, separate from schema version 1 passed to the helper.
     */
    private static final String VERSION = "1.0";

    private DatabaseUtil(Context context) {
        super(context, "dorrevik_sdk.db", null, 1);
    }

    public static DatabaseUtil getInstance(Context context) {
        return new DatabaseUtil(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tabs (type INTEGER, title TEXT, url TEXT)");
    }

    /**
     * The schema version is always 1 in this code, so no upgrade step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns an empty list when init has stored no tabs of this type yet; since only title and
     * url are selected, the requested type is copied into each result.
     */
    public List<WebTabTO> queryTabs(int type) {
        List<WebTabTO> tabs = new ArrayList<WebTabTO>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT title, url FROM tabs WHERE type = ?",
                new String[]{String.valueOf(type)});
        try {
            while (cursor.moveToNext()) {
                WebTabTO tab = new WebTabTO();
                tab.type = type;
                tab.title = cursor.getString(0);
                tab.url = cursor.getString(1);
                tabs.add(tab);
            }
        } finally {
            // The helper's database is closed after every read.
            cursor.close();
            close();
        }
        return tabs;
    }

    /**
     * 用初始化返回的标签页替换表中的内容
     */
    public void saveTabs(List<WebTabTO> tabs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the transaction means a failure midway rolls back to the old tabs
            // rather than leaving a partial set.
            db.delete("tabs", null, null);
            for (WebTabTO tab : tabs) {
                ContentValues values = new ContentValues();
                values.put("type", tab.type);
                values.put("title", tab.title);
                values.put("url", tab.url);
                db.insert("tabs", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * 参数签名: 各参数以|连接后的md5
     */
    public static String signParams(String... params) {
        // E.g. ("a", "b", "c") hashes the string a|b|c; a null parameter is appended as the text
        // "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append("|");
            }
            sb.append(params[i]);
        }
        return Util.md5(sb.toString());
    }

    /**
     * 可还原的URL安全编码(UTF-8的URL安全Base64, 无填充)
     */
    public static String sdkEncrypt(String data) {
        try {
            return Base64.encodeToString(data.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashDeviceInfo(Context context) {
        // Joins KeyUtil's device key and the model name with | before hashing.
        return Util.md5(KeyUtil.getDeviceKey(context) + "|" + Build.MODEL);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getDeviceStats(Context context) {
        try {
            // E.g. model X1 on release 9 gives X1%7C9, since URLEncoder turns | into %7C and
            // spaces into +.
            return URLEncoder.encode(Build.MODEL + "|" + Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}

/*
 * Copies every entry of the res.zip asset into the app's files directory once, remembered by an
 * "unzipped" flag in the "Unzip" preferences. Directories are created as they appear, and files
 * are streamed through an 8 KB buffer. The flag is written only after the whole archive was read
 * without an IOException. A failed run leaves the flag unset, so the next init unpacks again and
 * overwrites what is there.
 */
package com.dravitia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the game's resource archive (assets/res.zip) into the app's files, once.
 */
public final class UnzipHelper {
    public static final String ARCHIVE = "res.zip";

    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Unzip", Context.MODE_PRIVATE);
        // Once the flag is set, later launches skip unpacking, so files the game changed after the
        // first run are kept.
        if (sp.getBoolean("unzipped", false)) {
            return;
        }
        File root = context.getFilesDir();
        byte[] buffer = new byte[8192];
        try {
            ZipInputStream zip = new ZipInputStream(context.getAssets().open(ARCHIVE));
            try {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Entry names resolve against the files directory, so "game/config.txt" lands
                    // at files/game/config.txt.
                    File file = new File(root, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Creates the parent for file entries that arrive without a directory entry
                    // before them.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        for (int n; (n = zip.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            // commit writes synchronously, so the flag is on disk before init returns.
            sp.edit().putBoolean("unzipped", true).commit();
        } catch (IOException e) {
            Log.e("UnzipHelper", "Unpacking " + ARCHIVE + " failed", e);
        }
    }
}

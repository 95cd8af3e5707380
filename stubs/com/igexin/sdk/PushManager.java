/*
 * initialize only stores the context and starts no push service, unlike Getui's SDK.
 */
package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK: keeps the context it was initialized with.
 */
public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Context context;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context;
    }
}

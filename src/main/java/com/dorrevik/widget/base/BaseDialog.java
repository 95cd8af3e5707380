/*
 * Dialog whose back key goes first to an optional handler; the default back behaviour runs only
 * when no handler is set or the handler returns false.
 */
package com.dorrevik.widget.base;

import android.app.Dialog;
import android.content.Context;

/**
 * 返回键先交给backHandler处理的对话框
 */
public class BaseDialog extends Dialog {
    private OnBackPressedListener backHandler;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setBackHandler(OnBackPressedListener backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        if (backHandler == null || !backHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}

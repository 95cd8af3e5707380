/*
 * Dialog with the dcn_loading layout and the login dialog style; its message view is found once in
 * the constructor, and setLoadingText changes that text.
 */
package com.dorrevik.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context, R.style.dcn_dialog_login);
        setContentView(R.layout.dcn_loading);
        textView = (TextView) findViewById(R.id.dcn_loading_text);
    }

    public void setLoadingText(String text) {
        textView.setText(text);
    }
}

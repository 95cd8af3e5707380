/*
 * JavaScript bridge methods for the payment page; each one acts on the PayController host's
 * loading dialog or WebView, or on the shared payDialog. Bridge calls arrive on a WebView
 * background thread, not the UI thread.
 */
package com.dorrevik.pay;

import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

/**
 * 支付页面动作类
 */
public final class PayWebActions {
    final PayController host;

    public PayWebActions(PayController host) {
        this.host = host;
    }

    /**
     * 关闭加载框
     */
    @JavascriptInterface
    public static void refreshState() {
        PayController.dismissLoading();
    }

    /**
     * 返回数据为token错误时显示提示框
     */
    @JavascriptInterface
    public void onResult(String data) {
        if (data == null) {
            return;
        }

        // PayWebViewClient.onPageFinished runs script that calls android.onResult with the page
        // body text. Only a body starting with { that contains the token-error string opens
        // TokenErrorDialog, widened to Util.getInt(context, 460).
        if (data.startsWith("{") && data.contains(host.context.getString(R.string.dcn_token_error))) {
            TokenErrorDialog dialog = new TokenErrorDialog(host.context, R.style.dcn_dialog_login);
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.width = Util.getInt(host.context, 460);
            dialog.getWindow().setAttributes(attrs);
            dialog.show();
        }
    }

    /**
     * type为1时显示加载框
     */
    @JavascriptInterface
    public void handleMessage(String message, int type) {
        if (type == 1) {
            host.showLoading(message);
        }
    }

    /**
     * 网页主体销毁
     */
    @JavascriptInterface
    public void destroyWebView() {
        // The shared payDialog is closed first; once destroyed, the host WebView must not be used
        // again.
        if (PayController.payDialog != null && PayController.payDialog.isShowing()) {
            PayController.payDialog.dismiss();
        }
        host.webView.destroy();
    }

    /**
     * 网页返回上一步实现
     */
    @JavascriptInterface
    public void goBack() {
        host.webView.goBack();
    }
}

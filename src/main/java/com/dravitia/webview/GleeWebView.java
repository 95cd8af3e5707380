/*
 * Adds a full-size WebView with JavaScript enabled to an activity's content, starting as GONE so
 * it takes no space until something makes it visible.
 */
package com.dravitia.webview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The game's web view: added to the activity, hidden until the game shows a page in it.
 */
public final class GleeWebView {
    public static void init(Context context) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        Activity activity = (Activity) context;
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client set, links open inside this view instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setVisibility(View.GONE);
        // addContentView places it after the existing content, so it becomes the content view's
        // last child.
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

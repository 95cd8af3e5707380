/*
 * Drives a WebPayView from its WebView's callbacks and intercepts payment URLs. onPageStarted
 * shows the loading dialog and, when the URL matches one of the page's tabs, stores that tab's
 * title in page.lastUrl. onPageFinished hides the loading dialog and, after a back navigation
 * (page.goingBack), sets the title from that stored value or from the document title. It then
 * either posts the page's history clearing or updates the back and forward buttons. So the page's
 * goingBack, lastUrl and navigating fields are shared state, and onPageStarted must run before
 * onPageFinished for the stored tab title to be used.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.to.WebTabTO;
import com.dorrevik.util.R;

final class WebPayViewClient extends WebViewClient {
  final WebPayView page;

  WebPayViewClient(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    super.doUpdateVisitedHistory(view, url, isReload);

  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    page.dismissLoading();

    // The title is only rewritten on API 19 and above, and only when the page was reached by going
    // back.
    if (Build.VERSION.SDK_INT >= 19) {
      if (page.goingBack) {
        // lastUrl is cleared after use, so a later back to a page that matches no tab falls
        // through to the document title.
        if (!TextUtils.isEmpty(page.lastUrl)) {
          page.setTitle(page.lastUrl);
          page.lastUrl = "";
        } else {
          String title = view.getTitle();
          if (!TextUtils.isEmpty(title)) {
            // Example: "Orders_Shop" gives "Orders"; a title starting with "_" (index 0) or with
            // no underscore is kept whole.
            int index = title.indexOf("_");
            String shortTitle;
            if (index > 0) {
              shortTitle = title.substring(0, index);
            } else {
              shortTitle = title;
            }
            page.setTitle(shortTitle);
          } else {
            page.setTitle(null);
          }
        }
      }
    }

    // While navigating, clearing history is posted to run after this callback finishes, and the
    // buttons are left as they are.
    if (page.navigating) {
      page.webView.post(page.clearHistoryTask);
    } else {
      page.goBackButton.setEnabled(view.canGoBack());
      page.goForwardButton.setEnabled(view.canGoForward());
    }

    // Reset here so that the next ordinary load does not take the back-navigation branch.
    page.goingBack = false;
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    page.showLoading(page.context.getString(R.string.dcn_forum_web_loading));
    int size = page.tabs.size();
    // Every tab is checked without stopping, so if several URLs match, the last matching tab's
    // title wins; a null tab url never matches.
    for (int i = 0; i < size; ++i) {
      WebTabTO tab = page.tabs.get(i);
      if (url.equalsIgnoreCase(tab.url)) {
        page.lastUrl = tab.title;
      }
    }
  }

  @Override
  public final void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
  }

  @Override
  public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    super.onReceivedSslError(view, handler, error);
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    Context context = view.getContext();
    // contains rather than startsWith, so the marker matches anywhere in the URL; a true return
    // keeps the WebView from loading it. All three result markers go to payResultSuccess.
    if (url.contains("djpaymentresult://success")) {
      return page.payResultSuccess();
    } else if (url.contains("djpaymentresult://fail")) {
      return page.payResultSuccess();
    } else if (url.contains("djpaymentresult://wait")) {
      return page.payResultSuccess();
    } else if (url.contains("alipayclient.do")) {
      return page.payWithAlipay(context, url);
    } else if (url.contains("upmpclient.do")) {
      return page.payWithUnionPay(context, url);
    }

    // Any other URL is loaded by the WebView itself.
    return false;
  }
}

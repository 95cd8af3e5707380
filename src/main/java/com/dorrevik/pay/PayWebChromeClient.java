/*
 * Sets the page title when the web view reports one: a pending lastUrl is used once and then
 * emptied; otherwise the title is cut at its first underscore.
 */
package com.dorrevik.pay;

import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class PayWebChromeClient extends WebChromeClient {
  final WebPayView page;

  PayWebChromeClient(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void onReceivedTitle(WebView view, String title) {
    super.onReceivedTitle(view, title);
    if (!TextUtils.isEmpty(page.lastUrl)) {
      page.setTitle(page.lastUrl);
      page.lastUrl = "";
    } else if (!TextUtils.isEmpty(title)) {
      int index = title.indexOf("_");
      String shortTitle;
      // index > 0 keeps a title that starts with "_" whole: "Pay_Shop" becomes "Pay", but "_Shop"
      // stays as it is.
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

/*
 * A back press steps the page's web view back through its history when it can, setting goingBack
 * first; otherwise it returns false and leaves the press unhandled.
 */
package com.dorrevik.pay;

import com.dorrevik.widget.base.OnBackPressedListener;

final class PageBackHandler implements OnBackPressedListener {
  final WebPayView page;

  PageBackHandler(WebPayView page) {
    this.page = page;
  }

  @Override
  public final boolean onBackPressed() {
    if (page.webView != null && page.webView.canGoBack()) {
      page.goingBack = true;
      page.webView.goBack();
      return true;
    } else {
      return false;
    }
  }
}

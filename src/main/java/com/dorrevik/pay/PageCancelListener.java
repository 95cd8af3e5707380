/*
 * Cancelling the dialog moves the web view back when it has history, setting goingBack first, and
 * dismisses the dialog only when it has none; with a null web view it does nothing.
 */
package com.dorrevik.pay;

import android.content.DialogInterface;

final class PageCancelListener implements DialogInterface.OnCancelListener {
  final WebPayView page;

  PageCancelListener(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (page.webView != null) {
      if (page.webView.canGoBack()) {
        page.goingBack = true;
        page.webView.goBack();
      } else {
        page.dialog.dismiss();
      }
    }
  }
}

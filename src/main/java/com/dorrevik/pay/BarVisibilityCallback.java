/*
 * Handler callback that toggles a WebPayView's title and footer bars together: message 1 shows
 * both, message 2 hides both, and any other message is left unhandled for the handler.
 */
package com.dorrevik.pay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class BarVisibilityCallback implements Handler.Callback {
  final WebPayView page;

  BarVisibilityCallback(WebPayView page) {
    this.page = page;
  }

  @Override
  public final boolean handleMessage(Message msg) {
    if (msg.what == 1) {
      page.footerBar.setVisibility(View.VISIBLE);
      page.titleBar.setVisibility(View.VISIBLE);
      return true;
    } else if (msg.what == 2) {
      page.footerBar.setVisibility(View.GONE);
      page.titleBar.setVisibility(View.GONE);
      return true;
    }

    return false;
  }
}

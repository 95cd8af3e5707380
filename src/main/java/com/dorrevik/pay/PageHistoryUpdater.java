/*
 * Clears the web view history, notifies the page, then enables the back and forward buttons
 * according to what navigation is left.
 */
package com.dorrevik.pay;

final class PageHistoryUpdater implements Runnable {
  final WebPayView page;

  PageHistoryUpdater(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void run() {
    page.webView.clearHistory();
    page.onHistoryCleared();
    page.goBackButton.setEnabled(page.webView.canGoBack());
    page.goForwardButton.setEnabled(page.webView.canGoForward());
  }
}

/*
 * Turns size changes into page handler messages: shrinking sends what 2, growing or equal sends
 * what 1, and any change that involves ignoredValue is dropped.
 */
package com.dorrevik.pay;

import com.dorrevik.widget.base.OnSizeChangedListener;

final class KeyboardVisibilityListener implements OnSizeChangedListener {
  final WebPayView page;
  private final int ignoredValue;

  KeyboardVisibilityListener(WebPayView page, int ignoredValue) {
    this.page = page;
    this.ignoredValue = ignoredValue;
  }

  @Override
  public final void onSizeChanged(int newHeight, int oldHeight) {
    if (newHeight != ignoredValue && oldHeight != ignoredValue) {
      int what = newHeight < oldHeight ? 2 : 1;
      // No message is sent while the page has no handler.
      if (page.handler != null) {
        page.handler.obtainMessage(what).sendToTarget();
      }
    }
  }
}

/*
 * Gives page JavaScript two methods through @JavascriptInterface: one sets the page title from a
 * message, and the other copies text to the clipboard and shows a toast.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorrevik.util.R;

final class ClipboardHelper {
  final WebPayView page;

  ClipboardHelper(WebPayView page) {
    this.page = page;
  }

  @JavascriptInterface
  public void showMessage(String message) {
    page.setTitle(message);
  }

  @SuppressWarnings("deprecation")
  @JavascriptInterface
  public void copyToClipboard(String text, String feedback) {
    ClipboardManager clipboard = (ClipboardManager) page.context.getSystemService(Context.CLIPBOARD_SERVICE);  
    // With no clipboard service, nothing is copied and no toast appears.
    if (clipboard != null) {
      clipboard.setText(text); 
      // Empty or null feedback falls back to the built-in copy-success string.
      if (!TextUtils.isEmpty(feedback)) {
        Toast.makeText(page.context, feedback, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(page.context,
                 R.string.dcn_copy_success,
                 Toast.LENGTH_LONG).show();
      }
    }
  }
}

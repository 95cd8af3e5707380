/*
 * Makes the keyboard's Done action on the amount field hide the soft keyboard and submit the
 * recharge panel, as the confirm button does.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class AmountEditorActionListener implements TextView.OnEditorActionListener {
  final RechargeInputPanel panel;

  AmountEditorActionListener(RechargeInputPanel panel) {
    this.panel = panel;
  }

  @Override
  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
               Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      panel.submit();
      // Returning true marks the action as handled; any other action returns false, so the
      // editor's default handling still runs.
      return true;
    }

    return false;
  }
}

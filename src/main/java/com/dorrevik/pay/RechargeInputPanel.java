/*
 * Builds the custom amount entry view that sits inside a BaseDialog, whose exit and cancel
 * controls close the dialog and whose confirm control submits. submit() checks the typed amount,
 * launches SdkActivity with the bundle's order fields plus that amount, then dismisses the dialog.
 * Bad input instead shows an inline error layer, which ErrorHideTimer hides after DISMISS_DELAY_MS
 * or the user closes. errorLayer, errorShownTime and hideTimer are shared with the timer thread
 * and its UI task.
 */
package com.dorrevik.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BaseDialog;

public final class RechargeInputPanel implements View.OnClickListener {
  Activity activity;
  private CallbackListener callback;

  private Handler handler;

  private RelativeLayout rootView;

  private BaseDialog dialog;
  private LayoutInflater inflater;
  private EditText amountInput;
  private Button cancelButton;
  private Button confirmButton;

  private float amount;
  private String productName;
  private String extInfo;
  private String orderNo;

  View errorLayer;
  private TextView errorMessage;

  private View errorExit;

  /**
   * Milliseconds an inline error stays visible before ErrorHideTimer hides it.
   */
  static final long DISMISS_DELAY_MS = 3000L;
  /**
   * Wall-clock ms when the latest error was shown; the timer thread measures elapsed time from it.
   */
  long errorShownTime;
  /**
   * Non-null while a timer thread runs, so at most one is started; cancel() and the timer itself
   * reset it to null.
   */
  ErrorHideTimer hideTimer;

  public RechargeInputPanel(Activity activity, BaseDialog dialog,
      CallbackListener callback, Bundle bundle) {
    this.activity = activity;
    this.dialog = dialog;
    this.callback = callback;
    // The same key strings, spelled as here, are written back into the intent in submit().
    this.amount = bundle.getFloat("KEY_MONEY");
    this.productName = bundle.getString("KEY_PRDUCTNAME");
    this.extInfo = bundle.getString("KEY_EXTINFO");
    this.orderNo = bundle.getString("KEY_OEDER_NO");

    inflater = LayoutInflater.from(this.activity);
    rootView = (RelativeLayout) inflater.inflate(R.layout.dcn_recharge_user_enter, null);

    amountInput = (EditText) rootView.findViewById(R.id.dcn_user_enter_value);
    amountInput.setOnEditorActionListener(new AmountEditorActionListener(this));

    rootView.findViewById(R.id.dcn_recharge_user_enger_exit).setOnClickListener(this);
    cancelButton = (Button) rootView.findViewById(R.id.dcn_cancel_button);
    cancelButton.setOnClickListener(this);
    confirmButton = (Button) rootView.findViewById(R.id.dcn_confirm_button);
    confirmButton.setOnClickListener(this);

    errorLayer = rootView.findViewById(R.id.dcn_error_layer);
    errorMessage = (TextView) rootView.findViewById(R.id.dcn_error_message);
    errorExit = rootView.findViewById(R.id.dcn_error_exit);
    errorExit.setOnClickListener(this);
  }

  private void showError(String errorText) { 
    // Util.showTokenError sees the message first; the inline error shows only when it returns
    // false.
    if (!Util.showTokenError(activity, errorText)) { 
      errorLayer.setVisibility(View.VISIBLE);
      errorMessage.setText(errorText);
      errorShownTime = System.currentTimeMillis();

      // A running timer reads the new errorShownTime, so a second error only restarts its wait.
      if (hideTimer == null) { 
        hideTimer = new ErrorHideTimer(this);
        hideTimer.start();
      }
    }
  }

  final void submit() {
    // The panel's callback goes into the static SdkActivity.callback before any check, so even
    // rejected input replaces it.
    SdkActivity.callback = callback;
    String amountText = amountInput.getText().toString(); 
    // Empty input or a lone "." is rejected before any parsing.
    if (amountText == null || amountText.length() == 0 || ".".equals(amountText)) {
      showError(activity.getString(R.string.dcn_recharge_user_enter_error_value));
    } else {
      // Keep at most two decimal places.
      if (amountText.indexOf(".") != -1 && amountText.length() - amountText.indexOf(".") > 2) {
        // For example, "12.345" has its dot at 2 and length 6, and 6 - 2 = 4 > 2, so it becomes
        // substring(0, 5) = "12.34"; extra digits are cut, not rounded, and "12.3" is kept.
        amountText = amountText.substring(0, amountText.indexOf(".") + 3);
      }
      // Float.valueOf throws NumberFormatException for text it cannot parse, such as "1..2".
      amount = Float.valueOf(amountText);
      // Only values above 0 and below 100000 pass: "0" and "100000" show the error, while
      // "99999.99" goes on.
      if (amount <= 0 || amount >= 100000) { 
        showError(activity.getString(R.string.dcn_recharge_user_enter_error_value));
      } else {
        Intent intent = new Intent();
        intent.putExtra("KEY_POSITION", 2);
        intent.putExtra("KEY_MONEY", amount);
        intent.putExtra("KEY_PRDUCTNAME", productName);
        intent.putExtra("KEY_EXTINFO", extInfo);
        intent.putExtra("KEY_OEDER_NO", orderNo);
        intent.setClass(activity, SdkActivity.class);
        activity.startActivity(intent);
        // The dialog closes only after a valid amount starts the activity, so an error leaves it
        // open.
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    }
  }

  public final RelativeLayout getRootView() {
    return rootView;
  }

  private void hideError() {
    // Hiding by hand also cancels the timer, so it will not post another hide later.
    errorLayer.setVisibility(View.GONE);
    if (hideTimer != null) {
      hideTimer.cancel();
    }
  }

  @Override
  public final void onClick(View v) {
    int id = v.getId();
    if (id == R.id.dcn_recharge_user_enger_exit) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } else if (id == R.id.dcn_cancel_button) {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } else if (id == R.id.dcn_confirm_button) {
      submit();
    } else if (v == errorExit) {
      hideError();
    }
  }
}

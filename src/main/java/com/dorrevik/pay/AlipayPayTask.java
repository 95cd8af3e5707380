/*
 * Runs one Alipay payment with the order string that NetworkCallback stored in
 * WebPayView.alipayParameters, then tells the page the outcome from the returned status.
 */
package com.dorrevik.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

final class AlipayPayTask implements Runnable {
  final WebPayView page;
  private final Context context;

  AlipayPayTask(WebPayView page, Context context) {
    this.page = page;
    this.context = context;
  }

  @Override
  public final void run() {
    // The cast throws ClassCastException unless context is an Activity.
    String result = new PayTask((Activity) context).pay(WebPayView.alipayParameters);
    String resultStatus = new PayResult(result).resultStatus;
    // A status of "8000" is the only one that leads to no page call.
    if (TextUtils.equals(resultStatus, "9000")) {
      page.payResultSuccess();    
    } else if (!TextUtils.equals(resultStatus, "8000")) {
      page.payResultSuccess();
    }
  }
}

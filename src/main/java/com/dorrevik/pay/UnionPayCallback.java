/*
 * Handles the HTTP reply to a UnionPay order: a non-empty body is stored in page.resultText and
 * passed to UPPayAssistEx.startPayByJAR to open PayActivity; every outcome ends the page's
 * UnionPay request.
 */
package com.dorrevik.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

final class UnionPayCallback extends AsyncHttpResponseHandler {
  final WebPayView page;

  UnionPayCallback(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void onFinish() {
    super.onFinish();
    page.finishUnionPayRequest();
  }

  @Override
  public final void onSuccess(String body) {
    page.finishUnionPayRequest();
    if (!TextUtils.isEmpty(body)) {
      page.resultText = body;
      // The cast throws ClassCastException unless page.context is an Activity.
      UPPayAssistEx.startPayByJAR((Activity) page.context, PayActivity.class, null, null, page.resultText, "00");
    }
  }

  @Override
  public final void onFailure(Throwable error, String body) {
    super.onFailure(error, body);
    page.finishUnionPayRequest();
  }
}

/*
 * Handles the HTTP reply to an Alipay order request: a non-empty body becomes
 * WebPayView.alipayParameters and starts payment, and every outcome ends the request and hides
 * loading.
 */
package com.dorrevik.pay;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

final class NetworkCallback extends AsyncHttpResponseHandler {
  final WebPayView page;

  NetworkCallback(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void onFinish() {
    super.onFinish();
    page.dismissLoading();
    page.finishAlipayRequest();
  }

  @Override
  public final void onSuccess(String body) {
    page.finishAlipayRequest();
    if (!TextUtils.isEmpty(body)) {
      WebPayView.alipayParameters = body;
      page.pay(page.context);
    }
  }

  @Override
  public final void onFailure(Throwable error, String body) {
    super.onFailure(error, body);
    page.dismissLoading();
    page.finishAlipayRequest();
  }
}

package com.dorrevik.pay;

import android.text.TextUtils;

final class NetworkCallback extends com.a.a.a.a.f {
  final WebPayView page;

  NetworkCallback(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void a() {
    super.a();
    page.dismissLoading();
    page.finishAlipayRequest();
  }

  @Override
  public final void a(String str) {
    page.finishAlipayRequest();
    if (!TextUtils.isEmpty(str)) {
      WebPayView.alipayParameters = str;
      page.pay(page.context);
    }
  }

  @Override
  public final void a(Throwable th, String str) {
    super.a(th, str);
    page.dismissLoading();
    page.finishAlipayRequest();
  }
}

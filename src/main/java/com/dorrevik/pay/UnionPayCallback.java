package com.dorrevik.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

final class UnionPayCallback extends com.a.a.a.a.f {
  final WebPayView page;

  UnionPayCallback(WebPayView page) {
    this.page = page;
  }

  @Override
  public final void a() {
    super.a();
    page.finishUnionPayRequest();
  }

  @Override
  public final void a(String str) {
    page.finishUnionPayRequest();
    if (!TextUtils.isEmpty(str)) {
      page.resultText = str;
      UPPayAssistEx.startPayByJAR((Activity) page.context, PayActivity.class, null, null, page.resultText, "00");
    }
  }

  @Override
  public final void a(Throwable th, String str) {
    super.a(th, str);
    page.finishUnionPayRequest();
  }
}

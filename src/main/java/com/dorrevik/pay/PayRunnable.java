/*
 * Runs an Alipay payment on a worker thread: PayTask.pay gets the shared PayController.payInfo,
 * PayResult parses the reply, and resultStatus plus the static PayController flags pick the
 * outcome. The context is cast to Activity for PayTask and for finish, so it must be one.
 * PayController.onAlipayFinished runs last on every path that does not throw.
 */
package com.dorrevik.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.dorrevik.CallbackListener;

/**
 * alipay 支付的线程
 */
final class PayRunnable implements Runnable {

    private final CallbackListener callbackListener;
    private final String orderNo;
    private final String url;
    private final float money;
    private final Context context;

    /**
     * PayRunnable构造函数
     */
    PayRunnable(Context context, CallbackListener callbackListener, String orderNo, String url, float money) {
        this.context = context;
        this.callbackListener = callbackListener;
        this.orderNo = orderNo;
        this.url = url;
        this.money = money;
    }

    @Override
    public final void run() {
        // 构造PayTask 对象
        PayTask alipay = new PayTask((Activity) context);
        // 调用支付接口
        String result = alipay.pay(PayController.payInfo);
        // 对支付回调信息进行检查的返回结果
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.resultStatus;
        // 判断resultStatus 为9000则为是支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            // SDK mode with finishOnSuccess and a listener reports 2000 with the order number and
            // closes the activity; otherwise the web client finishes as success.
            if (PayController.isSdkPay) {
                if (PayController.finishOnSuccess && callbackListener != null) {
                    callbackListener.callback(2000, orderNo);
                    ((Activity) context).finish();
                } else {
                    ((PayWebViewClient) PayController.webClient).finishPay("success");
                }
            } else {
                ((PayWebViewClient) PayController.webClient).onUCenterResult("djpaymentresult://success");
            }
        } else {
            // Statuses other than 9000 and 8000 close the activity and report the error, but only
            // when finishOnSuccess and isSdkPay are both set.
            if (!TextUtils.equals(resultStatus, "8000") && PayController.finishOnSuccess && PayController.isSdkPay) {
                ((Activity) context).finish();
                PayController.exitForReceiveAlipayResultError(context, callbackListener, url, orderNo, money);
            }
        }
        PayController.onAlipayFinished();
    }
}

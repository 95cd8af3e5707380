/*
 * Ignores the order and always answers unpaid with status 6001, where Alipay's SDK would take the
 * user through a real payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Billing stand-in for the Alipay SDK. No payment can be made here: every order answers unpaid,
 * in Alipay's result format (6001, cancelled by the user).
 */
public final class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={unpaid};result={}";
    }
}

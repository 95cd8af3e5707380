/*
 * Delayed task that makes the host client finish the payment as a success.
 */
package com.dorrevik.pay;

final class SuccessRunnable implements Runnable {
    final PayWebViewClient host;

    SuccessRunnable(PayWebViewClient host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.finishPay("success");
    }
}

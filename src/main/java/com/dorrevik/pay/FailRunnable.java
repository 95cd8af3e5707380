/*
 * Delayed task that ends the host client's payment with the fail result.
 */
package com.dorrevik.pay;

final class FailRunnable implements Runnable {
    final PayWebViewClient host;

    FailRunnable(PayWebViewClient host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.finishPay("fail");
    }
}

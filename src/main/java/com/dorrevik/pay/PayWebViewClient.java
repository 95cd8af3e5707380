/*
 * WebViewClient for the payment page that turns loaded URLs into results on the PayController
 * host. shouldOverrideUrlLoading matches URL substrings in a fixed order and ends the flow through
 * finishPay (SDK results) or onUCenterResult (member-center results), or starts a native payment
 * through the host. Both finish methods first close the static PayController.payDialog and post a
 * message to the host handler. Both return true, so the WebView never loads those URLs itself.
 * Page start and finish show and hide the loading dialog.
 */
package com.dorrevik.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;

/**
 * 支付页面的WebViewClient
 */
final class PayWebViewClient extends WebViewClient {
    final PayController host;

    /**
     * PayWebViewClient构造函数
     */
    public PayWebViewClient(PayController host) {
        this.host = host;
    }

    /**
     * 结束支付并回调结果
     *
     * @param result success、fail或unfinish
     * @return 总是返回true
     */
    final boolean finishPay(String result) {
        if (PayController.payDialog != null && PayController.payDialog.isShowing()) {
            PayController.payDialog.dismiss();
        }
        if (host.handler != null) {
            host.handler.obtainMessage(100005, "").sendToTarget();
        }
        if (host.callback != null) {
            // success reports 2000 with host.resultText; fail and unfinish both report 2001 with
            // the localized failure text; any other string reports nothing.
            if (result.equals("success")) {
                host.callback.callback(2000, host.resultText);
            }
            if (result.equals("fail") || result.equals("unfinish")) {
                host.callback.callback(2001, host.context.getString(R.string.dcn_rqf_pay_failed));
            }
        }
        // 返回true说明不需要再交由系统处理
        return true;
    }

    final boolean onUCenterResult(String result) {
        if (PayController.payDialog != null && PayController.payDialog.isShowing()) {
            PayController.payDialog.dismiss();
        }
        if (host.handler != null) {
            host.handler.obtainMessage(100004, result).sendToTarget();
        }

        // Only a result containing the success scheme reports 2000, with null data; fail, wait and
        // cancel reach only the handler, as message 100004.
        if (host.callback != null && result.contains("djpaymentresult://success")) {
            host.callback.callback(2000, null);
        }

        return true;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        PayController.dismissLoading();
        CookieSyncManager.getInstance().sync();
        // Runs script that passes the page's body text to android.onResult.
        host.webView.loadUrl("javascript:android.onResult(document.body.innerText);");
        if (host.goForwardButton != null) {
            boolean canGoBack = view.canGoBack();
            host.goForwardButton.setVisibility(canGoBack ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 页面开始加载时显示等待的界面
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        host.showLoading(host.context.getString(R.string.dcn_recharge_web_loading));
    }

    /**
     * 加载出错时回调错误信息
     */
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Builds text such as [description:d] [errorCode:-6] [failingUrl:u] and reports it with
        // 2001.
        String info = "[description:" + description + "]" + " [errorCode:" + errorCode + "]" + " [failingUrl:"
                + failingUrl + "]";
        if (host.callback != null) {
            host.callback.callback(2001, info);
        }
    }

    /**
     * 根据url处理支付结果及支付方式的跳转
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        super.shouldOverrideUrlLoading(view, url);
        // Known payment-result pages notify PayController, but matching goes on, so the same URL
        // still passes through the branches below.
        if (url.contains("189hi.cn:7011/djpay/callback")
                || url.contains("wapcashier.alipay.com/cashier/asyn_payment_result.htm")
                || url.contains("www.mo9.com.cn/gateway/wap_gateway.shtml?m=showPayResult")) {
            PayController.onPayResultUrl();
        }
        boolean handled;
        Context context = view.getContext();

        // success and wait always go to onUCenterResult; fail goes there only outside SDK mode,
        // and in SDK mode it falls through to finishPay below.
        if (url.contains("djpaymentresult://success")) {
            handled = onUCenterResult(url);
        } else if (url.contains("djpaymentresult://fail") && !PayController.isSdkPay) {
            handled = onUCenterResult(url);
        } else if (url.contains("djpaymentresult://wait")) {
            handled = onUCenterResult(url);
            // 外部支付处理中
        } else {
            // getResult.do pages schedule finishPay for three seconds later: code=1 as success,
            // code=0 as fail. The URL itself still reaches the final load branch, so the page
            // shows in the meantime.
            if (url.contains("/order/getResult.do?code=1")) {
                PayController.onPayResultUrl();
                new Handler().postDelayed(new SuccessRunnable(this), 3 * 1000);
            } else if (url.contains("/order/getResult.do?code=0")) {
                new Handler().postDelayed(new FailRunnable(this), 3 * 1000);
            }
            if (url.contains("djpaymentresult://finish?order_no=")) {
                handled = finishPay("success");
            } else if (url.contains("djpaymentresult://fail") && PayController.isSdkPay) {
                handled = finishPay("fail");
            } else if (url.contains("djpaymentresult://unfinish?order_no=")) { // 中途订单退出
                handled = finishPay("unfinish");
            } else if (url.contains(SdkUrlBuilder.memberCenterResultUrl) || url.contains("djmembercenter%3A%2F%2Fresult")) {
                // 用户中心的充值界面的充值已完成
                handled = finishPay("success");
            } else if (url.contains("alipayclient.do")) {
                // alipayclient.do shows the loading dialog before payWithAlipay runs; the
                // upmpclient.do branch shows none.
                host.showLoading(host.context.getString(R.string.dcn_recharge_web_loading));
                handled = host.payWithAlipay(context, url);
            } else if (url.contains("upmpclient.do")) {
                handled = host.payWithUnionPay(context, url);
            } else {
                // Any other URL loads in this same WebView and counts as handled, so no link opens
                // outside it.
                view.loadUrl(url);
                handled = true;
            }
        }
        return handled;
    }
}

/*
 * Builds the payment dialog for SdkActivity: a WebView loading the consume page, a back button,
 * help, and an exit prompt on back. Construction needs a logged-in user and also requests an order
 * in the background. Page scripts and PayWebViewClient reach back here to start Alipay or UnionPay
 * payments, toggle the loading dialog and post 100004 or 100005 to the handler, which finishes the
 * activity. Much state is static, so only one payment session is live at a time and each new
 * controller overwrites it.
 */
package com.dorrevik.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.OrderTO;
import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;
import com.dorrevik.widget.base.BaseDialog;
import com.dorrevik.widget.base.OnBackPressedListener;
import com.dorrevik.widget.loading.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面: 对话框中的网页, 处理支付结果及支付宝与银联支付
 */
public final class PayController {
    /**
     * Most static fields are reassigned by each constructor and read by other classes in this
     * package; payInfo is set only when an Alipay order string arrives.
     */
    static String orderNo;
    static boolean isSdkPay;
    static boolean finishOnSuccess;
    static WebViewClient webClient;
    static BaseDialog payDialog;
    /**
     * Raw response of the Alipay info URL, stored just before PayRunnable's thread starts.
     */
    static String payInfo;
    /**
     * Static so static callbacks can dismiss it without a controller; each constructor replaces
     * it.
     */
    private static LoadingDialog loadingDialog;

    final CallbackListener callback;
    final Handler handler;
    final Context context;
    final WebView webView;
    final ImageView goForwardButton;
    /**
     * Starts as the order number and is replaced by the UnionPay tn once payWithUnionPay's request
     * succeeds.
     */
    String resultText;
    private final float money;

    public PayController(final Activity activity, Bundle bundle, CallbackListener callback) {
        this.context = activity;
        this.callback = callback;
        money = bundle.getFloat("KEY_MONEY");
        String productName = bundle.getString("KEY_PRDUCTNAME");
        String extInfo = bundle.getString("KEY_EXTINFO");
        orderNo = bundle.getString("KEY_OEDER_NO");
        resultText = orderNo;
        // Both flags are set true for every payment opened through this constructor.
        isSdkPay = true;
        finishOnSuccess = true;
        // 100004: 用户中心支付结果, 100005: SDK支付结束; 都关闭支付界面
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 100004 || msg.what == 100005) {
                    activity.finish();
                    return true;
                }
                return false;
            }
        });
        loadingDialog = new LoadingDialog(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.dcn_payment, null);
        webView = (WebView) view.findViewById(R.id.dcn_payment_webview);
        // With JavaScript on, PayWebActions is exposed to page scripts as the object android,
        // letting them call back into this controller.
        webView.getSettings().setJavaScriptEnabled(true);
        webClient = new PayWebViewClient(this);
        webView.setWebViewClient(webClient);
        webView.addJavascriptInterface(new PayWebActions(this), "android");
        goForwardButton = (ImageView) view.findViewById(R.id.dcn_payment_go_forward);
        // The button steps back one page in the WebView history.
        goForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        view.findViewById(R.id.dcn_payment_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HelpDialog(activity, R.style.dcn_dialog_login).show();
            }
        });

        payDialog = new BaseDialog(activity, R.style.dcn_dialog_login);
        payDialog.setContentView(view);
        // Back never closes the dialog directly; it asks through PayExitDialog and reports the key
        // as handled.
        payDialog.setBackHandler(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                new PayExitDialog(PayController.this, activity, R.style.dcn_dialog_login).show();
                return true;
            }
        });

        // Needs a logged-in user with a numeric umid; Dorrevik.openPaymentDialog checks login
        // before starting this.
        LoginInfo user = Dorrevik.getInstance().getLoginInfo();
        long mid = Long.parseLong(user.getUmid());
        // The order request and the page load run in parallel; the order result goes to
        // OrderDataCallback, not to the page.
        requestOrder(SdkUrlBuilder.getQuickPayAlipayUri(mid, user.getToken(), money, extInfo, productName, orderNo)
                .toString(), new OrderDataCallback());
        webView.loadUrl(SdkUrlBuilder.getConsumeUrl(mid, user.getToken(), money, extInfo, productName, orderNo,
                user.getUserName()));
        payDialog.show();
    }

    /**
     * 订单请求: 返回结果解析为OrderTO交给dataCallback
     */
    private static void requestOrder(String url, final DataCallback dataCallback) {
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject result = new JSONObject(body);
                    OrderTO order = new OrderTO();
                    order.code = result.getLong("code");
                    order.orderNo = result.optString("order_no");
                    dataCallback.onSuccess(order);
                } catch (JSONException e) {
                    dataCallback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String body) {
                super.onFailure(error, body);
                dataCallback.onFailure(error);
            }
        });
    }

    /**
     * Updates the text even when already showing, so repeated calls change the message without
     * stacking dialogs.
     */
    void showLoading(String message) {
        loadingDialog.setLoadingText(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    static void dismissLoading() {
        // The null check covers calls made before any controller was built.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 网页已到支付结果页
     */
    static void onPayResultUrl() {
        dismissLoading();
    }

    /**
     * 支付宝支付线程结束
     */
    static void onAlipayFinished() {
        // Posted to the main looper because this is called when the Alipay thread ends, and
        // dialogs must be touched on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    /**
     * 支付宝支付未成功时回调失败
     */
    static void exitForReceiveAlipayResultError(final Context context, final CallbackListener callback, String url,
                                                String orderNo, float money) {
        // The failure is posted to the main thread, reporting 2001 with a localized message; a
        // null callback is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.callback(2001, context.getString(R.string.dcn_rqf_pay_failed));
                }
            }
        });
    }

    /**
     * 从链接取得支付宝订单信息, 再在新线程中支付
     */
    boolean payWithAlipay(final Context context, final String url) {
        // Returns true at once, before the request ends. On success the body becomes payInfo and
        // PayRunnable runs on a new thread with this payment's callback, order number, url and
        // money; on failure only the loading dialog is hidden and the callback hears nothing.
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String body) {
                payInfo = body;
                new Thread(new PayRunnable(context, callback, orderNo, url, money)).start();
            }

            @Override
            public void onFailure(Throwable error, String body) {
                super.onFailure(error, body);
                dismissLoading();
            }
        });
        return true;
    }

    /**
     * 从链接取得银联交易流水号(tn), 再打开银联支付
     */
    boolean payWithUnionPay(final Context context, String url) {
        // Returns true before the request completes; failures are not overridden, so the callback
        // hears nothing when the tn request fails.
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String tn) {
                resultText = tn;
                UPPayAssistEx.startPayByJAR((Activity) context, PayActivity.class, null, null, tn, "00");
            }
        });
        return true;
    }
}

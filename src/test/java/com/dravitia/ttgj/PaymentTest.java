/*
 * Payment flow tests. After a login, Lua's pay starts SdkActivity, whose dialog hosts the payment
 * WebView. The tests feed URLs straight to that WebView's client, call its script interface, and
 * press back, help and the dialog buttons. Each then checks toasts, dialog visibility and whether
 * the activity is finishing. A pay call with 5 as its last argument shows an amount entry panel
 * instead. The panel rejects empty, ".", "0" and "100000", and passes 12.345 on as 12.34. Every
 * test logs in through GameTestBase first, so the SDK server must answer init and login before a
 * payment can open.
 */
package com.dravitia.ttgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.pay.TokenErrorDialog;
import com.dorrevik.util.R;
import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

public class PaymentTest extends GameTestBase {
    /**
     * Overwritten by each openPayment call, so after a second call navigate and the checks use the
     * newest payment.
     */
    private ActivityController<SdkActivity> payment;
    private WebView page;

    /** Lua's pay(7, 2, 60, 600) after a login: the payment activity and its page. */
    private Dialog openPayment(String account) throws Exception {
        launchAndLogin(account);
        ttgj.pay(7, 2, 60, 600);
        // The payment intent is the one the game activity started.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("KEY_POSITION", 0));
        assertEquals(60f, intent.getFloatExtra("KEY_MONEY", 0), 0);
        // The order number built from pay(7, 2, 60, 600) has the form 7-60-600-<digits>-2.
        assertTrue(intent.getStringExtra("KEY_OEDER_NO").matches("7-60-600-\\d+-2"));
        payment = Robolectric.buildActivity(SdkActivity.class, intent).setup();
        // The dialog is picked by containing the payment WebView, not by being the latest; get()
        // throws if no shown dialog has it.
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.dcn_payment_webview) != null).findFirst().get();
        page = dialog.findViewById(R.id.dcn_payment_webview);
        return dialog;
    }

    private boolean navigate(String url) {
        // Asks the client directly, as WebView does before loading a URL, then runs whatever it
        // posted to the main looper.
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void resultUrlsGiveSuccessOrFailure() throws Exception {
        Dialog dialog = openPayment("dave");
        String order = payment.getIntent().getStringExtra("KEY_OEDER_NO");
        String url = shadowOf(page).getLastLoadedUrl();
        // The first page loaded is comsume.do, carrying the amount 60.0 and the order number as
        // transNo.
        assertTrue(url.startsWith("http://billing.example/act/comsume.do?"));
        assertTrue(url.contains("&amount=60.0&transNo=" + order + "&"));
        // A finish URL with the order number closes the dialog, shows the success toast with the
        // order and finishes the activity.
        assertTrue(navigate("djpaymentresult://finish?order_no=" + order));
        assertFalse(dialog.isShowing());
        assertTrue(toastShown("payment success! \n data:" + order));
        assertTrue(payment.get().isFinishing());

        openPayment("dave");
        // A second payment in the same test; the fail URL ends with the localized failure text in
        // the error toast.
        assertTrue(navigate("djpaymentresult://fail"));
        assertTrue(toastShown("onError:" + RuntimeEnvironment.getApplication().getString(R.string.dcn_rqf_pay_failed)));
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        Dialog dialog = openPayment("erin");
        // The first back opens an exit dialog; continue closes only that dialog, and the payment
        // dialog stays open.
        dialog.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        click(exit.findViewById(R.id.dcn_payment_continue_button));
        assertFalse(exit.isShowing());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The second back followed by cancel closes the payment, finishes the activity and reports
        // the failure toast.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dcn_payment_cancel_button));
        assertFalse(dialog.isShowing());
        assertTrue(payment.get().isFinishing());
        assertTrue(toastShown("onError:" + RuntimeEnvironment.getApplication().getString(R.string.dcn_rqf_pay_failed)));
    }

    @Test
    public void alipayAnswersUnpaidAndUnionPayOpensItsStandIn() throws Exception {
        openPayment("frank");
        String order = payment.getIntent().getStringExtra("KEY_OEDER_NO");
        // The alipayclient.do URL is handled, but its answer arrives later, so the test waits for
        // the failure toast.
        assertTrue(navigate("http://billing.example/open/pay-async/alipayclient.do?order_no=" + order + "&money=60.0"));
        String failed = "onError:" + RuntimeEnvironment.getApplication().getString(R.string.dcn_rqf_pay_failed);
        waitFor("alipay's answer", () -> toastShown(failed));
        assertTrue(payment.get().isFinishing());

        openPayment("frank");
        // Polling drains started intents, so activities other than PayActivity are skipped until
        // it appears; its tn extra must be all digits.
        assertTrue(navigate("http://billing.example/open/pay-async/upmpclient.do?order_no=" + order + "&money=60.0"));
        AtomicReference<Intent> unionPay = new AtomicReference<>();
        waitFor("unionpay", () -> {
            Intent started = shadowOf(payment.get()).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(PayActivity.class.getName())) {
                unionPay.set(started);
            }
            return unionPay.get() != null;
        });
        assertTrue(unionPay.get().getStringExtra("tn").matches("\\d+"));
    }

    @Test
    public void pageScriptActionsTokenErrorAndHelp() throws Exception {
        Dialog dialog = openPayment("gina");
        // Passing the server's token-error text to onResult opens TokenErrorDialog.
        callScript(page, "android", "onResult", SdkServer.TOKEN_ERROR);
        assertTrue(TokenErrorDialog.getCurrentDialog().isShowing());

        click(dialog.findViewById(R.id.dcn_payment_help));
        ExpandableListView help = ShadowDialog.getLatestDialog().findViewById(R.id.expandableListView);
        // The help dialog lists two groups.
        assertEquals(2, help.getExpandableListAdapter().getGroupCount());

        // With 0 no loading dialog is shown, so the latest dialog has no loading text; with 1 it
        // shows with the given text.
        callScript(page, "android", "handleMessage", "Paying", 0);
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.dcn_loading_text));
        callScript(page, "android", "handleMessage", "Paying", 1);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Paying", ((TextView) loading.findViewById(R.id.dcn_loading_text)).getText().toString());
        // refreshState hides the loading dialog, and destroyWebView closes the payment dialog and
        // destroys the WebView.
        callScript(page, "android", "refreshState");
        assertFalse(loading.isShowing());
        callScript(page, "android", "destroyWebView");
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void amountEntryChecksTheAmountThenOpensThePayment() throws Exception {
        launchAndLogin("hank");
        ttgj.pay(7, 2, 60, 5);
        Dialog panel = ShadowDialog.getLatestDialog();
        EditText amount = panel.findViewById(R.id.dcn_user_enter_value);
        View error = panel.findViewById(R.id.dcn_error_layer);
        // Each rejected amount shows the error layer, and the exit button hides it again.
        for (String bad : new String[]{"", ".", "0", "100000"}) {
            amount.setText(bad);
            click(panel.findViewById(R.id.dcn_confirm_button));
            assertEquals(bad, View.VISIBLE, error.getVisibility());
            click(panel.findViewById(R.id.dcn_error_exit));
            assertEquals(View.GONE, error.getVisibility());
        }
        // This time the layer is left open and has to hide by itself within waitFor's 10 s.
        amount.setText("");
        click(panel.findViewById(R.id.dcn_confirm_button));
        waitFor("the error layer to hide", () -> error.getVisibility() == View.GONE);

        // 12.345 is accepted and sent as 12.34, so the third decimal is dropped rather than
        // rounded; the panel closes and SdkActivity starts.
        amount.setText("12.345");
        click(panel.findViewById(R.id.dcn_confirm_button));
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12.34f, intent.getFloatExtra("KEY_MONEY", 0), 0.0001);
        assertFalse(panel.isShowing());
    }
}

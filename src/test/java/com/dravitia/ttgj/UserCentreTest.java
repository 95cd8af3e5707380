/*
 * Robolectric tests of the user centre reached from the SDK icon after a login. They cover the web
 * dialog's first page, unread badge, tabs, page titles and back handling, then the page-script
 * bridge, the Alipay URL takeover and the menu button. They end with the message list inside
 * SdkActivity and the account switch that restarts the game. Each test relies on GameTestBase's
 * game controller and on the unread count the server reports for a new login, which is 2.
 */
package com.dravitia.ttgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCentreTest extends GameTestBase {

    /**
     * Waits for the unread count before tapping the icon, so the badge is already known when the
     * dialog opens. The latest dialog is taken to be the user centre.
     */
    private Dialog openUserCentre(String account) throws Exception {
        launchAndLogin(account);
        waitFor("the unread count", () -> Dorrevik.getInstance().getNewMsgNum() == 2);
        ViewGroup content = game.get().findViewById(android.R.id.content);
        click(content.getChildAt(content.getChildCount() - 1));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageShowsTabsBadgeTitlesAndWalksBack() throws Exception {
        Dialog dialog = openUserCentre("ivy");
        LoginInfo user = Dorrevik.getInstance().getLoginInfo();
        WebView web = dialog.findViewById(R.id.dcn_common_wv_content);
        TextView title = dialog.findViewById(R.id.dcn_actionbar_tv_title);
        // The first page is the account index, built from the umid parsed as a long together with
        // the token.
        assertEquals(SdkUrlBuilder.getAccountIndexUrl(Long.parseLong(user.getUmid()), user.getToken()),
                shadowOf(web).getLastLoadedUrl());
        // The badge shows the unread count the test waited for.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.dcn_actionbar_tv_count)).getText().toString());
        RadioGroup tabs = dialog.findViewById(R.id.dcn_rg_web_title_bar);
        assertEquals(2, tabs.getChildCount());

        RadioButton gifts = (RadioButton) tabs.getChildAt(1);
        // Checking the second tab loads the gifts page into the same web view.
        gifts.setChecked(true);
        assertEquals("http://portal.example/account/gifts", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://portal.example/account/gifts", null);
        // The bar does not show the raw page title. "gifts_Dorrevik" on the gifts URL shows
        // "Gifts", and "news_Dorrevik" on the news URL shows "news".
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "gifts_Dorrevik");
        assertEquals("Gifts", title.getText().toString());
        client.onPageStarted(web, "http://portal.example/account/news", null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "news_Dorrevik");
        assertEquals("news", title.getText().toString());

        // With history present, the first back goes back inside the page and keeps the dialog
        // open. The second back closes the dialog.
        shadowOf(web).pushEntryToHistory("http://portal.example/account/gifts");
        shadowOf(web).pushEntryToHistory("http://portal.example/account/news");
        dialog.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageScriptCopiesAndQuickpayAndMenuLeaveThePage() throws Exception {
        Dialog dialog = openUserCentre("jack");
        WebView web = dialog.findViewById(R.id.dcn_common_wv_content);
        // The page's bridge copies its text argument to the clipboard and confirms with the
        // copy-success toast.
        callScript(web, "androidtojs", "copyToClipboard", "GIFT-42", "");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-42", clipboard.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dcn_copy_success), ShadowToast.getTextOfLatestToast());

        // The client takes over the Alipay URL instead of loading it. PayTask answers unpaid, and
        // the dialog closes after that answer.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://billing.example/open/pay-async/alipayclient.do?order_no=UC1&money=10"));
        waitFor("alipay's unpaid answer", () -> !dialog.isShowing());

        // The menu button opens position 8, the same position the next test uses for the message
        // list, and closes the dialog.
        click(openUserCentre("jack").findViewById(R.id.dcn_actionbar_menu_group));
        Intent messages = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(8, messages.getIntExtra("KEY_POSITION", 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void messagesAreListedMarkedReadAndSwitchAccountRestarts() throws Exception {
        launchAndLogin("kate");
        waitFor("the unread count", () -> Dorrevik.getInstance().getNewMsgNum() == 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra("KEY_POSITION", 8);
        // SdkActivity opened directly at position 8 loads the message list in the background.
        SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.dcn_ucenter_message_list);
        waitFor("the message list", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View read = list.getAdapter().getView(0, null, list);
        View unread = list.getAdapter().getView(1, null, list);
        // Read messages have their title dimmed to half alpha, and unread ones stay at full alpha.
        assertEquals(0.5f, read.findViewById(R.id.dcn_ucenter_message_tv_title).getAlpha(), 0);
        assertEquals(1.0f, unread.findViewById(R.id.dcn_ucenter_message_tv_title).getAlpha(), 0);
        // Showing the list marks the unread messages as read, so the count falls from 2 to 0.
        waitFor("the read marks", () -> Dorrevik.getInstance().getNewMsgNum() == 0);

        click(activity.findViewById(R.id.dcn_ucenter_switch_account));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dcn_restart_button));
        // Confirming the switch forgets the stored user name, sends the restart broadcast and
        // finishes the game.
        assertNull(Util.getFromSharedPreferences(Util.KEY_USER_NAME, activity));
        // Index 0 assumes the restart is the first broadcast sent during this test.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Dorrevik.ACTION_RESTART_GAME, broadcast.getAction());
        waitFor("the restart", () -> game.get().isFinishing());
    }
}

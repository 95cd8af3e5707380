/*
 * Robolectric tests of the SDK's login flow, driven through GameTestBase's helpers and its shared
 * game controller. They check that a successful login reaches Lua and brings up the floating icon
 * for the activity's lifetime, that refused or empty logins keep the dialog open, and what the
 * quit confirmation does. They also check that the restart broadcast logs out and relaunches the
 * game, and that SdkUrlBuilder signs its URLs from the values given to init. The Dorrevik
 * singleton is asserted across the activity lifecycle, so each test depends on the order in which
 * the activity is paused, stopped and destroyed.
 */
package com.dravitia.ttgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorrevik.Dorrevik;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.url.SdkUrlBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SdkLoginTest extends GameTestBase {

    /**
     * The icon is taken as the last child of the content frame, so this holds only while nothing
     * else is added to that frame after the icon.
     */
    private static View sdkIcon(ttgj activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void goodAccountReachesLuaAndShowsTheIcon() throws Exception {
        String mid = launchAndLogin("alice");
        // The Lua argument is built from the account id: for a mid of 17 the expected call is
        // onSdkLogin(41002_17&17).
        waitFor("onSdkLogin", () -> luaCalled("onSdkLogin(41002_" + mid + "&" + mid + ")"));
        // A successful login closes the login dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View icon = sdkIcon(game.get());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon follows the activity: it is hidden while the game is paused and shown again on
        // resume.
        game.pause();
        assertEquals(View.GONE, icon.getVisibility());
        game.resume();
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Destroying the game detaches the icon and clears the Dorrevik singleton.
        game.pause().stop().destroy();
        assertNull(icon.getParent());
        assertNull(Dorrevik.getInstance());
    }

    @Test
    public void refusedLoginAlertsTheServersMessageAndClosingAlertsCancel() throws Exception {
        launchAndLogin("bob");
        // A wrong password leaves the dialog open, and the server's message is toasted with an
        // onError: prefix.
        Dialog dialog = typeLogin("bob", "wrong");
        waitFor("refusal", () -> toastShown("onError:Wrong password"));
        assertTrue(dialog.isShowing());
        // Empty fields give a different refusal text, again without closing the dialog.
        typeLogin("", "");
        waitFor("refusal", () -> toastShown("onError:Account and password are required"));
        // Closing the dialog by hand toasts the login-canceled string rather than an error.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dcn_login_close));
        assertTrue(toastShown(RuntimeEnvironment.getApplication().getString(R.string.dcn_login_canceled)));
    }

    @Test
    public void quitConfirmTellsLuaAndCancelAlerts() {
        launch();
        // doSdkQuit is static and shows a confirmation dialog. The positive button reaches Lua's
        // doGameQuit, and the negative button only toasts.
        ttgj.doSdkQuit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(luaCalled("doGameQuit()"));
        ttgj.doSdkQuit();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(toastShown("cancel exit by the user"));
    }

    /**
     * Scans Robolectric's captured log for the "wxh" tag and needs an exact match of the whole
     * message.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wxh")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restartLogsOutTellsTheListenerAndRestartsTheGame() throws Exception {
        launchAndLogin("carol");
        Context app = RuntimeEnvironment.getApplication();
        // One broadcast logs the user out, clears the singleton, starts a new ttgj and finishes
        // the current one.
        app.sendBroadcast(new Intent(Dorrevik.ACTION_RESTART_GAME));
        waitFor("logout", () -> logged("sdk Logout Success!"));
        assertNull(Dorrevik.getInstance());
        Intent restarted = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(ttgj.class.getName(), restarted.getComponent().getClassName());
        assertTrue(game.get().isFinishing());

        // Android creates the new game before it destroys the old one; the new one keeps working
        ActivityController<ttgj> restartedGame = Robolectric.buildActivity(ttgj.class, restarted).setup();
        // Destroying the old game after the new one exists must leave the new game's Dorrevik
        // instance in place. The instance is there, with no user logged in.
        game.pause().stop().destroy();
        restartedGame.pause().resume();
        assertNull(Dorrevik.getInstance().getLoginInfo());

        // a second restart has no user: the server refuses the logout
        app.sendBroadcast(new Intent(Dorrevik.ACTION_RESTART_GAME));
        waitFor("logout error", () -> logged("sdk Logout fail!ErrorMessage:token error"));
    }

    @Test
    public void urlsAreSignedWithTheInitValues() {
        launch();
        Context app = RuntimeEnvironment.getApplication();
        // The four init values come back as appid "a1" and server_id "7", and sig is md5 of
        // "a1|k1", the app id and key joined by a bar. cid is always "dj", and ss is the screen
        // size written as WIDTHxHEIGHT.
        SdkUrlBuilder.init(app, "m1", "a1", "7", "k1");
        Uri uri = SdkUrlBuilder.getLogoutUri("tok");
        String screen = Util.SCREEN_WIDTH + "x" + Util.SCREEN_HEIGHT;
        String deviceId = DatabaseUtil.hashDeviceInfo(app);
        assertEquals("http://portal.example/api/user/logout", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals("a1", uri.getQueryParameter("appid"));
        assertEquals("dj", uri.getQueryParameter("cid"));
        assertEquals(screen, uri.getQueryParameter("ss"));
        assertEquals(deviceId, uri.getQueryParameter("di"));
        assertEquals("7", uri.getQueryParameter("server_id"));
        assertEquals(Util.md5("a1|k1"), uri.getQueryParameter("sig"));
        // par_sig is signed over the parameters in this fixed order, with the token last.
        assertEquals(DatabaseUtil.signParams("4.0", "dj", screen, "1", "a1", DatabaseUtil.getVersion(), deviceId,
                DatabaseUtil.getDeviceStats(app), "tok"), uri.getQueryParameter("par_sig"));
        assertTrue(SdkUrlBuilder.getCommonParams().endsWith("key=" + com.dorrevik.util.KeyUtil.getDeviceKey(app)));
        // Without a token, no message-list URI is built.
        assertNull(SdkUrlBuilder.getMsgListUri(app, 10001, null, 0));

        // setServerId overrides the server id from init and is put first in the common parameters.
        SdkUrlBuilder.setServerId("9");
        assertTrue(SdkUrlBuilder.getCommonParams().startsWith("&serverId=9&"));
        // The login parameters' info field carries "openid&token" encrypted, here "open1&tok1".
        assertEquals(DatabaseUtil.sdkEncrypt("open1&tok1"),
                SdkUrlBuilder.buildLoginParams("c", "open1", "tok1", "n", "1", "").get("info"));
        // useHttps is a static switch that changes the scheme of every URI built afterwards.
        SdkUrlBuilder.useHttps = true;
        assertEquals("https", SdkUrlBuilder.getVerifyRegisterUri("139", "", "1234", "pw").getScheme());
    }
}

/*
 * Shared setup for the game tests under Robolectric. Before each test it starts SdkServer,
 * switches SdkUrlBuilder to http and grants READ_PHONE_STATE; after each test it stops the server.
 * Helpers launch ttgj, pump the main looper while polling a condition, click views, call a
 * WebView's script methods, and check log lines and toasts. launchAndLogin chains them in the
 * order the SDK needs: wait for the init answer to be stored, type the login, wait for login info,
 * then return the mid.
 */
package com.dravitia.ttgj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;

import com.dorrevik.url.SdkUrlBuilder;
import com.dorrevik.util.R;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Starts the stand-in SDK server and launches the game the way Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected SdkServer server;
    protected ActivityController<ttgj> game;

    @Before
    public void startServer() throws Exception {
        server = SdkServer.start();
        // Built SDK URLs then use http instead of https.
        SdkUrlBuilder.useHttps = false;
        // Granted before any launch because reading the device id needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ttgj launch() {
        // setup drives the activity through create, start and resume; the controller is kept so
        // tests can later pause, stop or restart the game.
        game = Robolectric.buildActivity(ttgj.class).setup();
        return game.get();
    }

    /** Runs the main looper until the condition holds; background requests answer meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock deadline; each turn first runs queued main-thread tasks, so a
        // condition met by them returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with the given description once the deadline has passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The short sleep gives background threads, such as server replies, time to post their
            // results.
            Thread.sleep(20);
        }
    }

    /** Clicks a view and runs what the click posted (dialogs dispatch their buttons through the looper). */
    protected static void click(android.view.View view) {
        view.performClick();
        // Clicks that post their work only take effect after the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /** Calls a page script's method the way WebView's bridge does: public and @JavascriptInterface only. */
    protected static void callScript(android.webkit.WebView web, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(name);
        java.lang.reflect.Method m = null;
        // getMethods lists only public methods, including inherited ones, and unannotated ones are
        // skipped as the bridge would; with overloads, the last match is used.
        for (java.lang.reflect.Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                m = candidate;
            }
        }
        assertTrue(name + "." + method + " is not reachable from the page", m != null);
        // Needed when the declaring class is not public, even though the method itself is.
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
    }

    protected static boolean luaCalled(String call) {
        // Lua calls are logged under the bridge's tag, and the whole message must equal the call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.equals(call)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean toastShown(String text) {
        // Only the most recent toast is compared, so an earlier toast no longer matches once
        // another is shown.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Lua's sdkLogin, with the account and password typed into the dialog. */
    protected static Dialog typeLogin(String account, String password) {
        ttgj.sdkLogin();
        // The latest dialog is taken to be the login dialog opened by sdkLogin.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dcn_login_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.dcn_login_password)).setText(password);
        // The looper is not idled here; callers wait for the login result themselves.
        dialog.findViewById(R.id.dcn_login_button).performClick();
        return dialog;
    }

    /** Launches the game, waits for the SDK's init answer and logs in; returns the user's mid. */
    protected String launchAndLogin(String account) throws InterruptedException {
        launch();
        // Init counts as done once the dj_key_fqcy_url preference has been saved.
        waitFor("the SDK's init", () -> com.dorrevik.util.Util.getFromSharedPreferences("dj_key_fqcy_url", game.get()) != null);
        typeLogin(account, "secret");
        waitFor("login", () -> com.dorrevik.Dorrevik.getInstance().getLoginInfo() != null);
        return com.dorrevik.Dorrevik.getInstance().getLoginInfo().getUmid();
    }
}

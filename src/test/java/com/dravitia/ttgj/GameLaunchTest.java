/*
 * Robolectric tests of the game activity ttgj. Launching shows the loading image, records the
 * activation event once across two launches and unpacks resources only once. Push reminders post a
 * single notification while the game is in the background and are cleared when it comes back. A
 * TalkingData account is reused for the same id and replaced for another, and getUUID combines
 * ANDROID_ID, the device id and the SIM serial. Each test relies on GameTestBase having started
 * the SDK server and granted READ_PHONE_STATE before launch.
 */
package com.dravitia.ttgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.dravitia.lrms.dorrevik.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class GameLaunchTest extends GameTestBase {

    @Test
    public void launchShowsLauncherRecordsActivationOnceAndUnpacksOnce() throws Exception {
        // TalkingDataGA.events is static and outlives a single test, so it is emptied before
        // counting.
        TalkingDataGA.events.clear();
        ttgj first = launch();
        // The content view's first child is the launcher image shown at start.
        ImageView launcher = (ImageView) ((android.view.ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.img_loading, shadowOf(launcher.getDrawable()).getCreatedFromResId());
        assertEquals("[设备激活]", TalkingDataGA.events.toString());

        // Engine starts are counted from "init" lines logged under Cocos2dxActivity; waiting also
        // lets the unpacking and WebView setup finish before they are checked.
        waitFor("engine init", () -> engineStarts() == 1);
        android.view.ViewGroup content = first.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof android.webkit.WebView);
        File unpacked = new File(first.getFilesDir(), "game/config.txt");
        assertEquals("placeholder game resource\n", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));

        // The file is overwritten so that a second unpack would be visible as the original text
        // coming back.
        Files.write(unpacked.toPath(), "changed by the game".getBytes(StandardCharsets.UTF_8));
        ttgj second = Robolectric.buildActivity(ttgj.class).setup().get();
        waitFor("engine init", () -> engineStarts() == 2);
        // The changed text surviving shows the unzipped flag stopped the second unpack, and the
        // event list still holds one activation.
        assertEquals("changed by the game", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        assertEquals("[设备激活]", TalkingDataGA.events.toString());
    }

    private static long engineStarts() {
        // Counts matches rather than checking for one, so the test can wait for the second start
        // after the first.
        return ShadowLog.getLogsForTag("Cocos2dxActivity").stream().filter(item -> item.msg.equals("init")).count();
    }

    @Test
    public void pushRemindersArePostedOnceAndCancelledWhenTheGameComesBack() throws Exception {
        launch();
        ttgj.startPushService("1", "0", "3600000");
        ttgj.sdkLogin(); // in the foreground: the released SDK is set up again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ttgj.startPushService("1", "0", "3600000");
        // Sending the game to the background is what should start the push service, read next from
        // the application's started services.
        game.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the service is built and started by hand
        // from that intent.
        ServiceController<ClientPushService> service = Robolectric.buildService(ClientPushService.class, started).create();
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(started, 0, 1));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        Thread.sleep(12500); // two polls of the service's 6 s clock
        // Only one notification even though startPushService was called twice.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("主人！打怪掉的装备已经撑满背包啦！", shadowOf(manager).getNotification(1000).extras.getString("android.text"));

        // Returning to the foreground must stop the service; destroying it must then clear its
        // notification.
        game.restart().resume();
        assertEquals(ClientPushService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void accountIsKeptForTheSameIdAndReplacedForAnother() {
        launch();
        ttgj.setAccount(5, 0, "hero", 3, "s1");
        TDGAAccount first = ttgj.account;
        // Same id 5 with new values updates the existing account: a second argument of 1 gives
        // REGISTERED, level 4 and server s2.
        ttgj.setAccount(5, 1, "hero", 4, "s2");
        assertSame(first, ttgj.account);
        assertEquals(TDGAAccount.AccountType.REGISTERED, first.getAccountType());
        assertEquals(4, first.getLevel());
        assertEquals("s2", first.getGameServer());
        // A different id makes a new account whose id is the decimal text "6".
        ttgj.setAccount(6, 0, "other", 1, "s1");
        assertNotSame(first, ttgj.account);
        assertEquals("6", ttgj.account.getAccountId());
    }

    @Test
    public void uuidCombinesAndroidIdDeviceAndSerial() {
        launch();
        Context app = RuntimeEnvironment.getApplication();
        // Set after launch, so getUUID must read ANDROID_ID when called.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        // A null serial has to come out as "null".hashCode(), so the code under test must turn it
        // into text first.
        shadowOf(tm).setSimSerialNumber(null);
        // The high half is the ANDROID_ID hash; the low half is the device id hash shifted into
        // the top 32 bits, ORed with the serial's hash.
        UUID expected = new UUID("a1b2c3".hashCode(), ((long) "356938035643809".hashCode() << 32) | "null".hashCode());
        assertEquals(expected.toString(), ttgj.getUUID());
    }
}

/*
 * Drives the game by hand under Robolectric from a list of commands. play starts SdkServer,
 * launches ttgj and settles, then for each command calls run and settles once more. settle pumps
 * the main looper and builds the activities and ClientPushService instances the game asked Android
 * to start. It also prints new notifications, the latest toast and the view tree of the topmost
 * window. All commands act on the shared activities list, whose last entry is the top. The game
 * controller is kept apart for background and foreground. The notified count and services list
 * carry over from one settle to the next.
 */
package com.dravitia.ttgj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.url.SdkUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/**
 * Starts the game under Robolectric, its host here, with the stand-in SDK server running, and
 * plays the commands given in -Dplay (separated by ';'), printing the screen and the log after each:
 *   lua NAME [ARGS]   call one of ttgj's static methods, as the game's Lua scripts do
 *   type ID TEXT      type into the view with that id on the top window
 *   click ID          click that view (an AlertDialog's buttons are button1 and button2)
 *   icon              tap the SDK icon
 *   open URL          the top web view follows a link (the browser's part: Robolectric's WebView loads nothing)
 *   script NAME METHOD ARGS  the page's script calls the app's interface NAME (arguments separated by ',')
 *   back              the back key on the top window
 *   background        the game goes to the background; foreground: it comes back
 *   broadcast ACTION  send a broadcast
 *   wait SECONDS      let background answers and timers arrive
 * Services the game starts run here too, and the notifications they post are printed.
 * Run it: mvn -q test -Dtest=Start -Dplay="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The game comes first, followed by every activity settle has built, in order. Finishing ones
     * are dropped at the end of each settle.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Kept so that background and foreground can move the game itself through its lifecycle even
     * when other activities lie on top of it.
     */
    private ActivityController<ttgj> game;
    /**
     * The number of notifications already printed, so that each settle prints only the ones posted
     * since.
     */
    private int notified;
    /**
     * Running services, oldest first: a stop request destroys entry 0.
     */
    private final List<ServiceController<ClientPushService>> services = new ArrayList<ServiceController<ClientPushService>>();

    @Test
    public void play() throws Exception {
        // The server is started before the game is built, and stopped in the finally block even
        // when a command throws.
        SdkServer server = SdkServer.start();
        // Every URI SdkUrlBuilder builds from here on uses http.
        SdkUrlBuilder.useHttps = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // a device's Android ID, which Robolectric leaves unset
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        // Log lines go to stdout, interleaved with the screen dumps and command headers.
        ShadowLog.stream = System.out;
        try {
            System.out.println("== launch " + RuntimeEnvironment.getApplication().getString(com.dravitia.lrms.dorrevik.R.string.app_name));
            game = Robolectric.buildActivity(ttgj.class).setup();
            activities.add(game.get());
            // Gives launch-time answers two seconds to arrive before the first command runs.
            settle(2);
            // With no -Dplay, nothing is run after the launch. Blank segments are skipped, so
            // "icon;;wait 3" runs two commands.
            for (String command : System.getProperty("play", "").split(";")) {
                if (!command.trim().isEmpty()) {
                    System.out.println("== " + command.trim());
                    // The command is split into at most three parts: the verb, the first argument,
                    // and the rest kept whole. So "type dcn_x hello world" types "hello world".
                    run(command.trim().split("\\s+", 3));
                    settle(1);
                }
            }
        } finally {
            server.stop();
        }
    }

    private void run(String[] c) throws Exception {
        // Every command except icon, back, background and foreground reads c[1]. Given with no
        // argument, such a command throws and ends play.
        switch (c[0]) {
            case "lua":
                lua(c[1], c.length > 2 ? c[2].split("\\s+") : new String[0]);
                break;
            case "type":
                ((TextView) find(c[1])).setText(c.length > 2 ? c[2] : "");
                break;
            case "click":
                find(c[1]).performClick();
                break;
            case "icon":
                // Entry 0 is the game as long as it has not finished. The icon is taken as the
                // last child of its content frame.
                ViewGroup content = activities.get(0).findViewById(android.R.id.content);
                content.getChildAt(content.getChildCount() - 1).performClick();
                break;
            case "open":
                WebView web = topWebView();
                android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
                // When the client takes the URL over, it handles the URL itself and none of the
                // page steps below run.
                if (!client.shouldOverrideUrlLoading(web, c[1])) {
                    // the browser's steps for one page: started, kept in the history, titled, finished
                    client.onPageStarted(web, c[1], null);
                    // When the history is empty, the page the view already shows is recorded
                    // first, so going back from the new page has somewhere to go.
                    if (web.copyBackForwardList().getSize() == 0 && web.getUrl() != null) {
                        shadowOf(web).pushEntryToHistory(web.getUrl());
                    }
                    shadowOf(web).pushEntryToHistory(c[1]);
                    if (shadowOf(web).getWebChromeClient() != null) {
                        // The title is fetched from the live page on the server, because
                        // Robolectric's WebView loads nothing.
                        shadowOf(web).getWebChromeClient().onReceivedTitle(web, pageTitle(c[1]));
                    }
                    client.onPageFinished(web, c[1]);
                }
                break;
            case "script":
                // Splits into the method name and its arguments. The arguments are split on commas
                // with a limit of the method's parameter count, so the last one keeps any further
                // commas. For two parameters, "GIFT-42," gives "GIFT-42" and "".
                String[] call = c[2].split("\\s+", 2);
                Object target = shadowOf(topWebView()).getJavascriptInterface(c[1]);
                // Every public @JavascriptInterface method of that name is called, overloads
                // included. An interface name that is not registered gives a null target and
                // throws here.
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(call[0]) && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                        String[] args = call.length > 1 ? call[1].split("\\s*,\\s*", method.getParameterCount()) : new String[0];
                        // Needed when the interface's class is not public: invoking even its
                        // public methods reflectively from this package is refused otherwise.
                        method.setAccessible(true);
                        method.invoke(target, values(method, args));
                    }
                }
                break;
            case "back":
                // Back goes to the topmost live dialog first, and to the top activity only when no
                // dialog is showing.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "background":
                // background and foreground follow Android's order: pause then stop, and restart
                // then resume.
                game.pause().stop();
                break;
            case "foreground":
                game.restart().resume();
                break;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(c[1]));
                break;
            case "wait":
                // Adds N seconds of settling on top of the second that follows every command.
                settle(Integer.parseInt(c[1]));
                break;
            default:
                // An unknown command is only reported, and play goes on with the next one.
                System.out.println("unknown command " + c[0]);
        }
    }

    /**
     * Calls only the first public method matching both the name and the argument count, with a
     * null target, so it must be static. Overloads that differ only in parameter types are not
     * tried.
     */
    private static void lua(String name, String[] args) throws Exception {
        for (Method method : ttgj.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object result = method.invoke(null, values(method, args));
                if (method.getReturnType() != void.class) {
                    System.out.println("returned " + result);
                }
                return;
            }
        }
        System.out.println("ttgj has no " + name + " taking " + args.length + " arguments");
    }

    /** The arguments as the method takes them: numbers for its int parameters. */
    private static Object[] values(Method method, String[] args) {
        // Only int parameters are parsed, so a non-number there throws NumberFormatException.
        // Every other parameter receives the raw string.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(args[i]) : args[i];
        }
        return values;
    }

    /** The <title> of the page the stand-in server returns for that URL. */
    private static String pageTitle(String url) {
        // Fetches the page over the network outside Robolectric. An IO error gives a null title,
        // and so does a page without a title tag. The pattern has no DOTALL flag, so a title
        // spanning lines is not found.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(page);
            return title.find() ? title.group(1) : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Runs the main looper for a while, starting the activities the game asked for. */
    private void settle(int seconds) throws InterruptedException {
        // The loop is do-while, so "wait 0" still makes one pass.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // Runs the main-thread tasks that are due, including the callbacks posted by
            // background answers.
            ShadowLooper.idleMainLooper();
            Intent next;
            // Each started intent is taken off Robolectric's queue once, so every request builds
            // exactly one activity.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("started " + type.getSimpleName() + " " + next.getExtras());
                    // Given [ttgj, SdkActivity, WebActivity] and a CLEAR_TOP start of SdkActivity,
                    // the SdkActivity and WebActivity entries are finished, and a new SdkActivity
                    // is built on top.
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        // as Android does: the activities from the first of that kind on are finished
                        boolean clear = false;
                        for (Activity activity : activities) {
                            clear |= activity.getClass() == type;
                            if (clear) {
                                activity.finish();
                            }
                        }
                    }
                    // A new instance is always built and taken through create, start and resume.
                    // An existing one is never reused.
                    activities.add(Robolectric.buildActivity(type, next).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("no activity for " + next);
                }
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("started service " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // Every started service is built as a ClientPushService, whatever class the intent
                // names.
                services.add(Robolectric.buildService(ClientPushService.class, next).create().startCommand(0, 1));
            }
            // At most one stop request is handled per pass. A stop with no running service is
            // taken off the queue and ignored.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && !services.isEmpty()) {
                System.out.println("stopped service ClientPushService");
                services.remove(0).destroy();
            }
            // The 50 ms pause lets background threads, such as server answers, make progress
            // between passes.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // A smaller list than before means some notifications were cancelled.
        if (posted.size() < notified) {
            System.out.println("notifications cancelled, " + posted.size() + " left");
        }
        // Prints only the new tail: with 3 printed before and 5 posted now, entries 3 and 4 are
        // printed.
        for (Notification notification : posted.subList(Math.min(notified, posted.size()), posted.size())) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        notified = posted.size();
        // Dropping finished activities keeps top() on the newest live one.
        activities.removeIf(Activity::isFinishing);
        // Only the latest toast is shown. The reset keeps it from being printed again at the next
        // settle.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
            ShadowToast.reset();
        }
        System.out.println("-- screen");
        print(topWindow(), "  ");
    }

    /**
     * The last activity added. This throws if every activity has finished.
     */
    private Activity top() {
        return activities.get(activities.size() - 1);
    }

    /**
     * Searches the newest shown dialogs first and skips those that are closed or whose activity is
     * finishing.
     */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (live(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Shown, and its activity not finishing. */
    private static boolean live(Dialog dialog) {
        Context owner = dialog.getContext();
        // A dialog's context is often a wrapper, such as a theme wrapper, around its activity. The
        // wrappers are unwrapped until an activity or a plain context is reached.
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        // A dialog whose context leads to no activity counts as live whenever it is showing.
        return dialog.isShowing() && !(owner instanceof Activity && ((Activity) owner).isFinishing());
    }

    /** The web view of the topmost window that holds one: a page goes on under a loading dialog. */
    private WebView topWebView() {
        // Dialogs without a web view, such as a loading dialog above the page, are passed over. If
        // no dialog holds a web view, the top activity is searched, and the result may be null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View web = live(shown.get(i)) ? findWebView(shown.get(i).getWindow().getDecorView()) : null;
            if (web != null) {
                return (WebView) web;
            }
        }
        return (WebView) findWebView(top().getWindow().getDecorView());
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String idName) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // getIdentifier gives 0 for an unknown name. In that case the android package is tried
        // next, which is how button1 and button2 on an AlertDialog are found.
        int id = res.getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        View view = id == 0 ? null : topWindow().findViewById(id);
        return view != null ? view : topWindow().findViewById(res.getIdentifier(idName, "id", "android"));
    }

    /**
     * A depth-first search that returns the first web view in child order.
     */
    private static View findWebView(View view) {
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped along with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view.getId() > 0) {
            try {
                // The id is shown by its resource entry name, or by its number when it names no
                // resource.
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                line += " #" + view.getId();
            }
        }
        if (view.getAlpha() < 1) {
            line += " (dimmed)";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The drawable's name is shown only when its resource id is known.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            line += res > 0 ? " @drawable/" + view.getResources().getResourceEntryName(res) : "";
        } else if (view instanceof WebView) {
            line += " " + ((WebView) view).getUrl();
        }
        // Groups without an id are not printed and add no indentation, so layout wrappers vanish:
        // a TextView #title inside such a FrameLayout prints at the FrameLayout's indent. The
        // children of a WebView are never printed.
        boolean plainGroup = view instanceof ViewGroup && !(view instanceof WebView) && view.getId() <= 0;
        if (!plainGroup) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), plainGroup ? indent : indent + "  ");
            }
        }
    }
}

/*
 * Runs one launch from main through JUnit so that Robolectric sets up its sandbox, passing the
 * argument in a system property. start builds the launch intent, creates MainActivity, builds
 * whatever that started, and fires the page callbacks. It then waits up to five seconds for
 * services to stop themselves, idles past the splash, builds the newer starts, and prints the
 * screen on top.
 */
package com.miteza.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (not part of the test run): launches MainActivity under Robolectric as Android would,
 * with the launcher intent, or with the argument as a link (site_name://host/path) or as the "url"
 * extra. It does the host's part: creates each activity and service that the app starts, hands the
 * page's load callbacks to the WebView's client, lets the main looper run, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore creates the test class itself and passes it no arguments, so the link travels
        // in a property; an empty string means a plain launcher start.
        System.setProperty("start.link", args.length > 0 ? args[0] : "");
        // The first failure printed exits with status 1; a run with no failures exits with 0.
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Every activity built, in start order, so the last one that is not finishing is the screen on
     * top.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Started services, polled until each reports isStoppedBySelf.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String link = System.getProperty("start.link", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (link.startsWith(RuntimeEnvironment.getApplication().getString(R.string.site_name) + "://")) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else if (!link.isEmpty()) {
            launch.putExtra("url", link);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        screens.add(main);
        runHost();
        // theWebPage is null when the launch went to the no-internet screen, so there is no page
        // to finish.
        if (main.theWebPage != null) {
            String url = shadowOf(main.theWebPage).getLastLoadedUrl();
            System.out.println("loaded: " + url);
            WebViewClient client = shadowOf(main.theWebPage).getWebViewClient();
            // The shadow loads nothing, so both callbacks are fired here with the last URL;
            // onPageFinished is what closes a splash that waits for the page.
            client.onPageStarted(main.theWebPage, url, null);
            client.onPageFinished(main.theWebPage, url);
        }
        // The services work on their own threads, so real time passes with sleep. After five
        // seconds the run goes on whether or not they have stopped.
        long deadline = System.currentTimeMillis() + 5000;
        while (services.stream().anyMatch(s -> !shadowOf(s.get()).isStoppedBySelf())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Idles a second past the splash length, so a timed splash has closed and anything the
        // services posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.SPLASH_DISPLAY_LENGTH + 1000));
        // A second pass builds activities and services that were started after the first pass.
        runHost();
        // Finishing activities are dropped, so an empty list means every screen, MainActivity
        // included, is finishing.
        screens.removeIf(Activity::isFinishing);
        System.out.println("screen: " + (screens.isEmpty() ? "none (the app closed)"
                : screens.get(screens.size() - 1).getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.subject)).getText()
                    + " / " + ((TextView) dialog.findViewById(R.id.txt_dia)).getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    // Creates what the app asked Android to start
    @SuppressWarnings("unchecked")
    private void runHost() throws ClassNotFoundException {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent next; (next = host.getNextStartedActivity()) != null; ) {
            // An intent with no component is implicit, such as the ACTION_VIEW from the update
            // button, and has no app class to build, so it is only printed.
            if (next.getComponent() == null) {
                System.out.println("started outside the app: " + next.getAction() + " " + next.getDataString());
                continue;
            }
            // The unchecked cast is the reason for the warning suppression; Class.forName throws
            // if the name cannot be loaded.
            Class<? extends Activity> screen = (Class<? extends Activity>)
                    Class.forName(next.getComponent().getClassName());
            screens.add(Robolectric.buildActivity(screen, next).setup().get());
        }
        for (Intent next; (next = host.getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>)
                    Class.forName(next.getComponent().getClassName());
            // startCommand(0, 1) passes flags 0 and startId 1, which is the id the services later
            // hand to stopSelf.
            services.add(Robolectric.buildService(service, next).create().startCommand(0, 1));
        }
        // Runs what the new activities and services posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

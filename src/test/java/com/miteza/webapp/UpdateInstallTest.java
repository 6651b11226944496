/*
 * Robolectric tests of the two background services against a local HttpServer that serves both the
 * path of force_check_url and the path of installedApp. versionAnswer is the body of the version
 * answer, installStatus is the status of the install answer, and installReports counts install
 * requests. launch builds MainActivity, creates and starts each service it asked for, and waits in
 * real time until both have stopped themselves.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.miteza.webapp.ForceUpdate.ForceUpdate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Against a local server at the settings' addresses, in the place of the site
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {

    private HttpServer site;
    /**
     * volatile because the server's threads read these fields while the test thread writes them.
     */
    private volatile String versionAnswer = "";
    private volatile int installStatus = 200;
    /**
     * Counts every request that reaches the install path, whatever status it then gets.
     */
    private final AtomicInteger installReports = new AtomicInteger();

    @Before
    public void startSite() throws Exception {
        Uri versionAddress = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.force_check_url));
        Uri installAddress = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.installedApp));
        // Only the version address's port is bound on localhost, so install requests arrive here
        // only if installedApp uses the same host and port.
        site = HttpServer.create(new InetSocketAddress("localhost", versionAddress.getPort()), 0);
        site.createContext(versionAddress.getPath(), exchange -> {
            byte[] body = versionAnswer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count of versionAnswer, so non-ASCII text is counted
            // correctly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.createContext(installAddress.getPath(), exchange -> {
            installReports.incrementAndGet();
            // -1 sends the status with no body, and the status is all that the install service
            // reads.
            exchange.sendResponseHeaders(installStatus, -1);
            exchange.close();
        });
        site.start();
    }

    @After
    public void stopSite() {
        // stop(0) closes at once, so the next test can bind the same port.
        site.stop(0);
    }

    // Launches the app and runs the services that it starts, as Android would, until they stop
    @SuppressWarnings("unchecked")
    private MainActivity launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        List<ServiceController<?>> services = new ArrayList<>();
        for (Intent started; (started = host.getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>)
                    Class.forName(started.getComponent().getClassName());
            services.add(Robolectric.buildService(service, started).create().startCommand(0, 1));
        }
        // Every launch starts exactly two services, the update check and the install report. The
        // install service is started even when the install is already reported, and then it stops
        // at once.
        assertEquals(2, services.size());
        long deadline = System.currentTimeMillis() + 10000;
        // Waits in real time because the services make real requests on their own threads. The
        // assert fails the test once ten seconds have passed.
        while (services.stream().anyMatch(s -> !shadowOf(s.get()).isStoppedBySelf())) {
            assertTrue("the services stop themselves", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Idling lets a broadcast sent by the update service reach MainActivity before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void aNewerVersionBringsUpTheUpdateDialogAndAnOlderOneNothing() throws Exception {
        // A remote code of 2 is expected to be above the app's version_code, so the update dialog
        // should appear.
        versionAnswer = "{\"version_code\": 2, \"url\": \"https://localhost/app.apk\"}";
        MainActivity main = launch();
        // Any receiver registered for the update action must carry RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction("com.example.UPDATE_AVAILABLE")) {
                assertEquals("other apps cannot send it", Context.RECEIVER_NOT_EXPORTED, registered.flags);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ForceUpdate);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(main.getString(R.string.update_available_text),
                ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        // Cleared so that the next started activity is the one the update button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.btn_yes).performClick();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://localhost/app.apk", update.getDataString());
        // The update click left the dialog up; clicking no on it finishes MainActivity.
        dialog.findViewById(R.id.btn_no).performClick();
        assertTrue("no closes the app", main.isFinishing());

        // Version 1, which is not newer, and a body that is not JSON must each show no new dialog.
        // Counting the shown dialogs before and after each launch checks this.
        for (String answer : new String[]{"{\"version_code\": 1, \"url\": \"https://localhost/old.apk\"}", "not json"}) {
            versionAnswer = answer;
            int shown = ShadowDialog.getShownDialogs().size();
            launch();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void belowApi26TheAppPausesWithoutAnUpdateReceiver() {
        // The activity is created and started at the emulated SDK, then resumed and paused with
        // SDK_INT set to N_MR1. The test passes if that path does not throw.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            controller.resume().pause();
        } finally {
            // SDK_INT is restored even if pause throws, so later tests see the emulated SDK again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theInstallIsReportedOnceAndAFailedReportIsTriedAgain() throws Exception {
        // 500 is not 2xx, so the flag stays unset and the second launch reports again. Its 200
        // sets the flag, so the third launch sends nothing. The counts run 1, 2, 2.
        installStatus = 500;
        launch();
        assertEquals(1, installReports.get());
        installStatus = 200;
        launch();
        assertEquals(2, installReports.get());
        launch();
        assertEquals("not reported again", 2, installReports.get());
    }
}

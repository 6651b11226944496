/*
 * Robolectric tests of the offline paths. An offline launch loads nothing and starts
 * NoInternetActivity for a result, and the result brings the site in. A link tapped while offline
 * is refused by the WebView's client. setOnline fakes the connection by swapping the active
 * network in the ConnectivityManager shadow.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

    /**
     * The emulated device's own active network, kept so that going back online restores the same
     * NetworkInfo.
     */
    private NetworkInfo network;

    @Before
    public void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Captured on the first call, while the manager still returns it; after it is set to null,
        // the original can no longer be read back.
        if (network == null) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void offlineLaunchShowsTheNoInternetScreenAndRetryOnceOnlineLoadsTheSite() {
        setOnline(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Offline, MainActivity leaves theWebPage null until the result comes back.
        assertNull("nothing is loaded", main.theWebPage);
        // The start is read with its request code, which receiveResult needs to route the result
        // back to MainActivity.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NoInternetActivity.class.getName(), started.intent.getComponent().getClassName());

        NoInternetActivity screen = Robolectric.buildActivity(NoInternetActivity.class, started.intent).setup().get();
        assertEquals(screen.getString(R.string.no_internet),
                ((TextView) screen.findViewById(R.id.no_internet)).getText().toString());
        screen.findViewById(R.id.no_internet_btn).performClick();
        assertFalse("retry while offline stays", screen.isFinishing());

        setOnline(true);
        screen.findViewById(R.id.no_internet_btn).performClick();
        assertTrue(screen.isFinishing());
        // Only the tap made while online sets RESULT_OK with internet_data 1.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("internet_data", 0));

        // receiveResult delivers the result to MainActivity as Android would after the screen
        // closes, and idling lets queued main-looper work run before the URL is checked.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The field is read again here because it was null before the result came back.
        assertEquals(main.getString(R.string.site_url),
                shadowOf(controller.get().theWebPage).getLastLoadedUrl());
    }

    @Test
    public void aLinkTappedOfflineBringsUpTheNoInternetScreenInsteadOfLoading() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the starts from the online launch, so the next started activity can only come
        // from the tap.
        shadowOf(main).clearNextStartedActivities();
        setOnline(false);
        WebViewClient client = shadowOf(main.theWebPage).getWebViewClient();
        // true tells the WebView that the app handled the URL, so nothing is loaded. The last URL
        // stays SITE_URL, and NoInternetActivity is started instead.
        assertTrue(client.shouldOverrideUrlLoading(main.theWebPage, main.SITE_URL + "shop/"));
        assertEquals(main.SITE_URL, shadowOf(main.theWebPage).getLastLoadedUrl());
        assertEquals(NoInternetActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests that drive MainActivity's WebView through the WebViewClient, WebChromeClient,
 * download listener, JavaScript interface and activity callbacks the activity installs, then check
 * the intents started, the URLs loaded, the views shown and the downloads queued. Each test calls
 * launch (or builds its own activity) before touching page or client, because those fields are
 * only filled there. grantNotifications runs before each test and resetSettings after it, so one
 * test's Settings values never reach the next. idle moves the main looper's clock forward, so
 * tasks the activity posts with a delay get to run.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings is installed as a shadow, so Settings.set can change values such as R.string.redirect
 * partway through a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Settings.class)
public class WebPageTest {

    private MainActivity main;
    private WebView page;
    private WebViewClient client;
    /**
     * Records the activities started through the application and holds granted permissions; tests
     * read intents from it with getNextStartedActivity.
     */
    private ShadowApplication host;

    /**
     * Runs before every test, so the permission is already granted when launch builds the
     * activity.
     */
    @Before
    public void grantNotifications() {
        host = shadowOf(RuntimeEnvironment.getApplication());
        host.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Clears anything a test put into Settings, such as the redirect address.
     */
    @After
    public void resetSettings() {
        Settings.reset();
    }

    /**
     * setup() takes the activity through its lifecycle to resumed, so the WebView and its client
     * exist afterwards. Intents started during setup are cleared so that later
     * getNextStartedActivity calls see only what the test itself caused.
     */
    private void launch(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        page = main.theWebPage;
        client = shadowOf(page).getWebViewClient();
        host.clearNextStartedActivities();
    }

    /**
     * idleFor advances the clock and runs tasks due by then; tests use 1000 ms so visibility
     * changes posted with a delay have run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The last URL passed to loadUrl, which includes injected javascript: URLs.
     */
    private String loaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void linksRouteToTheDialerMessagingMailAndCustomTabs() {
        launch(null);
        // A tel: link is consumed and handed to the dialer with the number unchanged.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+15550100"));
        Intent dial = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // Each of these schemes and hosts is consumed and opened with ACTION_VIEW carrying the
        // exact link.
        for (String link : new String[]{"sms:+15550100", "https://api.whatsapp.com/send?phone=1",
                "mailto:shop@example.org", "tg://resolve?domain=shop"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, link));
            Intent view = host.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // A data: URL is still reported as handled, yet no activity starts for it.
        assertTrue(client.shouldOverrideUrlLoading(page, "data:text/plain,hi"));
        assertNull(host.getNextStartedActivity());

        // This link opens in the Chrome package instead of the page.
        String seal = "https://trustseal.enamad.ir/?id=1";
        assertTrue(client.shouldOverrideUrlLoading(page, seal));
        Intent tab = host.getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(seal, tab.getDataString());
        Settings.set(R.string.redirect, "https://go.example.org/r");
        assertTrue(client.shouldOverrideUrlLoading(page, seal));
        String redirected = host.getNextStartedActivity().getDataString();
        assertTrue(redirected.startsWith("https://go.example.org/r?url="));
        assertEquals(seal, new String(Base64.decode(redirected.substring(29), Base64.DEFAULT)));

        // A site URL also returns true, but it is loaded into the page itself.
        String other = main.SITE_URL + "shop/";
        assertTrue(client.shouldOverrideUrlLoading(page, other));
        assertEquals(other, loaded());
    }

    @Test
    public void paymentPagesAndTheUrlThatTheAjaxAnswerNamedOpenInABrowser() {
        launch(null);
        // Finishing a page injects script that passes each XHR response text to the ajaxHandler
        // interface.
        client.onPageFinished(page, main.SITE_URL);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript()
                .contains("ajaxHandler.ajaxResponse(request.responseText)"));
        AjaxHandler ajaxHandler = (AjaxHandler) shadowOf(page).getJavascriptInterface("ajaxHandler");
        String payment = main.SITE_URL + "checkout/order-pay/12/";
        // An answer with result success records its redirect URL as prevUrl.
        ajaxHandler.ajaxResponse("{\"result\":\"success\",\"redirect\":\"" + payment + "\"}");
        assertEquals(payment, main.getPrevUrl());

        // The history is site, cart, payment, so one step back lands on the cart page.
        shadowOf(page).pushEntryToHistory(main.SITE_URL);
        shadowOf(page).pushEntryToHistory(main.SITE_URL + "cart/");
        shadowOf(page).pushEntryToHistory(payment);
        // Starting the payment page opens it in a browser and returns the WebView to the cart.
        client.onPageStarted(page, payment, null);
        Intent browser = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(payment, browser.getDataString());
        assertEquals("back to the page before", main.SITE_URL + "cart/", loaded());

        // Starting a shaparak page opens the stored prevUrl, still the payment URL, rather than
        // the shaparak address.
        client.onPageStarted(page, "https://sep.shaparak.ir/pay", null);
        assertEquals(payment, host.getNextStartedActivity().getDataString());

        String ordered = main.SITE_URL + "my-account/orders/";
        // After the orders page, an order-pay URL that no AJAX answer named still goes to the
        // browser with its own address.
        client.onPageStarted(page, ordered, null);
        client.onPageStarted(page, main.SITE_URL + "checkout/order-pay/13/", null);
        assertEquals("a payment page opened from the orders", main.SITE_URL + "checkout/order-pay/13/",
                host.getNextStartedActivity().getDataString());
    }

    @Test
    public void stylesheetsScriptAndTabBarReachThePageAfterItStarts() {
        launch(null);
        // Draining setup's tasks first means each runOneTask below runs only what onPageStarted
        // posted, in posting order.
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageStarted(page, main.SITE_URL, null);
        // The first posted task loads a javascript: URL carrying tab_url; the second adds the
        // stylesheet link and the script tag.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(loaded().startsWith("javascript:"));
        assertTrue(loaded().contains(main.getString(R.string.tab_url)));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(loaded().contains("href=\"" + main.getString(R.string.css_address) + "\""));
        assertTrue(loaded().contains("script.src = \"" + main.getString(R.string.js_address) + "\""));
    }

    @Test
    public void theLoadingOverlayCoversALoadingPageAndPullToRefreshReloads() throws Exception {
        launch(null);
        // The page stays hidden from launch until a page finishes.
        assertEquals(View.INVISIBLE, page.getVisibility());
        client.onPageFinished(page, main.SITE_URL);
        // After onPageFinished and the delay, the page shows and the loading overlay hides.
        idle(1000);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, main.loading.getVisibility());

        // Navigating within the site hides the page and brings the overlay back.
        client.shouldOverrideUrlLoading(page, main.SITE_URL + "shop/");
        idle(1000);
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, main.loading.getVisibility());

        int reloads = shadowOf(page).getReloadInvocations();
        main.mySwipeRefreshLayout.setRefreshing(true);
        // The refresh listener has no public getter, so it is read from the mListener field.
        SwipeRefreshLayout.OnRefreshListener pull =
                ReflectionHelpers.getField(main.mySwipeRefreshLayout, "mListener");
        pull.onRefresh();
        // A pull reloads exactly once, and the next finished page turns the refresh indicator off.
        assertEquals(reloads + 1, shadowOf(page).getReloadInvocations());
        client.onPageFinished(page, main.SITE_URL);
        assertFalse(main.mySwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void linksIntoTheAppOpenPagesOfTheSiteOnly() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://localhost/shop/12")));
        assertEquals("https://localhost/shop/12", loaded());
        // Any other host is ignored and the start page site_url loads instead.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://elsewhere.example.org/shop/12")));
        assertEquals(main.getString(R.string.site_url), loaded());

        // A url extra is loaded directly, and setup starts no other activity.
        Intent withUrl = new Intent(Intent.ACTION_MAIN).putExtra("url", main.getString(R.string.site_url) + "cart/");
        main = Robolectric.buildActivity(MainActivity.class, withUrl).setup().get();
        assertEquals(main.getString(R.string.site_url) + "cart/", shadowOf(main.theWebPage).getLastLoadedUrl());
        assertNull("no splash", host.getNextStartedActivity());

        // newIntent on an already running activity loads the link in its existing page.
        main = Robolectric.buildActivity(MainActivity.class).setup().newIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("webapp://localhost/cart/"))).get();
        assertEquals("a link into the running app", "https://localhost/cart/",
                shadowOf(main.theWebPage).getLastLoadedUrl());
    }

    @Test
    public void aDownloadIsEnqueuedWithThePageSessionAndItsCompletionShowsThePage() {
        launch(null);
        String file = main.SITE_URL + "files/report.pdf";
        // Navigating to the file puts the page into its loading state before the download starts.
        client.shouldOverrideUrlLoading(page, file);
        CookieManager.getInstance().setCookie(file, "session=abc");
        // The request carries the file URI, the filename from Content-Disposition as title, the
        // cookie CookieManager holds for that URL and the user agent passed in.
        shadowOf(page).getDownloadListener().onDownloadStart(file, "TestAgent",
                "attachment; filename=report.pdf", "application/pdf", 10);

        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(Uri.parse(file), request.getUri());
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().toString().contains("cookie session=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent TestAgent"));

        // A download never finishes a page, so after the delay the page is still hidden.
        idle(1000);
        assertEquals(View.INVISIBLE, page.getVisibility());
        // The completion broadcast, aimed at this app's package, makes the page visible again.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void belowApi33ADownloadAsksForStorageAndAGrantLoadsItAgain() {
        launch(null);
        String file = main.SITE_URL + "files/report.pdf";
        // Navigating to the site first gives the page a current URL before the download is
        // attempted.
        client.shouldOverrideUrlLoading(page, main.SITE_URL);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 only around the call and restored in finally, so the rest of the
        // test and other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(page).getDownloadListener().onDownloadStart(file, "TestAgent", "", "application/pdf", 10);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below 33 the download asks for WRITE_EXTERNAL_STORAGE with request code 1 and queues
        // nothing.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(0, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());

        // A grant for code 1 loads the file URL into the page again.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(file, loaded());
        // A denial shows a toast and opens this app's details screen in system settings.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                host.getNextStartedActivity().getAction());
    }

    @Test
    public void pickedFilesReachThePageAndACancelHandsItNull() {
        launch(null);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        // FileChooserParams is abstract, so the test supplies one; createIntent gives the
        // GET_CONTENT intent the activity starts.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // One answer uses plain data and the other clip data with two items, covering single and
        // multiple picks.
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        Intent picked = new Intent().setData(one);
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);

        // Each round opens a new chooser with REQUEST_SELECT_FILE. The results map as: data gives
        // [one], clip data gives [one, two], and a cancel with no intent gives null.
        for (Intent answer : new Intent[]{picked, several, null}) {
            assertTrue(chrome.onShowFileChooser(page, received::add, params));
            ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(main.REQUEST_SELECT_FILE, picker.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(main).receiveResult(picker.intent,
                    answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        }
        assertArrayEquals(new Uri[]{one}, received.get(0));
        assertArrayEquals(new Uri[]{one, two}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void fullScreenVideoCoversThePageAndNewWindowsOpenInTheApp() {
        launch(null);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        View video = new View(main);
        // A custom view hides the page with GONE and is attached to the window's decor view.
        chrome.onShowCustomView(video, null);
        assertEquals(View.GONE, page.getVisibility());
        assertSame(main.getWindow().getDecorView(), video.getParent());
        // Hiding it makes the video GONE and shows the page again.
        chrome.onHideCustomView();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        assertTrue(page.getSettings().supportMultipleWindows());
        // onCreateWindow must put a WebView into the transport and return true.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(page, false, true, message));
        WebView window = transport.getWebView();
        // The new window's client handles a site URL by loading it into the main page, which is
        // why loaded() reads page, not window.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, main.SITE_URL + "help/"));
        assertEquals("the new window's page shows in the app", main.SITE_URL + "help/", loaded());
    }
}

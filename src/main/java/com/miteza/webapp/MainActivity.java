/*
 * Hosts the site in a WebView as the app's main screen. onCreate reads feature switches from
 * resources, checks connectivity and any deep link, then picks a layout, opens the intro or a
 * timed splash, configures the web view with CustomWebView and MyWebChromeClient, loads SITE_URL
 * and starts the update and install check services. Without a connection it hands off to
 * NoInternetActivity through activityResultLauncher and rebuilds itself when that reports the
 * connection is back. The activity also receives file chooser results for MyWebChromeClient and
 * update broadcasts while resumed, and sends Back to web history or the exit dialog.
 */
package com.miteza.webapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miteza.webapp.CheckInstall.CheckInstallService;
import com.miteza.webapp.Exit.CustomExit;
import com.miteza.webapp.ForceUpdate.CheckForUpdateService;
import com.miteza.webapp.ForceUpdate.ForceUpdate;
import com.miteza.webapp.Intro.AppPreferences;
import com.miteza.webapp.Intro.IntroActivity;
import com.miteza.webapp.PushNotification.Permissions;

import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {

    /**
     * Loading overlay, looked up only on the online path; onComplete hides it when it shows the
     * web view.
     */
    GifImageView loading;

    /**
     * Static, so a value set by handleIntent, a url extra or setURL is shared by all instances;
     * setVariables resets it from site_url at every onCreate before the intent is read.
     */
    public static String SITE_URL;

    public SwipeRefreshLayout mySwipeRefreshLayout;

    public WebView theWebPage;
    ValueCallback<Uri> mUploadMessage;
    /**
     * Set by MyWebChromeClient.onShowFileChooser, then answered and cleared in onActivityResult
     * for REQUEST_SELECT_FILE.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Switches copied from integer resources by setVariables; IS_SPLASH is also forced to 0 when a
     * url extra opens a site page.
     */
    public int
            IS_PULL_REFRESH, IS_INTRO, IS_SPLASH, HAS_LOADING, NEW_WINDOW, SPLASH_DISPLAY_LENGTH;
    Intent splashIntent;
    private String prev_url;
    public int INTERNET_ACCESS;
    /**
     * URL loaded in onRequestPermissionsResult once a non-notification permission is granted.
     */
    String requested_download_url = "";
    public final int REQUEST_SELECT_FILE = 100;
    public final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Called when the activity is first created.
     */

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setVariables resets SITE_URL, so handleIntent must come after it or a
        // deep link would be overwritten, and checkInternet sets the INTERNET_ACCESS tested below.
        setVariables();
        checkInternet();
        // theWebPage is still null here, so a matching VIEW link is only stored in SITE_URL and
        // loaded by the loadUrl further down.
        handleIntent(getIntent());
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        super.onCreate(savedInstanceState);
        // Only the pull-to-refresh layout has swipeContainer; otherwise mySwipeRefreshLayout stays
        // null, which is why every use of it is guarded by IS_PULL_REFRESH.
        if (IS_PULL_REFRESH == 1) {
            setContentView(R.layout.activity_main_pull_refresh);
            mySwipeRefreshLayout = findViewById(R.id.swipeContainer);
        } else {
            setContentView(R.layout.activity_main);
        }
        Permissions permissions = new Permissions(this);

        // Show the dialog to prompt the user to allow permission
        permissions.showNotificationPermissionDialog();

        // Offline, none of the web view setup runs and theWebPage stays null; the no-internet
        // result later calls recreate to run onCreate again.
        if (INTERNET_ACCESS == 1) {
            theWebPage = findViewById(R.id.webView);
            loading = findViewById(R.id.image);
            setWebPageSetting();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A url extra on the site host or a subdomain wins over the configured URL and
                // skips the splash; an extra that fails isSiteUrl is ignored and the configured
                // URL is kept.
                if (extras.getString("url") != null && isSiteUrl(extras.getString("url"))) {
                    IS_SPLASH = 0;
                    SITE_URL = extras.getString("url");
                    if (HAS_LOADING != 0) {
                        theWebPage.setVisibility(View.INVISIBLE);
                        if (IS_PULL_REFRESH == 1) {
                            mySwipeRefreshLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Intro takes precedence: with IS_INTRO at 1 the splash is never started, and the
            // intro opens only until AppPreferences reports it was shown.
            if (IS_INTRO == 1) {
                if (!AppPreferences.isFirstTimeActivityShown(this)) {
                    Intent intent = new Intent(this, IntroActivity.class);
                    startActivity(intent);
                }
            } else if (IS_SPLASH == 1) {
                splashIntent = new Intent(MainActivity.this, SplashScreenActivity.class);
                splashIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
                startActivity(splashIntent);
                // The splash is closed through its static splashActivity after
                // SPLASH_DISPLAY_LENGTH milliseconds; when the value equals 999000 no close is
                // scheduled here.
                if (SPLASH_DISPLAY_LENGTH != 999000) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // close the splash screen
                            SplashScreenActivity.splashActivity.finish();
                        }
                    }, SPLASH_DISPLAY_LENGTH);
                }
            }
            // With a loading screen the page starts hidden; onComplete makes the web view and
            // refresh container visible again.
            if (HAS_LOADING != 0) {
                theWebPage.setVisibility(View.INVISIBLE);
                if (IS_PULL_REFRESH == 1) {
                    mySwipeRefreshLayout.setVisibility(View.INVISIBLE);
                }
            }
            // Both clients must be set before loadUrl so the first page already goes through their
            // callbacks; MyWebChromeClient copies theWebPage, so it needs the view found above.
            CustomWebView customWebView = new CustomWebView(MainActivity.this);
            theWebPage.setWebViewClient(customWebView);

            // Clear cache and history before loading the site
            theWebPage.clearCache(true);
            // With history cleared, the first page has nothing behind it, so Back on it opens the
            // exit dialog instead of going back.
            theWebPage.clearHistory();
            theWebPage.reload();

            theWebPage.setWebChromeClient(new MyWebChromeClient(MainActivity.this));

            // Loads whichever SITE_URL survived: the site_url resource, replaced by a VIEW link or
            // by a url extra.
            theWebPage.loadUrl(SITE_URL);

            if (IS_PULL_REFRESH == 1) {
                mySwipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                theWebPage.reload();
                            }
                        }
                );
            }
            if (getResources().getInteger(R.integer.is_force_update) == 1) {
                // Start the service
                Intent serviceIntent = new Intent(this, CheckForUpdateService.class);
                // Pass the `checkURL` with key "checkURL"
                serviceIntent.putExtra("checkURL", getResources().getString(R.string.force_check_url));

                startService(serviceIntent);
            }

            // Started on every online onCreate, including each recreate, with the installedApp
            // string as its extra.
            Intent startIntent = new Intent(this, CheckInstallService.class);
            startIntent.putExtra("installedApp", getResources().getString(R.string.installedApp));
            startService(startIntent);
        }


        // Back walks the web view history first; with no history, or no web view because the
        // device was offline, the CustomExit dialog is shown instead of finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (theWebPage == null || !theWebPage.canGoBack()) {
                    CustomExit customExit = new CustomExit();
                    customExit.show(MainActivity.this);
                } else {
                    theWebPage.goBack();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Create an IntentFilter to listen for broadcasts with the action "com.example.UPDATE_AVAILABLE"
        IntentFilter filter = new IntentFilter("com.example.UPDATE_AVAILABLE");

        // Register the BroadcastReceiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Not exported, so only this app's own broadcasts reach updateReceiver; below API 26
            // the receiver is never registered and no update dialog appears.
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the BroadcastReceiver when the activity is paused; like onResume, from API 26
        // only, where it was registered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unregisterReceiver(updateReceiver);
        }
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Uses theWebPage and loading, which are set only on the online path of onCreate, so
            // it must not be delivered before that setup.
            theWebPage.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            if (IS_PULL_REFRESH == 1) {
                mySwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Copies the resource switches (HAS_LOADING and NEW_WINDOW count as on when nonzero, the
     * others when 1) and the splash delay in milliseconds; also resets the static SITE_URL to the
     * configured site.
     */
    private void setVariables() {
        IS_PULL_REFRESH = getResources().getInteger(R.integer.is_pull_refresh);
        IS_INTRO = getResources().getInteger(R.integer.is_intro);
        IS_SPLASH = getResources().getInteger(R.integer.is_splash);
        SPLASH_DISPLAY_LENGTH = getResources().getInteger(R.integer.splash_time);
        HAS_LOADING = getResources().getInteger(R.integer.is_loading);
        NEW_WINDOW = getResources().getInteger(R.integer.is_open_new_window);
        SITE_URL = getString(R.string.site_url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for the notification request are ignored here; any other request is handled as
        // the storage request behind requested_download_url, and only the first result is checked.
        if (requestCode != Permissions.NOTIFICATION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                theWebPage.loadUrl(requested_download_url);
            } else {
                // While a rationale may still be shown the user only gets a toast; otherwise the
                // same toast is followed by this app's system settings page, where the permission
                // can be granted by hand.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u0639\u0645\u0627\u0644 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u0639\u0645\u0627\u0644 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 rechecks connectivity: still offline goes through checkInternet again,
        // otherwise the page reloads.
        if (requestCode == 0) {
            if (!DetectConnection.checkInternetConnection(getApplicationContext())) {
                checkInternet();
            } else {
                theWebPage.reload();
            }
        }
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            // Stays null on a cancelled or empty pick, which tells the page that no file was
            // chosen.
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // Several picks arrive as ClipData and one as the data string; when both are
                    // present the data string wins, so three clips plus a data string give a
                    // one-element array.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is answered once and then dropped; onShowFileChooser answers a leftover
            // one with null before storing the next.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    public void checkInternet() {
        // INTERNET_ACCESS is set right after the launch, so onCreate sees 0 and skips the web view
        // setup while NoInternetActivity is shown.
        if (!DetectConnection.checkInternetConnection(getApplicationContext())) {
            Intent noInternetIntent = new Intent(this, NoInternetActivity.class);
            activityResultLauncher.launch(noInternetIntent);
            INTERNET_ACCESS = 0;
        } else {
            INTERNET_ACCESS = 1;
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String linkUrl = data.toString().replace(getString(R.string.site_name) + "://", "https://");
            if (isSiteUrl(linkUrl)) {
                SITE_URL = linkUrl;
                // A link that arrives while the page is up (onNewIntent) is loaded at once
                if (theWebPage != null) theWebPage.loadUrl(SITE_URL);
            }
        }
    }

    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String siteHost = Uri.parse(getString(R.string.site_url)).getHost();
        if (scheme == null || host == null || siteHost == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        siteHost = siteHost.toLowerCase(Locale.ROOT);
        if (siteHost.startsWith("www.")) {
            siteHost = siteHost.substring(4);
        }
        return host.equals(siteHost) || host.endsWith("." + siteHost);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setWebPageSetting() {
        theWebPage.getSettings().setJavaScriptEnabled(true);
        theWebPage.getSettings().setDomStorageEnabled(true);
        theWebPage.getSettings().setAllowContentAccess(true);

        // Only with NEW_WINDOW on do window.open and target=_blank reach
        // MyWebChromeClient.onCreateWindow.
        if (NEW_WINDOW != 0) {
            theWebPage.getSettings().setSupportMultipleWindows(true);
        }

        theWebPage.getSettings().setAllowFileAccess(true);
        theWebPage.getSettings().setPluginState(WebSettings.PluginState.ON);
        theWebPage.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page scripts reach the AjaxHandler object under the global name ajaxHandler.
        theWebPage.addJavascriptInterface(new AjaxHandler(this), "ajaxHandler");
        theWebPage.getSettings().setLoadWithOverviewMode(true);
        theWebPage.getSettings().setUseWideViewPort(true);

        theWebPage.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        theWebPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Shows the ForceUpdate dialog with the url extra of each update broadcast; it is registered
     * only between onResume and onPause, so a broadcast sent while paused is never shown.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the URL from the intent's extra
            String url = intent.getStringExtra("url");

            ForceUpdate forceUpdate = new ForceUpdate(MainActivity.this, url);
            forceUpdate.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            forceUpdate.show();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity exists goes through the same check as at launch.
        handleIntent(intent);
    }

    /**
     * Stores the URL without loading it and shows it in a toast; the next onCreate overwrites it
     * through setVariables.
     */
    public void setURL(String newUrl) {
        SITE_URL = newUrl;
        Toast.makeText(getApplicationContext(), SITE_URL, Toast.LENGTH_LONG).show();
    }

    public String getPrevUrl() {
        return prev_url;
    }

    public String getSiteUrl() {
        return SITE_URL;
    }

    public void setPrevUrl(String newPrevUrl) {
        prev_url = newPrevUrl;
    }

    /**
     * Registered as a field initializer because launchers must exist before the activity starts;
     * checkInternet uses it before super.onCreate.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Handle the result from the no-internet activity
                        if(result.getResultCode() == RESULT_OK) {
                            // Get the data from the result
                            Intent resultData = result.getData();
                            // internet_data defaults to 0; on 1, recreate runs onCreate again,
                            // which re-reads the resources and takes the online path.
                            INTERNET_ACCESS = resultData.getIntExtra("internet_data", 0);
                            if (INTERNET_ACCESS == 1) {
                                // Back online: build the main screen again, so that the site loads
                                recreate();
                            }

                        }
                    });
}

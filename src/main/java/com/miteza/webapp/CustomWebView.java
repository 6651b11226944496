/*
 * A WebViewClient that decides where each navigation of the app's WebView goes and shows or hides
 * the activity's loading overlay. onPageStarted records the current URL as prevUrl and schedules
 * CSS/JS injection; for payment URLs it instead opens an external browser and reloads an earlier
 * history entry. shouldOverrideUrlLoading sends listed hosts to a custom tab and scheme links to
 * intents, and loads every other URL itself with a download listener attached. onPageFinished
 * hides the overlay, installs the AJAX hook feeding AjaxHandler, and may close the splash. All of
 * these read and write shared MainActivity state: prevUrl, the loading view, and the HAS_LOADING
 * and IS_PULL_REFRESH flags.
 */
package com.miteza.webapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miteza.webapp.Tabs.Tabs;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CustomWebView extends WebViewClient {

    WebView theWebPage;
    MainActivity mainActivity;

    /**
     * theWebPage is copied from the activity once, here, so mainActivity.theWebPage must already
     * be set when this client is built.
     */
    public CustomWebView(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.theWebPage = mainActivity.theWebPage;
    }

    /**
     * Runs on every page start, including the previousUrl loads this method issues itself, so
     * those loads pass through the same branches again.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // For Tabs
        if (mainActivity.getResources().getInteger(R.integer.is_tab) == 1) {
            // Tab CSS is injected 1000 ms after the start, on a Handler bound to the calling
            // thread's looper.
            new Handler().postDelayed(() -> new Tabs(mainActivity).injectCSS(),1000);
        }

        // URL Handler For Payments and CSS
        if (!url.contains("shaparak.ir") && !url.contains("order-pay")) {
            // Only URLs outside both payment markers are stored as prevUrl, and that stored value
            // is what the third branch later opens externally.
            mainActivity.setPrevUrl(url);
            // CSS Injector - With A Delay
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    injectCSS();
                }
            }, 1000);
        }else if (url.contains("order-pay")){
            // Opens the payment page now starting in the outside browser.
            Intent browserIntent = getBrowserIntent(mainActivity, url);
            // After handing the URL to an outside browser, the load is stopped and the WebView
            // goes one history entry back. For example, at current index 3 it loads item 2; at
            // index 0 it falls back to getSiteUrl().
            view.getContext().startActivity(browserIntent);
            theWebPage.stopLoading();
            String previousUrl=mainActivity.getSiteUrl();
            WebBackForwardList backForwardList = view.copyBackForwardList();
            if (backForwardList.getCurrentIndex() > 0) {
                previousUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()-1).getUrl();
            }
            theWebPage.loadUrl(previousUrl);
        }else {
            // For the gateway host, the URL that is opened outside is the last recorded prevUrl,
            // not the gateway URL itself. onPageFinished records order-pay pages as prevUrl.
            Intent browserIntent = getBrowserIntent(mainActivity, mainActivity.getPrevUrl());
            view.getContext().startActivity(browserIntent);
            theWebPage.stopLoading();
            String previousUrl=mainActivity.getSiteUrl();
            WebBackForwardList backForwardList = view.copyBackForwardList();
            // Two entries back are needed here
            if (backForwardList.getCurrentIndex() > 1) {
                // For example, at current index 4 this loads item 2; at index 1 or 0 the site URL
                // is used.
                previousUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()-2).getUrl();
            }
            theWebPage.loadUrl(previousUrl);
        }
    }

    // CALL RESPECTIVE MANAGERS ON URL LOAD REQUEST
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // The checks run top to bottom and the first match wins. Every branch returns true, so the
        // WebView never loads a URL by itself; ordinary URLs are loaded by the view.loadUrl call
        // further down.
        if (url.contains("samandehi.ir") || url.contains("ecunion.ir") || url.contains("enamad.ir") || url.contains("nextpay.org")) {
            String redirectUrl=mainActivity.getResources().getString(R.string.redirect);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(mainActivity,R.color.white));
            // If the redirect resource is blank, the custom tab opens the URL directly. Otherwise
            // the URL's UTF-8 bytes are Base64-encoded and passed to the redirect page as its url
            // query parameter.
            if (!redirectUrl.trim().equals("")) {
                // Starts empty, so if encoding throws, an empty byte array is encoded.
                byte[] urlBytes = new byte[0];
                try {
                    urlBytes = url.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String encodedUrlString = Base64.encodeToString(urlBytes, Base64.DEFAULT);
                openCustomTab(mainActivity, builder.build(), Uri.parse(redirectUrl + "?url=" + encodedUrlString));
            }else {
                openCustomTab(mainActivity, builder.build(), Uri.parse(url));
            }
            return true;
        }
        // Phone
        else if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mainActivity.startActivity(intent);
            return true;
        }
        // SMS
        else if (url.startsWith("sms:")) {
            Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(sms);
            return true;
        }
        // WhatsApp
        else if (url.contains("api.whatsapp.com") || url.contains("web.whatsapp.com") || url.startsWith("whatsapp://")) {
            Intent whatsapp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(whatsapp);
            return true;
        }
        // Data
        else if (url.contains("data:")) {
            // The URL is consumed with no action, so it never loads. Because this is a contains
            // check, any URL with "data:" anywhere in it is dropped here.
            return true;
        }
        // Email
        else if (url.contains("mailto:")) {
            // Also a contains check, so any URL containing "mailto:" anywhere is sent to an
            // ACTION_VIEW intent.
            Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(email);
            return true;
        }
        //Telegram
        else if (url.contains("tg:") || url.contains("https://telegram.me") || url.contains("https://t.me")) {
            Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(telegram);
            return true;
        }else {
            // PageLoad with Internet Connection
            if (DetectConnection.checkInternetConnection(mainActivity)) {
                if (mainActivity.HAS_LOADING != 0) {
                    // The overlay fades in over 200 ms. Only when the animation ends are the page
                    // and the swipe layout hidden, so the page stays visible until the overlay is
                    // fully shown.
                    mainActivity.loading.animate().translationY(10).alpha(1.0f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    if (mainActivity.IS_PULL_REFRESH==1){
                                        mainActivity.mySwipeRefreshLayout.setVisibility(View.INVISIBLE);
                                    }
                                    theWebPage.setVisibility(View.INVISIBLE);
                                    mainActivity.loading.setVisibility(View.VISIBLE);
                                }
                            });
                }
                //  WebView
                view.loadUrl(url);
                // Download handler
                view.setDownloadListener(new DownloadListener() {
                    // A new listener replaces the old one on each overridden load. The URL is
                    // saved in requested_download_url before the permission check, so it is kept
                    // even when the download is not started.
                    public void onDownloadStart(String url, String userAgent,
                                                String contentDisposition, String mimetype,
                                                long contentLength) {
                        mainActivity.requested_download_url = url;
                        // Can be null when the URL has no known extension; the null is then passed
                        // to setMimeType and guessFileName.
                        String filetype = getMimeType(url);
                        // From API 33 no storage permission is checked. Below it,
                        // WRITE_EXTERNAL_STORAGE must already be granted; otherwise the permission
                        // is requested and this call starts no download.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU||mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(filetype);
                            // The WebView's cookies and user agent are copied onto the request, so
                            // the download manager fetches with the same session as the page.
                            String cookies = CookieManager.getInstance().getCookie(url);
                            request.addRequestHeader("cookie", cookies);
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setDescription("Downloading file...");
                            request.setTitle(URLUtil.guessFileName(url, contentDisposition, filetype));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The saved file name is guessed from the URL, the Content-Disposition
                            // header and the MIME type, the same way as for the title.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, filetype));
                            DownloadManager downloadManager = (DownloadManager) mainActivity.getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);

                            // On API 26 and up, onComplete is registered, not exported, for
                            // download-complete broadcasts each time a download starts here; below
                            // 26 this method registers nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ApiModelHelper.registerReceiver(
                                        mainActivity,
                                        mainActivity.onComplete,
                                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                                        Context.RECEIVER_NOT_EXPORTED);
                            }
                            downloadManager.enqueue(request);
                            Toast.makeText(mainActivity.getApplicationContext(), "در حال دانلود....", Toast.LENGTH_SHORT).show();
                        } else {
                            // Request code 1 marks this request when the permission result comes
                            // back.
                            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }
                });

            } else {
                mainActivity.checkInternet();
            }
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // onPageStarted skips order-pay URLs, so they are recorded here once the page has loaded.
        if (url.contains("order-pay")) {
            mainActivity.setPrevUrl(url);
        }
        // Re-added on every finish; hands each AJAX answer's text to AjaxHandler. It needs jQuery
        // on the page and the ajaxHandler interface.
        view.evaluateJavascript("jQuery(document).ajaxComplete(function (event, request, settings) { ajaxHandler.ajaxResponse(request.responseText)});", null);
        // Hide Loading
        if (mainActivity.HAS_LOADING != 0) {
            // The overlay slides down by its own height while fading out. The page and the swipe
            // layout are made visible only when the animation ends.
            mainActivity.loading.animate().translationY(mainActivity.loading.getHeight()).alpha(0.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            theWebPage.setVisibility(View.VISIBLE);
                            if (mainActivity.IS_PULL_REFRESH==1){
                                mainActivity.mySwipeRefreshLayout.setVisibility(View.VISIBLE);
                            }
                            mainActivity.loading.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        if (mainActivity.getResources().getInteger(R.integer.is_splash) == 1) {
            // The splash is closed here only when the length equals 999000, and only once one was
            // shown: the intro and a launch with a "url" extra show none.
            if (mainActivity.SPLASH_DISPLAY_LENGTH == 999000 && SplashScreenActivity.splashActivity != null) {
                SplashScreenActivity.splashActivity.finish();
            }
        }

        // Ends the pull-to-refresh spinner, whichever way the load was started.
        if (mainActivity.IS_PULL_REFRESH==1){
            mainActivity.mySwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds an ACTION_VIEW intent and pins it to the first resolved activity whose class name
     * contains "Browser" or "chrome"; the match is case-sensitive. If none matches, the intent
     * stays implicit and the system picks the handler.
     */
    public static Intent getBrowserIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < matches.size(); i++) {
            ResolveInfo info = matches.get(i);
            if (info.activityInfo.name.contains("Browser") || info.activityInfo.name.contains("chrome") ) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        return intent;
    }

    // Injects the configured CSS and JS files into the page
    private void injectCSS() {
        try {
            String css_address = mainActivity.getResources().getString(R.string.css_address);
            String js_address = mainActivity.getResources().getString(R.string.js_address);

            // A blank value or "0" turns off that half of the injection; if both are off, an empty
            // function still runs.
            if (css_address.trim().equals("") || css_address.equals("0")) {
                css_address = "";
            } else {
                // The configured address is placed as-is inside a single-quoted JavaScript string
                // that is appended to head's innerHTML.
                css_address = "document.head.innerHTML += '<link rel=\"stylesheet\" href=\"" + css_address + "\" type=\"text/css\"/>'; ";
            }

            if (js_address.trim().equals("") || js_address.equals("0")) {
                js_address = "";
            } else {
                js_address = "var script = document.createElement(\"script\");" +
                        "script.src = \"" + js_address + "\";" +
                        "document.head.appendChild(script);";
            }

            // Both snippets run together in one immediately invoked function through a javascript:
            // URL, so the CSS part runs before the script tag is added.
            theWebPage.loadUrl("javascript:(function() { " + css_address + js_address + "})()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        // Pinning the package makes the custom tab launch only in com.android.chrome.
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(activity, uri);
    }

    // Get Mime Type From The URL Extension
    public static String getMimeType(String url) {
        String type = null;
        // Returns an empty string when the URL has no extension; that in turn makes the lookup
        // below return null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

}

/*
 * Handles WebChromeClient callbacks for MainActivity's web view: fullscreen views, new window
 * requests and file uploads. Fullscreen swaps the web view for the given view on the window's
 * decor view and back. A new window gets an off-screen WebView whose navigations go through
 * CustomWebView's routing for the main web view. File choosers store the page's callback in the
 * activity and start a picker whose result MainActivity.onActivityResult delivers.
 */
package com.miteza.webapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

public class MyWebChromeClient extends WebChromeClient {

    /**
     * The view currently added to the decor view for fullscreen, or null before the first one.
     */
    View fullscreen = null;
    WebView theWebPage;
    MainActivity mainActivity;

    public MyWebChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Copied once, so the client must be built after MainActivity has found its web view, as
        // onCreate does.
        theWebPage = mainActivity.theWebPage;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mainActivity.theWebPage.setVisibility(View.GONE);

        // if a fullscreen view is already shown, remove it first
        if (fullscreen != null) {
            ((FrameLayout) mainActivity.getWindow().getDecorView()).removeView(fullscreen);
        }
        fullscreen = view;
        ((FrameLayout) mainActivity.getWindow().getDecorView()).addView(fullscreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // The fullscreen view is only hidden, not removed; it stays in the decor view until the
        // next onShowCustomView replaces it.
        fullscreen.setVisibility(View.GONE);
        theWebPage.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        Context context = view.getContext();
        // The new window is never put on screen; its page goes through the link routing into the
        // app's web view.
        WebView newWebView = new WebView(context);
        // The new window is not put on screen: its page goes through the link routing into the
        // app's web view
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A fresh CustomWebView routes each URL as if it came from the main web view; its
                // return value decides whether the pop-up loads the page itself.
                return new CustomWebView(mainActivity).shouldOverrideUrlLoading(theWebPage, url);
            }
        });
        WebView.WebViewTransport transport =
                (WebView.WebViewTransport) resultMsg.obj;

        // The message must carry the new WebView and be sent before returning true, which tells
        // WebView the window was created.
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Single-file variant: stores the callback in mUploadMessage and opens a chooser for any type
     * under FILECHOOSER_RESULTCODE.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMessage) {
        mainActivity.mUploadMessage = uploadMessage;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), mainActivity.FILECHOOSER_RESULTCODE);

    }

    protected void openFileChooser(ValueCallback valueCallback, String acceptType) {
        mainActivity.mUploadMessage = valueCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), mainActivity.FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mainActivity.mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), mainActivity.FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (mainActivity.uploadMessage != null) {
            mainActivity.uploadMessage.onReceiveValue(null);
            mainActivity.uploadMessage = null;
        }
        mainActivity.uploadMessage = filePathCallback;
        Intent i = fileChooserParams.createIntent();
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            mainActivity.startActivityForResult(i,mainActivity.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // With no app to pick files the callback is dropped before returning false, so a later
            // chooser starts clean.
            mainActivity.uploadMessage = null;
            Toast.makeText(mainActivity, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }
}

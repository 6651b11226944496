/*
 * Loads intro_url into the layout's WebView and marks the intro as shown in the same onCreate. The
 * flag is therefore set as soon as the page is requested, not when it finishes loading or is read.
 */
package com.miteza.webapp.Intro;

import android.os.Bundle;
import android.webkit.WebView;

import com.miteza.webapp.BaseActivity;
import com.miteza.webapp.R;

// The first-run intro: shows intro_url once; back returns to the app
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        WebView introPage = findViewById(R.id.webView);
        introPage.loadUrl(getString(R.string.intro_url));
        AppPreferences.setFirstTimeActivityShown(this);
    }
}

/*
 * Robolectric tests of a normal launch: the WebView's settings, its ajaxHandler interface and its
 * first URL. They also cover the splash screen that MainActivity starts, which closes after
 * SPLASH_DISPLAY_LENGTH, or, with splash_time 999000, when the page finishes. Robolectric only
 * records started activities, so startSplash builds the splash from the intent that MainActivity
 * recorded.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Settings.class)
public class LaunchTest {

    @After
    public void resetSettings() {
        Settings.reset();
    }

    // Creates the splash screen that MainActivity asked for, as Android would
    static SplashScreenActivity startSplash(MainActivity main) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start
        // in order.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreenActivity.class, started).setup().get();
    }

    @Test
    public void launchLoadsTheSiteAndClosesTheSplashAfterSplashTime() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(main.theWebPage);
        assertTrue(main.theWebPage.getSettings().getJavaScriptEnabled());
        assertTrue(main.theWebPage.getSettings().getDomStorageEnabled());
        assertTrue(page.getJavascriptInterface("ajaxHandler") instanceof AjaxHandler);
        assertEquals(main.getString(R.string.site_url), page.getLastLoadedUrl());

        SplashScreenActivity splash = startSplash(main);
        assertEquals(R.drawable.logo, shadowOf(((ImageView) splash.findViewById(R.id.splash_images))
                .getDrawable()).getCreatedFromResId());
        // With a splash length L, a back press at L/2 leaves the splash open. Idling a further L
        // brings the clock to 3L/2, past the end, so the splash has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.SPLASH_DISPLAY_LENGTH / 2));
        splash.getOnBackPressedDispatcher().onBackPressed();
        assertFalse("back is ignored on the splash", splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.SPLASH_DISPLAY_LENGTH));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashTime999000ClosesTheSplashWhenThePageFinishes() {
        // With 999000 the timer plays no part: after 60 s of idle time the splash is still up, and
        // only onPageFinished closes it.
        Settings.set(R.integer.splash_time, 999000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashScreenActivity splash = startSplash(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(splash.isFinishing());
        // The shadow WebView never loads a page, so the test calls the client's callback itself.
        shadowOf(main.theWebPage).getWebViewClient().onPageFinished(main.theWebPage, main.SITE_URL);
        assertTrue(splash.isFinishing());

        SplashScreenActivity.splashActivity = null; // as in a new process
        // This part has no assert. It passes as long as onPageFinished does not throw when no
        // splash was started.
        Settings.set(R.integer.is_intro, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intro shows no splash: the page finishes all the same
        shadowOf(main.theWebPage).getWebViewClient().onPageFinished(main.theWebPage, main.SITE_URL);
    }
}

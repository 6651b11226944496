/*
 * Robolectric tests of the first-run intro, the notification request and the back press on
 * MainActivity. Settings serves as the Resources shadow, so a test can change is_intro or the exit
 * flags, and resetSettings clears those changes after each test. launch() builds a fresh, set-up
 * MainActivity every time it is called.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.miteza.webapp.Intro.IntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Settings.class)
public class IntroExitTest {

    @After
    public void resetSettings() {
        Settings.reset();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theIntroIsShownOnTheFirstLaunchOnly() {
        // is_intro 1 makes the launch start IntroActivity. The grant keeps this launch from also
        // requesting the notification permission.
        Settings.set(R.integer.is_intro, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent started = shadowOf(launch()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        // The recorded intent is handed to a newly built IntroActivity, as Android would do; the
        // WebView shadow records the URL instead of loading it.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
        assertEquals(intro.getString(R.string.intro_url),
                shadowOf(intro.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        intro.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(intro.isFinishing());

        // The second launch finds the flag that IntroActivity set in its onCreate, so it starts
        // nothing.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void theNotificationPermissionIsAskedForOnlyWhereItIsMissing() {
        // Nothing is granted here, so the launch requests POST_NOTIFICATIONS with Permissions'
        // code 1234. This holds only when the emulated SDK is TIRAMISU or later, since below it no
        // request is made.
        ShadowActivity.PermissionsRequest asked = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant, a new activity makes no request at all.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void backGoesThroughTheHistoryThenToTheExitDialog() {
        MainActivity main = launch();
        // With history, a back press calls goBack once and shows no exit dialog.
        shadowOf(main.theWebPage).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(main.theWebPage).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        // With no history, the back press reaches the exit, and under the default settings that is
        // the modal.
        shadowOf(main.theWebPage).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.exit_modal_message),
                ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        // No only dismisses the dialog; the activity keeps running.
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // Each back press builds a new dialog, so the latest one is fetched again before yes is
        // clicked.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSettingsChooseAPlainExitOrADoubleBackToast() {
        // is_custom_exit 0 finishes on the first back press, whatever exit_modal and exit_toast
        // hold.
        Settings.set(R.integer.is_custom_exit, 0);
        MainActivity main = launch();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());

        // The flags are read on every back press, so these changes apply to the newly launched
        // activity.
        Settings.set(R.integer.is_custom_exit, 1);
        Settings.set(R.integer.exit_modal, 0);
        Settings.set(R.integer.exit_toast, 1);
        main = launch();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.exit_toast_message), R.id.text));
        // 2500 ms of idle time moves the clock past the 2000 ms window. The next back press then
        // counts as a first one and sets a new deadline, and the back press right after it
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse("a back after two seconds starts over", main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }
}

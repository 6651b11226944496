/*
 * Holds MainActivity so that both the permission check and the request use it. The grant or
 * refusal comes back to that activity's onRequestPermissionsResult with NOTIFICATION_REQUEST_CODE.
 */
package com.miteza.webapp.PushNotification;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miteza.webapp.MainActivity;

public class Permissions {

    // MainActivity.onRequestPermissionsResult leaves this request code to the notifications
    public static final int NOTIFICATION_REQUEST_CODE = 1234;

    private final MainActivity mainActivity;

    public Permissions(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // From API 33 notifications need a runtime grant: ask for it when it is missing
    public void showNotificationPermissionDialog() {
        // Below TIRAMISU the first test is false, so the permission is never checked or requested
        // there. A permission that is already granted also skips the request, which the tests set
        // up by granting first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST_CODE);
        }
    }
}

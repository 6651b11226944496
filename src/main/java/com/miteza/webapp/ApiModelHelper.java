/*
 * Thin static wrappers for creating a notification channel and registering a receiver with flags,
 * so callers can keep these calls behind their own SDK version checks.
 */
package com.miteza.webapp;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiModelHelper {

    // Calls APIs that exist only on newer API levels
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags, such as RECEIVER_NOT_EXPORTED, are passed unchanged to the activity's
     * registerReceiver.
     */
    public static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}

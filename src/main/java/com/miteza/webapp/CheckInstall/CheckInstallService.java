/*
 * Sends one GET request to the installedApp address on a worker thread and records a 2xx answer in
 * its own private preferences file. The check at the top of onStartCommand then turns every later
 * start into an immediate stop. A non-2xx status or an IOException leaves the flag unset, so the
 * next start sends the request again.
 */
package com.miteza.webapp.CheckInstall;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports the install once to the address in installedApp; after a successful answer later starts
 * send nothing, and a failed report is tried again on the next start. It stops itself.
 */
public class CheckInstallService extends Service {

    private static final String TAG = "CheckInstallService";
    private static final String PREFERENCES = "check_install";
    private static final String REPORTED = "reported";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // This check runs on the calling thread before any thread is made, so an install that is
        // already reported costs no request.
        if (preferences.getBoolean(REPORTED, false)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String installedApp = intent.getStringExtra("installedApp");
        // The request runs off the main thread, where Android refuses network calls; the
        // preferences object from above is captured for the write.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(installedApp).openConnection();
                int status = connection.getResponseCode();
                connection.disconnect();
                // Integer division maps any status from 200 to 299 onto 2: 204 / 100 = 2 sets the
                // flag, while 500 / 100 = 5 and 302 / 100 = 3 do not.
                if (status / 100 == 2) {
                    preferences.edit().putBoolean(REPORTED, true).apply();
                }
            } catch (IOException e) {
                Log.w(TAG, "The install report to " + installedApp + " failed", e);
            }
            // Reached after both outcomes. Passing startId means an older start cannot stop the
            // service while a newer start is still pending.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

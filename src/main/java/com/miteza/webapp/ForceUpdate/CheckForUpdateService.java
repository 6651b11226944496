/*
 * Fetches the version document once per start on its own thread and compares its version_code with
 * the app's integer resource version_code. Only a strictly greater remote value broadcasts the
 * url, and the broadcast reaches receivers in this package only. An equal or lower code, a network
 * error, or a body that is not the expected JSON only logs. In each of these cases the thread ends
 * with stopSelf(startId).
 */
package com.miteza.webapp.ForceUpdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.miteza.webapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads {"version_code": N, "url": "..."} from checkURL off the main thread and, when N is newer
 * than the app's version_code, sends com.example.UPDATE_AVAILABLE with that url to this app only.
 * It stops itself.
 */
public class CheckForUpdateService extends Service {

    private static final String TAG = "CheckForUpdateService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String checkURL = intent.getStringExtra("checkURL");
        new Thread(() -> {
            try {
                JSONObject answer = new JSONObject(read(checkURL));
                // getInt and getString throw JSONException when a key is missing or cannot be
                // converted, so a partial answer goes to the catch. Example: a remote 2 against a
                // local 1 broadcasts; a remote 1 against 1 does not.
                if (answer.getInt("version_code") > getResources().getInteger(R.integer.version_code)) {
                    // setPackage limits delivery to this app's own registered receivers.
                    Intent update = new Intent("com.example.UPDATE_AVAILABLE").setPackage(getPackageName());
                    update.putExtra("url", answer.getString("url"));
                    sendBroadcast(update);
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "No update answer from " + checkURL, e);
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Reads the whole body as UTF-8 text. readLine drops line endings, so each line gets a '\n',
     * which the JSON parser treats as whitespace. A 4xx or 5xx status makes getInputStream throw
     * IOException. The finally disconnects in that case too.
     */
    private static String read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

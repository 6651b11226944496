/*
 * One retry button checks the connection again at each tap through DetectConnection, using the
 * application context.
 */
package com.miteza.webapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shown while there is no connection; retry hands internet_data 1 back to MainActivity once the
 * connection is there, and otherwise stays.
 */
public class NoInternetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        findViewById(R.id.no_internet_btn).setOnClickListener(v -> {
            if (DetectConnection.checkInternetConnection(getApplicationContext())) {
                Intent result = new Intent();
                // The caller reads this key and value. RESULT_OK is set only on this path, so
                // leaving the screen with back keeps the default RESULT_CANCELED.
                result.putExtra("internet_data", 1);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

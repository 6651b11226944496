/*
 * Full-screen splash that shows the logo and ignores Back; it publishes itself in the static
 * splashActivity so MainActivity can finish it after the configured delay.
 */
package com.miteza.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;

public class SplashScreenActivity extends BaseActivity {

    ImageView splash_images;

    public static Activity splashActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so that MainActivity's delayed finish can reach this instance.
        splashActivity = this;
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        splash_images = findViewById(R.id.splash_images);
        splash_images.setImageResource(R.drawable.logo);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is ignored on the splash screen
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }
}

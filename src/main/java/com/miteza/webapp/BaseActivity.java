package com.miteza.webapp;

import androidx.activity.ComponentActivity;

/**
 * The base of the app's activities: ComponentActivity gives the back dispatcher and activity
 * results that they use.
 */
public class BaseActivity extends ComponentActivity {
}

/*
 * Keeps one boolean in the app_preferences file, which reads false until it is set. The setter is
 * package-private, so only the Intro package can mark it, and apply writes in the background.
 */
package com.miteza.webapp.Intro;

import android.content.Context;
import android.content.SharedPreferences;

// Remembers whether the first-run intro was shown
public class AppPreferences {

    private static final String PREFERENCES = "app_preferences";
    private static final String INTRO_SHOWN = "intro_shown";

    public static boolean isFirstTimeActivityShown(Context context) {
        return preferences(context).getBoolean(INTRO_SHOWN, false);
    }

    static void setFirstTimeActivityShown(Context context) {
        preferences(context).edit().putBoolean(INTRO_SHOWN, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

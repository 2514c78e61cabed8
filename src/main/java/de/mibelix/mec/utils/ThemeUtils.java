package de.mibelix.mec.utils;

import android.app.Activity;
import android.content.Intent;

import de.mibelix.mec.R;

/**
 * Picks the normal (0) or black and white (1) theme for the activities.
 */
public class ThemeUtils {

    private static int cTheme;

    public static void setcTheme(int theme) {
        cTheme = theme;
    }

    /**
     * Restarts the activity, so that it comes up again in the new theme.
     */
    public static void changeToAppTheme(Activity activity, int theme) {
        cTheme = theme;
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        activity.setTheme(cTheme == 1 ? R.style.AppTheme_BW : R.style.AppTheme);
    }

    public static void onLoginActivityCreateSetTheme(Activity activity) {
        activity.setTheme(cTheme == 1 ? R.style.LoginTheme_BW : R.style.LoginTheme);
    }
}

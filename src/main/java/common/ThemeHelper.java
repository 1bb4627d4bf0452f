package common;

import android.app.Activity;

public class ThemeHelper {
    /**
     * Sets the style of the app's resources that has this name as the activity's theme. Call it
     * before super.onCreate.
     */
    public static void applyTheme(Activity activity, String name) {
        activity.setTheme(activity.getResources().getIdentifier(name, "style", activity.getPackageName()));
    }
}

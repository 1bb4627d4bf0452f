package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens the save-as screen of the maker's file browser, a separate app. It answers request 9411
 * with the action com.bravimex.apps.filebrowser.SAVE_AS_RESULT and the chosen target Uri as data.
 */
public class FileBrowserHelper {
    private static final String PACKAGE = "com.bravimex.apps.filebrowser";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks where to save fileName; the browser takes the caller's theme and file provider authority. */
    public static void requestSave(Activity activity, String fileName, String theme, String mimeType, String directory, String authority) {
        startSaveAs(activity, new Intent().putExtra("fileName", fileName).putExtra("theme", theme)
                .putExtra("mimeType", mimeType).putExtra("directory", directory).putExtra("authority", authority));
    }

    /** Opens the save-as screen at directory, titled for the calling app. */
    public static void showSaveAs(Activity activity, String directory, String appName, String title, String fileName) {
        startSaveAs(activity, new Intent().putExtra("directory", directory).putExtra("appName", appName)
                .putExtra("title", title).putExtra("fileName", fileName));
    }

    private static void startSaveAs(Activity activity, Intent intent) {
        intent.setAction(PACKAGE + ".SAVE_AS").setPackage(PACKAGE);
        activity.startActivityForResult(intent, 9411);
    }
}

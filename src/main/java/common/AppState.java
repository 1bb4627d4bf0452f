package common;

import android.os.Environment;

/**
 * State shared across the application's screens.
 */
public class AppState {
    /**
     * The folder that a saved file goes to unless the user picks another: the public Downloads folder.
     */
    public String getSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }
}

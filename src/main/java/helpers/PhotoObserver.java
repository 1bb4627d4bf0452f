package helpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import network.NetworkUtils;
import network.ServerInfo;
import network.SmbClient;

/**
 * Sends the photos added to MediaStore since the last check to the folder set in
 * "nb-photo-backup-dir" on the server whose _id (an int) is "nb-photo-backup-sid". The newest
 * DATE_ADDED sent (a long, in seconds) is kept in "nb-photo-backup-last". Checks run one after
 * another on AsyncTask's serial executor, off the main thread.
 */
public class PhotoObserver extends ContentObserver {
    private final Context context;

    public PhotoObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        checkForNewPhotos();
    }

    public void checkForNewPhotos() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                sendNewPhotos();
            }
        });
    }

    private void sendNewPhotos() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is no server, as no row of the networks table has that _id.
        ServerInfo server = NetworkUtils.getServer(context, prefs.getInt("nb-photo-backup-sid", 0));
        if (server == null)
            return;
        String folder = prefs.getString("nb-photo-backup-dir", "");
        SmbClient client = new SmbClient(prefs.getBoolean("smb1-mode", false), prefs.getBoolean("nb-smb3-features", false), prefs);
        client.setServer(server);

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED},
                MediaStore.Images.Media.DATE_ADDED + " > ?", new String[]{String.valueOf(prefs.getLong("nb-photo-backup-last", 0))},
                MediaStore.Images.Media.DATE_ADDED);
        if (c == null)
            return;
        try {
            while (c.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
                     OutputStream out = client.getFile(folder + c.getString(1)).getOutputStream()) {
                    NetworkUtils.copy(in, out);
                }
                prefs.edit().putLong("nb-photo-backup-last", c.getLong(2)).commit();
            }
        } catch (IOException e) {
            Log.e("PhotoObserver", "Photo backup failed", e);
        } finally {
            c.close();
        }
    }
}

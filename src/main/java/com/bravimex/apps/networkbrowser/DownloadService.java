/*
 * Copies one remote SMB file per queued intent into a local content URI and shows the outcome in a
 * notification. onHandleIntent reads the SMB flags from the default preferences and builds a fresh
 * client. It then reads the destination URI, source path, name, download id and storage id from
 * the extras, and points the client at the stored server. Next it prepares an ACTION_VIEW intent
 * for the saved file and a notification, and runs the copy through downloadFile, which turns any
 * error into false. The fields carry these per-intent values from onHandleIntent into the runnable
 * that does the copy.
 */
package com.bravimex.apps.networkbrowser;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;

import network.NetworkUtils;
import network.ServerInfo;
import network.SmbClient;

/**
 * Handles one download per intent: points an SMB client at the stored server, copies the
 * remote file into the content URI given as EXTRA_STREAM, and reports progress and result in a
 * notification whose id is the download id.
 */
public class DownloadService extends IntentService {
    /**
     * Per-intent state: set in onHandleIntent before the runnable reads it, and replaced by the
     * next intent.
     */
    private SmbClient   smbClient;
    private Uri         fileUri;
    private String      fileName, sourceUrl;
    private ServerInfo  connection;
    private int         storageId, downloadId;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public DownloadService() {
        super("NetworkBrowserDownloadService");
    }

    private boolean downloadFile(String sourceUrl, Uri destinationUri) {
        try {
            // Both streams are closed when the block ends, even after an error; any exception from
            // opening, copying or closing is caught below, so the caller only ever sees true or
            // false.
            try (InputStream in = smbClient.openFile(sourceUrl); OutputStream out = getContentResolver().openOutputStream(destinationUri)) {
                NetworkUtils.copy(in, out);
            }
        } catch (Exception e) {
            Log.d("Network Browser", "Error downloading file from " + sourceUrl + " to " + destinationUri.getPath());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean smb1    = prefs.getBoolean("smb1-mode"        , false);
        boolean smb3    = prefs.getBoolean("nb-smb3-features" , false);
        // A new client is made for every intent, so a change to these two settings takes effect
        // from the next download.
        smbClient = new SmbClient(smb1, smb3, prefs);

        Bundle bundle = intent.getExtras();
        fileUri     =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without a destination there is nothing to write to, so no server lookup and no
        // notification happen.
        if(fileUri == null) {
            return;
        }

        sourceUrl = bundle.getString("source");
        fileName  = bundle.getString("name");
        // getInt yields 0 when a key is absent, so a missing id gives notification id 0 and
        // storage id 0. The bundle is non-null here, since the stream extra read above came from
        // it.
        downloadId = bundle.getInt("did");
        storageId = bundle.getInt("sid");

        connection = NetworkUtils.getServer(this, storageId);
        try {
            // A failure here is only logged; the download below is still attempted with this
            // client.
            smbClient.setServer(connection);
        }
        catch(Exception e) {
            if(e.getMessage() != null)
                Log.e("Network Browser", e.getMessage());
        }

        // The text after the last dot picks the MIME type, e.g. a path ending in report.pdf gives
        // pdf. With no dot, lastIndexOf returns -1 and substring(0) yields the whole path.
        String fileExtension = fileUri.getPath().substring(fileUri.getPath().lastIndexOf(".") + 1);
        Intent openOutIntent = new Intent();
        openOutIntent.setAction(Intent.ACTION_VIEW);
        String mimeType = NetworkUtils.getMimeType(fileExtension);
        openOutIntent.setDataAndType(fileUri, mimeType);
        // Tapping the finished notification opens the saved file in a viewer for that MIME type;
        // this intent is attached only when the download succeeds.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openOutIntent, 0);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "network-browser-file-downloads");
        notificationBuilder.setContentTitle(fileName)
                .setContentText(getString(R.string.app_name) + " is downloading from the network...")
                .setTicker("Downloading " + fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download);

        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Indeterminate bar, since the copy reports no byte counts to show.
                notificationBuilder.setProgress(0,0,true);
                notificationManager.notify(downloadId, notificationBuilder.build());

                if (downloadFile(sourceUrl, fileUri)) {
                    //Display notification.
                    notificationBuilder.setContentText("Download complete!")
                                       .setProgress(0, 0, false);
                    notificationBuilder.setTicker(fileName + " download complete!");
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    notificationBuilder.setColor(Color.parseColor("#3F51B5"));
                    notificationBuilder.setContentIntent(pendingIntent);
                } else {
                    notificationBuilder.setContentText("Download failed!")
                                       .setProgress(0,0,false);
                    notificationBuilder.setTicker(fileName + " download failed!");
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
                    notificationBuilder.setColor(Color.parseColor("#ff0000"));
                }

                // Same id as the progress notification, so the result replaces it instead of
                // adding a second one.
                notificationManager.notify(downloadId, notificationBuilder.build());
            }
        });

        // Run here, on the IntentService's worker thread: the next intent waits until this download
        // is done, so it cannot overwrite the fields that this one still reads.
        downloadThread.run();
    }
}

/*
 * Runs scheduled folder backups over SMB. On creation and then every ten minutes,
 * loadBackupConfigs reads each .nbb file in the directory named by the nb-configs-backups-dir
 * preference and hands its text to scheduleBackup. That method parses four lines (time as
 * hour:minute, storage id, destination path, source URI) and, when the time is within a few
 * minutes of now, starts a BackupTask. The task connects an SmbClient to the stored server and
 * runs a FolderBackup of that one source folder. Timer ticks are posted through the handler, so
 * the checks and task launches happen on the thread that created the service.
 */
package com.bravimex.apps.networkbrowser;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import documents.DocumentItem;
import network.NetworkUtils;
import network.ServerInfo;
import network.SmbClient;

public class FolderBackupService  extends Service {
    private int startMode = Service.START_STICKY;
    private Timer backupTimer = null;
    /**
     * Built with the creating thread's looper; timer ticks hop back onto that thread through it.
     */
    private Handler handler = new Handler();

    private class BackupTask extends AsyncTask<Uri, Void, String> {
        private boolean smb1Mode;
        private boolean smb3Features;
        private int storageId;
        private DocumentItem folder;
        private String destinationPath;
        private SharedPreferences preferences;

        public BackupTask(boolean smb1, int sid, DocumentItem src_folder, String dst_path, boolean smb3, SharedPreferences prefs) {
            smb1Mode    = smb1;
            storageId   = sid;
            folder      = src_folder;
            destinationPath = dst_path;
            smb3Features = smb3;
            preferences = prefs;
        }

        @Override
        protected String doInBackground(Uri... resolvedShareUris) {
            SmbClient smbSession = new SmbClient(smb1Mode, smb3Features, preferences);
            ServerInfo connection = NetworkUtils.getServer(FolderBackupService.this, storageId);

            try {
                smbSession.setServer(connection);
            } catch (Exception e) {
                if(e.getMessage() != null)
                    Log.e("FolderBackupService", e.getMessage());
                e.printStackTrace();
                // Without a server connection there is nothing to back up, so the task ends here.
                return null;
            }

            ArrayList<DocumentItem> sourceFolders = new ArrayList<DocumentItem>();
            sourceFolders.add(folder);
            // FolderBackup takes a list, but each config names a single folder.
            FolderBackup backup = new FolderBackup(FolderBackupService.this, sourceFolders, destinationPath, smbSession);
            backup.setProgressListener(new FolderBackup.ProgressListener() {
                @Override
                public void onProgress(int current, int total, String folderName) {
                    // Progress is only written to the log; no notification or screen is updated.
                    Log.e("FolderBackupService", "Backing up " + current + " of " + total + ": " + folderName);
                }
                @Override
                public void onComplete() {
                    Log.e("FolderBackupService", "Backup complete!");
                }
            });
            backup.start();

            return null;
        }
    }

    private void scheduleBackup(String config, SharedPreferences prefs) {
        int backupHour = 0, backupMinute = 0;
        if(config == null || config.trim().length() <= 0)
            return;

        // String.split drops trailing empty parts, so a file ending in a newline still gives four
        // lines; any other count skips the config without a log entry.
        String[] spl = config.split("\n");
        if(spl.length == 4) {
            String[] time = spl[0].split(":");
            if(time.length == 2) {
                backupHour = Integer.parseInt(time[0]);
                backupMinute = Integer.parseInt(time[1]);

                // A non-numeric hour, minute or storage id throws here; loadBackupConfigs catches
                // it and moves on to the next file.
                int storageId = Integer.parseInt(spl[1]);
                String dstPath = spl[2];

                Uri sourceUri = Uri.parse(spl[3]);
                DocumentItem srcDocFile = DocumentItem.fromUri(this, sourceUri);

                Calendar cal = Calendar.getInstance();
                // HOUR runs 0 to 11, so PM adds 12: 3 PM gives 15, noon gives 12, midnight gives
                // 0.
                int currentHour = cal.get(Calendar.HOUR);

                if(cal.get(Calendar.AM_PM) == Calendar.PM) {
                    currentHour += 12;
                }

                int currentMinute = cal.get(Calendar.MINUTE);
                // Minutes from now to the backup time, the short way round midnight: -720 to 719.
                int minutesAway = ((backupHour - currentHour) * 60 + backupMinute - currentMinute + 2160) % 1440 - 720;

                Log.d("FolderBackupService", "Backup Time: " + backupHour + ":" + backupMinute);
                Log.d("FolderBackupService", "Current Time: " + currentHour + ":" + currentMinute);

                // Crossing midnight works the same way: a backup at 00:02 checked at 23:59 gives
                // (0-23)*60 + 2 - 59 + 2160 = 723, then 723 % 1440 - 720 = 3, which is inside the
                // window.
                if(minutesAway > -5) {
                    // Ten minutes match, one for each ten-minute tick, across an hour or midnight
                    // too. For example, at 14:30 backup times 14:26 through 14:35 match.
                    if(minutesAway <= 5) {
                        Log.d("FolderBackupService", "YES backup time.");

                        // Flags are read when the backup starts, so the latest settings apply to
                        // it.
                        boolean smb1 = prefs.getBoolean("smb1-mode", false);
                        boolean smb3 = prefs.getBoolean("nb-smb3-features", false);
                        new BackupTask(smb1, storageId, srcDocFile, dstPath, smb3, prefs).execute();
                    }
                    else {
                        Log.d("FolderBackupService", "Not backup time.");
                    }
                }
                else {
                    Log.d("FolderBackupService", "Not backup time.");
                }
            }
        }
    }

    private void loadBackupConfigs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String backupFolderPath = prefs.getString("nb-configs-backups-dir", "");

        File directory = new File(backupFolderPath);
        if(directory.exists()) {
            // listFiles returns null when the path is not a readable directory, which skips the
            // scan.
            File[] fList = directory.listFiles();
            if(fList != null) {
                for (File file : fList) {
                    if (file != null && file.getName().endsWith(".nbb")) {
                        //Load the backup config file and check whether it is due.
                        try {
                            // The whole config file is read into one buffer sized from its length.
                            byte[] buffer = new byte[(int) file.length()];
                            FileInputStream inputStream = new FileInputStream(file);
                            try {
                                inputStream.read(buffer);
                            } finally {
                                inputStream.close();
                            }

                            String strConfig = new String(buffer);
                            // Each file is checked on its own; an error in one is printed and the
                            // loop goes on to the rest.
                            scheduleBackup(strConfig, prefs);
                            Log.d("FolderBackupService", strConfig);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Checks once right away. The timer's first tick comes one period later, so a backup due
        // now is not started twice.
        loadBackupConfigs();

        if(backupTimer != null){
            backupTimer.cancel();
        }
        else{
            backupTimer = new Timer();
        }

        //schedule the timer, to wake up every 10 minutes...
        backupTimer.scheduleAtFixedRate(new BackupScheduleTask(), 10*60*1000, 10*60*1000);
    }

    @Override
    public void onDestroy() {
        // Stops further ticks only; a BackupTask already running is not cancelled by this.
        backupTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, and the new
        // instance's onCreate sets up the timer again.
        return startMode;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    class BackupScheduleTask extends TimerTask {
        /**
         * Runs on the Timer's own thread; the work is posted through the handler because
         * AsyncTask.execute is meant to be called from the main thread.
         */
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    //Check to see if any backup jobs scheduled for now.
                    loadBackupConfigs();
                }
            });
        }
    }
}

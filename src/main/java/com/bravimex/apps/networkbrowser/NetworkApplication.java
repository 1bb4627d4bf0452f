/*
 * Sets up process-wide objects once when the app starts and exposes them through getters: shared
 * AppState, error reporting, an AppInfo describing this build, a Tracker, the default image loader
 * and, on API 26 and later, the notification channel that DownloadService posts to. AppInfo is
 * built before the Tracker because the Tracker takes its version name from it.
 */
package com.bravimex.apps.networkbrowser;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import common.AppState;
import support.AppInfo;
import support.Tracker;

import errors.ErrorConfig;
import errors.ErrorManager;

public class NetworkApplication extends Application {
    private Tracker tracker;
    private AppInfo appInfo;
    private String versionName;
    private AppState appState;

    public Tracker getTracker() {
        return tracker;
    }

    public AppInfo getAppInfo() { return appInfo; }

    public AppState getAppState() { return appState; }

    /**
     * Returns only what setVersionName stored; onCreate does not set this field, so it is null
     * until some caller does.
     */
    public String getVersionName() { return versionName; }
    public void setVersionName(String value) { versionName = value; }

    @Override
    public void onCreate() {
        super.onCreate();
        appState = new AppState();

        Log.d("NETWORK BROWSER", "AM HERE 1");
        // Kept as 0 when the package lookup fails, so AppInfo and the Tracker still get a version
        // string.
        String appVersion = "0";
        try
        {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Log.d("NETWORK BROWSER", "AM HERE 2");

        //Initialize ape error reporting.
        ErrorConfig apeErrorConfig = new ErrorConfig
            .Builder(getApplicationContext())
            .build();
        ErrorManager.getInstance().init(apeErrorConfig);

        Log.d("NETWORK BROWSER", "AM HERE 2B");
        appInfo = new AppInfo(this,                         //Context.
                                getString(R.string.app_name),                 //Application Name.
                                getString(R.string.ape_market_id),
                                appVersion,                                     //Current version name.
                                getPackageName(),                               //Android application package name.
                                getString(R.string.current_platform),
                                getString(R.string.app_name),
                                getString(R.string.ape_account_id),
                                "com.bravimex.apps.networkbrowser.fileProvider"
        );

        Log.d("NETWORK BROWSER", "AM HERE 2C");
        //Initialize tracker.
        tracker = new Tracker(this,
                                                "UA-XXXXXXXX-X",
                                                getString(R.string.app_name),                               //App Name.
                                                appInfo.getVersionName(),                                //App Version.
                                                getString(R.string.current_platform));    //Platform.


        //Initialize the image loader that shows pictures.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Log.d("NETWORK BROWSER", "AM HERE 3");
        //Create notification channel.
        // Notification channels exist only from API 26 (O). On older releases the channel id
        // passed to NotificationCompat.Builder is ignored.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel;
            // This id must match the one DownloadService passes to NotificationCompat.Builder, or
            // its notifications have no channel to appear in on API 26 and later.
            channel = new NotificationChannel("network-browser-file-downloads",  //Id of channel.
                                              channelName,                                      //User visible name of the channel.
                                              NotificationManager.IMPORTANCE_DEFAULT);          //level for notifications in this channel.

            //Configure the notification channel.
            channel.setDescription("Network Browser File Downloads");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Calling this on every start is harmless: creating a channel that already exists does
            // not reset it, it only updates its name and description.
            notificationManager.createNotificationChannel(channel);
        }

        Log.d("NETWORK BROWSER", "AM HERE 4");
    }

    @Override
    public void onLowMemory() {
        // Only a hint to the runtime; the collector may run later or not at all.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }
}

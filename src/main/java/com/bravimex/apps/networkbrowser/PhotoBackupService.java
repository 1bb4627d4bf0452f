/*
 * Keeps a PhotoObserver registered on the external MediaStore images URI while the service runs.
 * It also calls checkForNewPhotos at creation and on a fifteen-minute timer whose ticks are posted
 * to the creating thread through the handler. onStartCommand registers the observer, and onDestroy
 * stops the timer and unregisters it.
 */
package com.bravimex.apps.networkbrowser;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.Timer;
import java.util.TimerTask;

import helpers.PhotoObserver;

public class PhotoBackupService extends Service {
    private int startMode = Service.START_STICKY;
    private Timer timer = null;
    private Handler handler = new Handler();
    private PhotoObserver mediaObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mediaObserver = new PhotoObserver(null, this);
        mediaObserver.checkForNewPhotos();

        if(timer != null){
            timer.cancel();
        }
        else{
            timer = new Timer();
        }

        //schedule the timer, to wake up every 15 minutes...
        timer.scheduleAtFixedRate(new PhotoScanTask(), 0, 15*60*1000);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        this.getContentResolver().unregisterContentObserver(mediaObserver);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Taken off first, so that each start leaves it registered once.
        this.getContentResolver().unregisterContentObserver(mediaObserver);
        // With notifyForDescendants false, changes reported on URIs below this one are not
        // delivered to the observer.
        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        return startMode;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        return false;
    }

    class PhotoScanTask extends TimerTask {

        @Override
        public void run() {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if(mediaObserver != null)
                        mediaObserver.checkForNewPhotos();
                }
            });
        }
    }
}

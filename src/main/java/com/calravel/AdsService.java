package com.calravel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs when the paid month without ads is over: ads come back, then the service stops.
 */
public class AdsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DataBase(this).update("ads", 0);
        stopSelf();
        return START_NOT_STICKY;
    }
}

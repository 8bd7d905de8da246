/*
 * Loops one background track while the service is started and frees the player when the service is
 * destroyed.
 */
package com.calravel;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Background music of the menus. It loops one track while started and releases it when destroyed.
 */
public class Sound_service extends Service {
    MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the existing player, so repeated starts resume one track
        // instead of stacking players.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.background);
            mediaPlayer.setLooping(true);
        }
        mediaPlayer.start();
        // START_STICKY asks Android to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}

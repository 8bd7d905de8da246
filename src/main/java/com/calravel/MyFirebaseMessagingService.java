/*
 * Logs each refreshed Firebase messaging registration token under the "notification" tag, then
 * passes it to the base class.
 */
package com.calravel;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    static final String TAG="notification";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        super.onNewToken(token);
    }
}

package com.google.firebase.messaging;

/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), which no
 * registry serves: the service that push messages are handed to. Nothing here receives pushes;
 * delivering one (onMessageReceived) is the host's part.
 */

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called with each push message delivered. Subclasses override it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

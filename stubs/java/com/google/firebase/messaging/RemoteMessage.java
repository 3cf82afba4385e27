package com.google.firebase.messaging;

/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), which no registry serves:
 * a push message and its data. Delivering one is the host's part: it builds the message from the
 * data map and hands it to the app's FirebaseMessagingService.
 */

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

package com.google.firebase.iid;

/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid), which no registry serves. It gives
 * the push token the app sends to its server: one made at first use and kept for the process.
 */

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid). The real token comes only from Google's
 * servers for the maker's Firebase project, which can't be had here; this one makes an id once, at random.
 */
package com.google.firebase.iid;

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

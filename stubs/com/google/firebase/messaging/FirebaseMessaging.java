// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push server can't be reached
// here, so the token is made on this device, one for the process.
package com.google.firebase.messaging;

import java.util.UUID;

import tasks.TokenResult;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public TokenResult getToken() {
        return new TokenResult(token);
    }
}

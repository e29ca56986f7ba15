/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken() completes with a token
 * made once on this install (a random UUID), since no push service can be reached here.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging mInstance;
    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (mInstance == null) {
            mInstance = new FirebaseMessaging();
        }
        return mInstance;
    }

    public Task<String> getToken() {
        // This task is finished at once, whereas Firebase's finishes later.
        return Task.forResult(mToken);
    }
}

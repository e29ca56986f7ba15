/*
 * Stand-in for Play services' GoogleCloudMessaging (the retired GCM client): the message types and
 * getMessageType, which reads the type a GCM intent carries ("message" when it names none).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging mInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleCloudMessaging();
        }
        return mInstance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}

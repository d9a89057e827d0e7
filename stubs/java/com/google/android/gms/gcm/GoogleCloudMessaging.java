// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which is
// not served outside Google's own repository and needs the Play services app. register() hands
// out a registration id of this app instance for the sender; messages are delivered by handing
// the push receiver an intent with a "payload" extra (and "message_type", default "gcm").
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String INSTANCE_ID = UUID.randomUUID().toString();
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The id is built locally, where the real register blocks on a network call.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + INSTANCE_ID;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}

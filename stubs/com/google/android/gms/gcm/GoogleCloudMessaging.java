/* Stand-in for Google Cloud Messaging's client (the real library and service are not served here):
 * register() makes a new registration id for this app and the given senders. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}

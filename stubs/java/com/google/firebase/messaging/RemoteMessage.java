// Stand-in for Firebase's RemoteMessage: built from a Bundle of the message's extras. String extras
// are the data; "gcm.notification.title"/"gcm.notification.body" form the notification payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String N_TITLE = "gcm.notification.title";
    private static final String N_BODY = "gcm.notification.body";
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // String extras under "from", "message_type" and "collapse_key" stay in the data here,
            // while Firebase leaves them out of getData as well.
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google."))
                data.put(key, (String) value);
        }
        if (bundle.containsKey(N_TITLE) || bundle.containsKey(N_BODY))
            notification = new Notification(bundle.getString(N_TITLE), bundle.getString(N_BODY));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

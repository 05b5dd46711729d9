package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for a Firebase Cloud Messaging message (see FirebaseMessagingService): the payload as
 * delivered, with the notification part under "gcm.notification.title" and "gcm.notification.body".
 */
public class RemoteMessage {
    private final Bundle payload;

    public RemoteMessage(Bundle payload) {
        this.payload = payload == null ? new Bundle() : payload;
    }

    /** Null for a data-only message, one without a notification title or body. */
    public Notification getNotification() {
        String title = payload.getString("gcm.notification.title");
        String body = payload.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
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

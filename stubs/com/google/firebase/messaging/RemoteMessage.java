// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's notification, with its body
// and link.
package com.google.firebase.messaging;

import android.net.Uri;

public class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String body, Uri link) {
        notification = new Notification(body, link);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;
        private final Uri link;

        Notification(String body, Uri link) {
            this.body = body;
            this.link = link;
        }

        public String getBody() {
            return body;
        }

        public Uri getLink() {
            return link;
        }
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage, in the short forms the app calls:
// d() is the message's notification, with a() its body and b() its link.
package com.google.firebase.messaging;

import android.net.Uri;

public class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String body, Uri link) {
        notification = new Notification(body, link);
    }

    public Notification d() {
        return notification;
    }

    public static class Notification {
        private final String body;
        private final Uri link;

        Notification(String body, Uri link) {
            this.body = body;
            this.link = link;
        }

        public String a() {
            return body;
        }

        public Uri b() {
            return link;
        }
    }
}

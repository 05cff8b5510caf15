package com.ralbeto.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.ralbeto.win.notification.MyFirebaseMessagingService;
import com.ralbeto.win.presentation.MainActivity;
import com.ralbeto.win.service.CheckUpdateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndPushTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateIsDownloadedAndMainOffersToInstallIt() throws Exception {
        server.answer("/get-version", 200, "{\"version\":\"1.1\",\"name\":\"new.apk\",\"url\":\"" + HOST
                + "/files/new.apk\",\"what_new\":\"Fixes\"}");
        server.answer("/files/new.apk", 200, "apk");
        launch();
        Prefs prefs = prefs();
        prefs.putString("uid", "u1");
        Intent next = launch();
        Robolectric.buildService(CheckUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> prefs.getString("what_new").equals("Fixes"));
        assertEquals("1", prefs.getString("update"));
        assertEquals("1.1", prefs.getString("new_version"));
        assertEquals("new.apk", prefs.getString("file_name"));
        assertEquals("apk", Files.readString(new File(app.getExternalFilesDir(null), "new.apk").toPath()));

        MainActivity main = main(next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("Update the app?") && message.endsWith("Fixes"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.ralbeto.win.fileprovider/updates/new.apk", install.getDataString());
    }

    @Test
    public void updateNamedOutsideTheFilesDirOrCutOffIsRefused() throws Exception {
        server.answer("/get-version", 200, "{\"version\":\"1.1\",\"name\":\"../outside.apk\",\"url\":\"" + HOST
                + "/files/outside.apk\"}");
        server.answer("/files/outside.apk", 200, "apk");
        prefs().putString("api_current_host", HOST);
        prefs().putString("update", "0");
        File dir = app.getExternalFilesDir(null);
        Robolectric.buildService(CheckUpdateService.class).create().get().checkForUpdate(dir);
        assertNotNull(received("GET /get-version"));
        assertFalse(server.received().stream().anyMatch(r -> r.contains("/files/")));
        assertFalse(new File(dir.getParentFile(), "outside.apk").exists());
        assertEquals("0", prefs().getString("update"));

        try (ServerSocket files = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.answer("/get-version", 200, "{\"version\":\"1.1\",\"name\":\"cut.apk\",\"url\":\"http://127.0.0.1:"
                    + files.getLocalPort() + "/cut.apk\"}");
            new Thread(() -> {
                try (Socket socket = files.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\napk\r\n".getBytes());
                } catch (IOException e) { }
            }).start();
            Robolectric.buildService(CheckUpdateService.class).create().get().checkForUpdate(dir);
        }
        assertFalse(new File(dir, "cut.apk").exists());
        assertEquals("0", prefs().getString("update"));
    }

    @Test
    public void pushBecomesANotificationThatOpensMainOnItsLink() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage("Hello", Uri.parse(HOST + "/promo?_open=app"));
        service.onMessageReceived(message);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message);
        assertNotNull(notifications.getNotificationChannel("4rabet_notification_channel"));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Hello", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(HOST + "/promo", webView(main(tap)).getLastLoadedUrl());
    }
}

package com.ralbeto.win;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;

import com.ralbeto.win.presentation.MainActivity;
import com.ralbeto.win.service.CheckUpdateService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not a test): starts the stub server, launches the app from its
 * launcher as Android would, lets it run on to MainActivity and prints what happened. The app's
 * prefs are kept in target/app-data between runs; delete that folder for a first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppRun {
    private static final File APP_DATA = new File("target/app-data/prefs.xml");

    @Test
    public void start() throws Exception {
        server.answer("/get-config", 200, "{\"default_link\":\"" + HOST + "/home\"}");
        server.answer("/get-click", 200, "{\"status\":\"ok\",\"response\":{\"click_id\":\"" + UUID.randomUUID() + "\"}}");
        server.answer("/client-register", 200, "{\"status\":\"ok\"}");
        server.answer("/client-starter", 200, "{\"status\":\"ok\"}");
        server.answer("/get-version", 200, "{\"version\":\"1.1\",\"name\":\"update.apk\",\"url\":\"" + HOST
                + "/files/update.apk\",\"what_new\":\"Faster start\"}");
        server.answer("/files/update.apk", 200, "update file of version 1.1");
        server.answer("/track", 200, "<html><body>Tracking page</body></html>");
        server.answer("/home", 200, "<html><body>Home page</body></html>");
        Application app = RuntimeEnvironment.getApplication();
        File prefsFile = new File(app.getDataDir(), "shared_prefs/prefs.xml");
        if (APP_DATA.exists()) {
            Files.createDirectories(prefsFile.getParentFile().toPath());
            Files.copy(APP_DATA.toPath(), prefsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Intent next = launch();
        System.out.println("SplashActivity finished and opened " + next.getComponent().getShortClassName());
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("SplashActivity started " + service.getComponent().getShortClassName());
            Robolectric.buildService(CheckUpdateService.class, service).create().startCommand(0, 1);
            received("/get-version");
        }
        MainActivity main = main(next);
        received("/client-");
        System.out.println("On screen: " + main.getClass().getSimpleName() + ", its WebView loaded "
                + webView(main).getLastLoadedUrl());
        System.out.println("The stub server received:");
        server.received().forEach(request -> System.out.println("  " + request));

        QueuedWork.waitToFinish();
        Files.createDirectories(APP_DATA.getParentFile().toPath());
        Files.copy(prefsFile.toPath(), APP_DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}

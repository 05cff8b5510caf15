package com.ralbeto.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralbeto.win.app.ReferralApp;
import com.ralbeto.win.presentation.MainActivity;
import com.ralbeto.win.presentation.SplashActivity;
import com.ralbeto.win.service.CheckUpdateService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import startup.Initializer;
import util.EnvLoader;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppRun {

    /** Prefs as a later launch finds them, with every API host down. */
    private static Prefs laterLaunchWithHostsDown(String proxy) {
        Prefs prefs = prefs();
        prefs.putString("uid", "u1");
        prefs.putString("app_id", "1");
        prefs.putString("app_token", "t");
        prefs.putString("api_host1", "http://127.0.0.1:1");
        prefs.putString("api_current_host", "http://127.0.0.1:1");
        prefs.putString("update", "0");
        prefs.putString("proxy", proxy);
        return prefs;
    }

    private static void assertOpensMain(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appInstallsTheSdkAndTheLauncherIsSplash() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ReferralApp);
        assertFalse(Initializer.install(new Initializer.Default()));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void firstLaunchCopiesTheSettingsIntoThePrefs() throws Exception {
        launch();
        Map<String, String> env = EnvLoader.load(RuntimeEnvironment.getApplication());
        assertEquals(HOST, env.get("API_HOST1"));
        String[][] copies = {{"tracking_url", "LINK"}, {"default_link", "DEFAULT_LINK"}, {"app_id", "APP_ID"},
                {"app_token", "APP_TOKEN"}, {"api_host1", "API_HOST1"}, {"api_current_host", "API_HOST1"},
                {"subdomain", "SUBDOMAIN"}, {"sub_app_id", "SUBDOMAIN_APP_ID"}};
        for (String[] copy : copies) {
            assertEquals(copy[0], env.get(copy[1]), prefs().getString(copy[0]));
        }
    }

    @Test
    public void configIsFetchedAndSavedThenMainOpens() throws Exception {
        server.answer("/get-config", 200, "{\"default_link\":\"http://localhost:8765/home\","
                + "\"api_host2\":\"http://127.0.0.1:8765/2\",\"proxy\":\"127.0.0.1:8765\",\"proxy_user\":\"pu\"}");
        assertOpensMain(launch());
        assertNotNull(received("GET /get-config?app_id=1&token=local-token"));
        Prefs prefs = prefs();
        assertEquals("http://localhost:8765/home", prefs.getString("default_link"));
        assertEquals("1", prefs.getString("new_url"));
        assertEquals("127.0.0.1", prefs.getString("old_host"));
        assertEquals("http://127.0.0.1:8765/2", prefs.getString("api_host2"));
        assertEquals("127.0.0.1:8765", prefs.getString("proxy"));
        assertEquals("pu", prefs.getString("proxy_user"));
    }

    @Test
    public void everyHostDownRetriesThroughTheStoredProxy() throws Exception {
        laterLaunchWithHostsDown("127.0.0.1:8765");
        server.answer("/get-config", 200, "{\"proxy_user\":\"via-proxy\"}");
        assertOpensMain(launch());
        assertNotNull(received("GET http://127.0.0.1:1/get-config?app_id=1&token=t"));
        assertEquals("via-proxy", prefs().getString("proxy_user"));
    }

    @Test
    public void configErrorsSaveNothingAndMainStillOpens() throws Exception {
        server.answer("/get-config", 200, "");
        assertOpensMain(launch());
        assertEquals("", prefs().getString("new_url"));
        assertEquals(HOST + "/home", prefs().getString("default_link"));

        laterLaunchWithHostsDown("");
        server.answer("/get-config", 200, "{\"proxy_user\":\"via-proxy\"}");
        assertOpensMain(launch());
        assertEquals("", prefs().getString("proxy_user"));
    }

    @Test
    public void laterLaunchTakesHostsFromPrefsClearsUpdatesAndStartsTheUpdateService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch();
        Prefs prefs = prefs();
        prefs.putString("uid", "u1");
        prefs.putString("api_host2", HOST + "/second");
        File broken = new File(app.getExternalFilesDir(null), "broken.apk");
        assertTrue(broken.createNewFile());
        prefs.putString("update", "1");
        prefs.putString("new_version", "2.0");
        prefs.putString("file_name", "broken.apk");
        assertOpensMain(launch());
        assertNotNull(received("GET /second/get-config"));
        assertEquals("0", prefs.getString("update"));
        assertFalse(broken.exists());
        assertEquals(CheckUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        File installed = new File(app.getExternalFilesDir(null), "installed.apk");
        Files.write(installed.toPath(), new byte[] {1});
        prefs.putString("update", "1");
        prefs.putString("new_version", "1.0");
        prefs.putString("file_name", "installed.apk");
        launch();
        assertEquals("", prefs.getString("file_name"));
        assertFalse(installed.exists());
    }
}

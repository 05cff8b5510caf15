package com.ralbeto.win;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.ralbeto.win.presentation.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;
import util.Prefs;

/**
 * Runs the app under Robolectric as Android would, against the stub server that the shipped
 * settings (res/raw/env) point at. The tests and the Launcher extend it.
 */
public abstract class AppRun {
    public static final String HOST = "http://127.0.0.1:8765";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(8765);
        // FileProvider keeps the roots that it found first, and each test has its own directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected static Prefs prefs() {
        return Prefs.get(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the launcher activity as Android would; the intent of the activity it opens. */
    @SuppressWarnings("unchecked")
    protected static Intent launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralbeto.win");
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(type, launcher).setup().get();
        idleUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** MainActivity, started by intent, once its web view has loaded a link. */
    protected static MainActivity main(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> webView(main).getLastLoadedUrl() != null);
        return main;
    }

    protected static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Waits until the server has received a request that contains part; that request. */
    protected String received(String part) throws InterruptedException {
        idleUntil(() -> server.received().stream().anyMatch(r -> r.contains(part)));
        return server.received().stream().filter(r -> r.contains(part)).findFirst().orElse(null);
    }
}

package com.ralbeto.win.app;

import android.app.Application;

import startup.Initializer;

/**
 * Application entry point; installs the startup SDK once per process before any activity or
 * service runs.
 */
public class ReferralApp extends Application {

    public ReferralApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate() so the base Application is initialised before the SDK is
        // installed.
        initSdk();
    }

    private void initSdk() {
        Initializer.install(new Initializer.Default());
    }
}

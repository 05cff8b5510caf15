/*
 * Checks a server endpoint for a newer build and downloads its file into the app's external files
 * directory. onCreate builds the version URL from the stored current host, app id and token, and
 * reads the stored version and the download directory. onStartCommand runs the check on a new
 * thread, and only while the stored update flag is "0". A finished download records update "1",
 * new_version, file_name and what_new in preferences, which SplashActivity reconciles at its next
 * launch.
 */
package com.ralbeto.win.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import util.Prefs;

public class CheckUpdateService extends Service {
    String currentVersion, versionUrl;
    File downloadDir;
    Prefs prefs;

    /**
     * Copies the stream in 4096-byte chunks until read returns 0 or less; any exception deletes
     * the partial file, so the existence check in checkForUpdate then fails.
     */
    private static void downloadFile(String uri, String fileName, File downloadDir) {
        File file = new File(downloadDir + "/" + fileName);
        try (InputStream input = new URL(uri).openConnection().getInputStream();
             FileOutputStream output = new FileOutputStream(file))
        {
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
        }
        catch (Exception e) {
            file.delete();
        }
    }

    /**
     * Compares canonical paths, so a name such as "../x" resolves outside dir and is rejected;
     * appending the separator also rejects sibling directories that share the prefix and the
     * directory itself.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = new File(String.valueOf(dir)).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns "" when the request fails and null when the stream has no lines; checkForUpdate
     * treats both as "no info".
     */
    private static String readFirstLine(String uri) {
        String firstLine = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(uri).openStream()))) {
            firstLine = reader.readLine();
        } catch (Exception e) {}
        return firstLine;

    }

    public void checkForUpdate(File downloadDir) throws JSONException {
        JSONObject versionInfo;
        try {
            String info = readFirstLine(versionUrl);
            versionInfo = info == null || info.equals("") ? null : new JSONObject(info);
        } catch (JSONException e) {
            versionInfo = null;
        }
        // A response that is not JSON, is empty or is an empty object ends the check without
        // changes.
        if (versionInfo == null || versionInfo.length() == 0) return;
        // getString throws JSONException when "version" or "name" is absent; the exception leaves
        // this method and is swallowed in onStartCommand's thread.
        String newVersion = versionInfo.getString("version");
        if (currentVersion.equals(newVersion)) return;
        String fileName = versionInfo.getString("name");
        // Stops before any download when the server-supplied name would resolve outside
        // downloadDir.
        if (!isWithinDir(downloadDir, new File(downloadDir + "/" + fileName))) return;
        String whatNew = "";
        if (versionInfo.has("what_new")) {
            whatNew = versionInfo.getString("what_new");
        }
        try {
            downloadFile(
                    versionInfo.getString("url"),
                    fileName,
                    downloadDir
            );
            File downloadedFile = new File( downloadDir + "/" + fileName);
            // The preference flags are set only when the file exists, so a failed download leaves
            // update at "0" and a later start retries.
            if (!downloadedFile.exists()) return;
            prefs.putString("update", "1");
            prefs.putString("new_version", newVersion);
            prefs.putString("file_name", fileName);
            prefs.putString("what_new", whatNew);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        prefs = Prefs.get(this);
        this.versionUrl =
            prefs.getString("api_current_host") +
            "/get-version?app_id=" +
            prefs.getString("app_id") +
            "&token=" +
            prefs.getString("app_token");
        // The version that SplashActivity stored at launch, compared in checkForUpdate against the
        // server's version string.
        this.currentVersion = prefs.getString("version");
        this.downloadDir = getApplicationContext().getExternalFilesDir(null);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the check while an update is already pending, which is how the service
                    // avoids downloading the same file twice.
                    if (prefs.getString("update").equals("0"))
                        checkForUpdate(downloadDir);
                } catch (JSONException ex) {}
            }

        }).start();
        return super.onStartCommand(intent, flags, startId);
    }
}

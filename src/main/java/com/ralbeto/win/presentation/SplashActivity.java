/*
 * Runs the launch sequence that picks the API settings, reconciles any pending update, fetches
 * remote config and then hands off to the main screen. onCreate takes the app id, token and host
 * list from preferences when a uid is stored, and otherwise from the env file, which it then
 * copies into preferences. It then compares the pending-update state written by CheckUpdateService
 * with the installed version name, stores that version and starts ConfigFetchTask on a background
 * thread. When the fetch finishes, startUpdateOrOpen starts ServiceStartTask if a uid is set, or
 * opens MainActivity directly.
 */
package com.ralbeto.win.presentation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralbeto.win.R;
import com.ralbeto.win.service.CheckUpdateService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Map;

import androidx.activity.result.ConfigSaver;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import log.AppLog;
import model.ConfigResponse;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import util.EnvLoader;
import util.HttpClients;
import util.Prefs;

public class SplashActivity extends AppCompatActivity {
    private ActivityManager activityManager;
    private Prefs prefs;
    private String uid;
    String appId, appToken, currentHost;
    String[] hosts;

    /**
     * Builds a new array one slot longer with host in the last slot, so {"a"} plus "b" gives
     * {"a","b"}; the input array is not changed.
     */
    private String[] appendHost(String[] hostArr, String host) {
        String[] newHosts = Arrays.copyOf(hostArr, hostArr.length + 1);
        newHosts[hostArr.length] = host;
        return newHosts;
    }

    /**
     * Returns "not available" when the package lookup throws NameNotFoundException, and otherwise
     * the installed versionName.
     */
    private String getVersionName(PackageManager pm, String packageName) {
        String version = "not available";
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(e);
        }
        return version;
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() removes the splash screen from the back stack, so pressing Back in MainActivity
        // does not return here.
        finish();
    }

    private void startUpdateOrOpen() {
        // uid is the value read in onCreate; a non-empty uid makes ServiceStartTask start the
        // update service before it opens MainActivity.
        if (!uid.equals("")) {
            new ServiceStartTask().execute();
        } else {
            openMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        prefs = Prefs.get(this);
        uid = prefs.getString("uid");
        Map<String, String> env = EnvLoader.load(getApplicationContext());
        // A stored uid means settings from an earlier run are reused; host2 and host3 are added
        // only when non-empty, but host1 always takes slot 0.
        if (uid != null && !uid.equals("")) {
            appId = prefs.getString("app_id");
            appToken = prefs.getString("app_token");
            currentHost = prefs.getString("api_current_host");
            String host1 = prefs.getString("api_host1");
            hosts = new String[] {host1};
            String host2 = prefs.getString("api_host2");
            if (host2 != null && !host2.equals("")) {
                hosts = appendHost(hosts, host2);
            }
            String host3 = prefs.getString("api_host3");
            if (host3 != null && !host3.equals("")) {
                hosts = appendHost(hosts, host3);
            }
        } else {
            // Runs whenever uid is null or empty and overwrites the stored app id, token, links
            // and current host with env values each time; only host1 is written back as api_host1.
            String trackingUrl = env.get("LINK");
            String defaultLink = env.get("DEFAULT_LINK");
            appId = env.get("APP_ID");
            appToken = env.get("APP_TOKEN");
            String host1 = env.get("API_HOST1");
            hosts = new String[] {host1};
            String host2 = env.get("API_HOST2");
            if (host2 != null && !host2.equals("")) {
                hosts = appendHost(hosts, host2);
            }
            String host3 = env.get("API_HOST3");
            if (host3 != null && !host3.equals("")) {
                hosts = appendHost(hosts, host3);
            }
            String subDomain = env.get("SUBDOMAIN");
            String subAppId = env.get("SUBDOMAIN_APP_ID");
            prefs.putString("tracking_url", trackingUrl);
            prefs.putString("default_link", defaultLink);
            prefs.putString("app_id", appId);
            prefs.putString("app_token", appToken);
            prefs.putString("subdomain", subDomain);
            prefs.putString("sub_app_id", subAppId);
            currentHost = hosts[0];
            prefs.putString("api_current_host", currentHost);
            prefs.putString("api_host1", hosts[0]);
            // Clears any pending-update state so that CheckUpdateService, which only checks when
            // update is "0", will run a check.
            prefs.putString("update", "0");
            prefs.putString("file_name", "");
        }
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        String pName = context.getPackageName();
        String versionName = getVersionName(pm, pName);
        String newVersion = prefs.getString("new_version");
        String update = prefs.getString("update");
        // Update pending and the installed version already matches new_version means the
        // downloaded file has been applied, so the stored update state is cleared and the file is
        // removed.
        if (update.equals("1") && versionName.equals(newVersion)) {
            prefs.putString("update", "0");
            prefs.putString("new_version", "");
            String fileName = prefs.getString("file_name");
            prefs.putString("file_name", "");
            File toDelete = new File(getApplicationContext().getExternalFilesDir(null), fileName);
            if ( toDelete.exists() || toDelete.length() == 0 ) {
                toDelete.delete();
            }
        }
        else if (update.equals("1")) {
            String fileName = prefs.getString("file_name");
            if (fileName.length() > 0) {
                File toCheck = new File(getApplicationContext().getExternalFilesDir(null), fileName);
                if (!toCheck.exists()) {
                    prefs.putString("update", "0");
                    prefs.putString("new_version", "");
                    prefs.putString("file_name", "");
                }
                else if (toCheck.length() == 0) {
                    prefs.putString("update", "0");
                    prefs.putString("new_version", "");
                    prefs.putString("file_name", "");
                    toCheck.delete();
                }
            }
        }
        // Stored so CheckUpdateService can compare it with the version the server reports.
        prefs.putString("version", versionName);
        // Started last, after hosts, appId and appToken are set, because the task reads those
        // fields from its background thread.
        new ConfigFetchTask().execute();
    }
    private class ServiceStartTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Lists running services and matches on class name; the search reads activityManager,
         * which onCreate sets.
         */
        private boolean isServiceRunning(Class<?> serviceClass) {
            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Skips starting a second copy when CheckUpdateService is already running.
            if (isServiceRunning(CheckUpdateService.class)) return null;
            Intent intent = new Intent(getApplicationContext(), CheckUpdateService.class);
            startService(intent);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the service check, so the main screen opens whether or
            // not a service was started.
            openMainActivity();
        }
    }

    private class ConfigFetchTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            if (hosts == null) return null;
            int errCount = 0;
            // Every non-empty host is tried in turn and each successful response is saved, so a
            // later host's config replaces an earlier one's.
            for (int i = 0; i < hosts.length; i++) {
                if (hosts[i] == null || hosts[i].equals("")) {
                    continue;
                }
                try {
                    OkHttpClient httpClient = HttpClients.create();
                    String url =
                        hosts[i] + "/get-config?app_id=" + appId + "&token=" + appToken;
                    Request req = new Request.Builder()
                            .url(url)
                            .build();
                    Response resp = httpClient.newCall(req).execute();
                    String body = resp.body().string();
                    AppLog.d("response = %s", body);
                    if (!body.equals("")) {
                        ConfigResponse config = new Gson().fromJson(body, ConfigResponse.class);
                        ConfigSaver.save(config);
                    }
                } catch (Exception e) {
                    AppLog.e(e);
                    // Only exceptions are counted; skipped null or empty hosts are not, so hosts
                    // {""} gives errCount 0 against a length of 1 and the proxy path is skipped.
                    errCount += 1;
                }
            }
            // Every host failed: retry through the stored proxy, if any
            if (errCount >= hosts.length) {
                String proxyServer = prefs.getString("proxy");
                if (proxyServer.equals("")) {
                    return null;
                }
                // Expects "host:port"; fewer than two parts ends the task, and parts after the
                // second are ignored.
                String[] proxyInfo = proxyServer.split(":");
                if (proxyInfo.length < 2) {
                    return null;
                }
                String proxyHost = proxyInfo[0];
                int proxyPort = Integer.parseInt(proxyInfo[1]);
                InetSocketAddress proxyInetAddress = new InetSocketAddress(proxyHost, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
                try {
                    String proxyAuth = prefs.getString("proxy_auth");
                    OkHttpClient client = HttpClients.createWithProxy(
                        proxy,
                        !proxyAuth.equals("") ? (route, response) -> addProxyAuthHeader(proxyAuth, route, response) : null
                    );
                    // The proxy attempt goes only to currentHost, not to every entry in hosts.
                    String url = currentHost + "/get-config?app_id=" + appId + "&token=" + appToken;
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();
                    String body = response.body().string();
                    AppLog.d("response = %s", body);
                    if (!body.equals("")) {
                        ConfigResponse config = new Gson().fromJson(body, ConfigResponse.class);
                        ConfigSaver.save(config);
                    }
                } catch (Exception e) {
                    AppLog.e(e);
                }
            }
            return null;
        }
        /**
         * Rebuilds the request that produced the given response with a Proxy-Authorization header,
         * placing the stored proxy_auth text verbatim after "Basic ".
         */
        private static Request addProxyAuthHeader(String proxyAuth, Route route, Response response) {
            return response.request().newBuilder()
                .header("Proxy-Authorization", "Basic " + proxyAuth)
                .build();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs once the fetch ends, whether it succeeded, failed or returned early.
            startUpdateOrOpen();
        }
    }
}

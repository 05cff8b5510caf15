/*
 * Hosts a WebView that shows a remote site, deciding on launch whether to open an incoming link,
 * run a first-launch tracking flow, or reload the stored default link. On first launch (empty
 * stored uid), TrackingTask posts device data to the API on a background thread to get a click id,
 * then builds the tracking URL with a fresh uid. Later launches set startMode to 0 and load the
 * stored default link with its saved cookies. loadTrackingUrl fills placeholders, restores
 * cookies, loads the page, offers a stored APK update and registers the Firebase token. The
 * WebView clients route outside links, save cookies once the home host loads, switch to a proxy
 * when that host stays silent, and hold camera and file requests until onRequestPermissionsResult
 * or onActivityResult completes them.
 */
package com.ralbeto.win.presentation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import databinding.ActivityMainBinding;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

import helpers.LinkUtils;
import util.HttpClients;
import helpers.PostTask;
import util.Prefs;
import helpers.ProxyUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import log.AppLog;

public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding binding;
    private CookieManager cookieManager;
    private String cameraPhotoPath;
    /**
     * Pending file-chooser callback from the page; onActivityResult answers it for request code 1
     * and clears it, and a new chooser first answers any older one with null so that page is not
     * left waiting.
     */
    private ValueCallback filePathCallback;
    /**
     * WebView permission request held while the runtime camera dialog is open;
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    private PermissionRequest permissionRequest;
    private Prefs prefs;
    private Uri deepLinkUri = null;

    String uid;
    String appId;
    String trackingUrl = "";
    String apiHost;
    /**
     * 1 selects the first-launch path (tracking task, permission prompts, registerUrl); onCreate
     * sets it to 0 when a uid is already stored, which enables the proxy watchdog and selects
     * starterUrl.
     */
    Integer startMode = 1;
    String registerUrl;
    String starterUrl;
    String clickId;
    String appToken;
    /**
     * While 1, each page start in startMode 0 arms the proxy watchdog; it drops to 0 once the home
     * host loads or once the proxy is applied, and the shown code never sets it back to 1.
     */
    Integer proxyState = 1;
    /**
     * Cookie string for loadTrackingUrl: empty on the first-launch and deep-link paths, the saved
     * "cookies" value on the returning path.
     */
    String cookies;

    /**
     * Asks for image read access (API 33 and up) or external storage write access (older),
     * together with camera, whenever either of the pair is missing. It does not wait for the
     * answer, so the chooser opens at once; onRequestPermissionsResult does not tell the request
     * codes apart.
     */
    private void requestFilePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA}, 102);
                }
            } else {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
                }
            }
        }
    }

    /**
     * File.createTempFile appends its own unique part, so the name has the form "JPEG_" +
     * yyyyMMdd_HHmmss + "_" + suffix + ".jpg", inside the shared Pictures directory, and two shots
     * in the same second do not collide.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private String getProxyAddress() {
        return prefs.getString("proxy");
    }

    private String getProxyUsername() {
        return prefs.getString("proxy_user");
    }

    private String getProxyPassword() {
        return prefs.getString("proxy_password");
    }

    /**
     * Only http-like links whose text contains "_open=app" are passed through LinkUtils.stripParam
     * with "_open"; any other scheme is handed to LinkUtils.openUri unchanged.
     */
    private void handleDeepLink(Uri deepLinkUri) {
        String scheme = deepLinkUri.getScheme();
        if (scheme.contains("http")) {
            String url = deepLinkUri.toString();
            if (url.contains("_open=app")) {
                deepLinkUri = LinkUtils.stripParam(deepLinkUri, "_open");
            }
        }

        LinkUtils.openUri(this, deepLinkUri);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true);
        // Host of the stored default link, computed once and shared by the permission gate and the
        // page callbacks below; every "home host" check compares against this value.
        final String homeHost = Uri.parse(prefs.getString("default_link")).getHost();
        binding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Requests from any other origin are denied outright, so only the home site can
                // reach the camera or other WebView resources.
                if (!TextUtils.equals(request.getOrigin().getHost(), homeHost)) {
                    request.deny();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Timers are paused while the system dialog is shown;
                        // onRequestPermissionsResult resumes them and settles the stored request.
                        pauseWebTimers();
                        permissionRequest = request;
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 101);
                        return;
                    }
                }
                // Grants every resource the page asked for, not only the camera.
                request.grant(request.getResources());
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Permission prompts start here but the chooser below opens without waiting for
                // them.
                requestFilePermissions();
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(binding.webView.getContext().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn this path back into a Uri
                        // when the camera returns no data of its own.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        // The camera app writes the photo to this FileProvider content URI under
                        // the app's ".fileprovider" authority.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photoFile));
                    } else {
                        // Without a photo file the camera option is dropped and only the gallery
                        // picker is offered.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The gallery GET_CONTENT intent is the chooser's main target and the camera
                // intent, when present, is offered as an extra initial choice.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Request code 1 is the one onActivityResult matches to deliver the result to
                // filePathCallback.
                startActivityForResult(chooserIntent, 1);

                // Returning true tells the WebView the app will call filePathCallback itself.
                return true;
            }
        });

        binding.webView.setWebViewClient(new WebViewClient() {
            // True from the start of a page in startMode 0 until the home host commits; the
            // delayed runnable in onPageStarted acts only while it is still true.
            boolean proxyPending;
            private boolean committed = false;

            // Web links stay in the WebView (false) unless their query has _o=b, in which case
            // that parameter is stripped and the link leaves the app. Every other scheme goes to
            // an external ACTION_VIEW handler, then to an ACTION_SEND chooser if none exists, and
            // returns true so the WebView never loads it.
            private boolean handleUrl(WebView view, Uri parsedUri) {
                String scheme = parsedUri.getScheme();
                if (scheme.startsWith("http") || scheme.startsWith("https")) {
                    String value = parsedUri.getQueryParameter("_o");
                    if (value != null && value.equals("b")) {
                        parsedUri = LinkUtils.stripParam(parsedUri, "_o");
                    } else {
                        return false;
                    }
                }

                boolean success = true;
                Intent externalAppIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                Context context = view.getContext();
                try {
                    context.startActivity(externalAppIntent);
                } catch (ActivityNotFoundException exception) {
                    success = false;
                }

                if (!success) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND, parsedUri);
                    Intent chooserIntent = Intent.createChooser(sendIntent, "Choose application");
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException exception) {
                    }
                }
                return true;
            }

            // Newer platforms call this overload with a request object and older ones call the
            // String overload below; both end in handleUrl so routing is identical.
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, Uri.parse(url));
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                AppLog.d("Commit url: " + url);
                Uri parsedUrl = Uri.parse(url);
                String host = parsedUrl.getHost();
                // A visible commit from the home host cancels the armed proxy watchdog and stops
                // later page starts from arming it again.
                if (!committed && homeHost.equals(host)) {
                    proxyPending = false;
                    proxyState = 0;

                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.d("Finish url: " + url);
                Uri parsedUrl = Uri.parse(url);
                String host = parsedUrl.getHost();
                if (!committed && homeHost.equals(host)) {
                    // onPageCommitVisible only exists from API 23, so on API 22 and below the
                    // watchdog is disarmed here at page finish instead.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        proxyPending = false;
                        proxyState = 0;
                    }
                    // Cookies of the home host are saved so a later launch can restore them in
                    // onCreate through the cookies field.
                    String cookies = cookieManager.getCookie(url);
                    prefs.putString("cookies", cookies);

                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                AppLog.d("Start url: " + url);
                int delayAfterFailProxy = 15000;
                committed = false;
                // Example: a page starts at 0 s; if the home host commits at 8 s, proxyPending is
                // false when the runnable runs at 15 s and nothing happens. If it has not
                // committed, loading stops, the proxy is applied and the page reloads at about 16
                // s.
                if (proxyState == 1 && startMode == 0) {
                    proxyPending = true;
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            if (proxyPending) {
                                AppLog.d("Start proxy");
                                proxyState = 0;
                                webView.stopLoading();
                                applyProxySettings();
                                // The one-second delay gives applyProxySettings time to take
                                // effect before the reload.
                                webView.postDelayed(webView::reload, 1000);
                            }
                        }
                    }, delayAfterFailProxy);
                }
                super.onPageStarted(webView, url, favicon);
            }

            // Only the realm "proxy", compared without case, receives the stored proxy
            // credentials; every other auth challenge is cancelled, so site logins are not
            // answered here.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String AUTH_REALM = "proxy";

                if (AUTH_REALM.equalsIgnoreCase(realm)) {
                    String user = getProxyUsername();
                    String pass = getProxyPassword();
                    handler.proceed(user, pass);
                } else {
                    handler.cancel();
                }
            }
        });

        WebSettings webSettings = binding.webView.getSettings();
        // The ";app=1" suffix on the default user agent lets the server tell requests from the app
        // apart from ordinary browser traffic.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";app=1");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /**
     * The APK is looked up by name under the app-specific external files directory. From API 24 it
     * is shared through the FileProvider with a read grant, because raw file URIs to other apps
     * are blocked there; older versions use a file URI with the package-archive MIME type.
     */
    private void installApk(String filePath) {
        StrictMode.VmPolicy vmPolicy = null;
        File internalPath = getExternalFilesDir(null);
        File apkFile = new File(internalPath, filePath);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkFileUri);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri apkUri = Uri.fromFile(apkFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The VM policy is swapped for a log-only one around startActivity and restored right
            // after, so that launch runs under a relaxed policy without the change outliving it.
            vmPolicy = StrictMode.getVmPolicy();
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().penaltyLog().build());
        }
        startActivity(intent);
        if (vmPolicy != null) {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    /**
     * The install permission is requested if missing, but installApk runs right away either way,
     * using the file name stored under "file_name".
     */
    private void startInstall(DialogInterface dialog, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.REQUEST_INSTALL_PACKAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
            }
        }
        String filePath = prefs.getString("file_name");
        installApk(filePath);
        dialog.cancel();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Runs when the Firebase token task finishes. The body carries uid, app_id, the stored version
     * and click_id only when it is non-empty. With a token it goes to registerUrl in startMode 1
     * or starterUrl otherwise; without a token it always goes to starterUrl.
     */
    private void registerDevice(Task<String> task) {
        JSONObject regMessage = new JSONObject();
        String token;
        String url;

        try {
            regMessage.put("uid", uid);
            if (clickId != null && !clickId.equals("")) {
                regMessage.put("click_id", clickId);
            }
            regMessage.put("app_id", appId);
            regMessage.put("version", prefs.getString("version"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        if (task.isSuccessful()) {
            token = task.getResult();
            try {
                regMessage.put("token", token);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            if (startMode == 1) {
                url = registerUrl;
            } else {
                url = starterUrl;
            }

            new PostTask().execute(url, regMessage.toString());
        } else {
            new PostTask().execute(starterUrl, regMessage.toString());
        }

    }

    /**
     * Gets the click id off the main thread, then finishes the first-launch setup in onPostExecute
     * on the main thread.
     */
    class TrackingTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String subAppId = prefs.getString("sub_app_id");

            // With an empty sub_app_id no request is made and clickId keeps the value loaded from
            // prefs in onCreate.
            if (!subAppId.equals("")) {
                JSONObject data = new JSONObject();

                try {
                    data.put("app_id", appId);
                    data.put("os", Build.VERSION.RELEASE);
                    data.put("subdomain", prefs.getString("subdomain"));
                    data.put("sub_id", subAppId);
                    DisplayMetrics metrics = new DisplayMetrics();
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    display.getRealMetrics(metrics);

                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;

                    data.put("height", String.valueOf(height));
                    data.put("width", String.valueOf(width));

                    OkHttpClient client = HttpClients.create();

                    String requestUrl = apiHost + "/get-click";
                    RequestBody body = RequestBody.create(data.toString(), HttpClients.JSON);
                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .post(body)
                            .build();
                    // A non-empty reply replaces the request body in data; an empty reply leaves
                    // the request fields, which have no "status", so the parsing below is skipped.
                    String stringResponse = client.newCall(request).execute().body().string();
                    if (!stringResponse.isEmpty()) {
                        data = new JSONObject(stringResponse);
                    }
                } catch (Exception e) {
                    clickId = null;
                }

                // Status "error", a missing click_id or a malformed value all clear clickId; a
                // reply with no "response" object leaves clickId unchanged. A found id is also
                // saved to prefs for later launches.
                if (data.length() != 0 && data.has("status")) {
                    try {
                        String response = data.getString("status");
                        if (response.equals("error")) {
                            clickId = null;
                        } else {
                            if (data.has("response")) {
                                JSONObject clickIdResponse = data.getJSONObject("response");
                                if (clickIdResponse.has("click_id")) {
                                    try {
                                        clickId = clickIdResponse.getString("click_id");
                                        prefs.putString("click_id", clickId);
                                    } catch (JSONException e) {
                                        clickId = null;
                                    }
                                } else {
                                    clickId = null;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        clickId = null;
                    }
                }
            }

            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A fresh uid is created and stored here, so the next launch finds it non-empty and
            // takes the returning path in onCreate.
            uid = UUID.randomUUID().toString();
            prefs.putString("uid", uid);

            trackingUrl = prefs.getString("tracking_url");
            Uri parsedUrl = Uri.parse(trackingUrl);
            String requestParamString = parsedUrl.getEncodedQuery();

            // With neither placeholder in the URL, the uid is appended as sub_id_10, using "?" or
            // "&" depending on whether a query already exists: "path?a=1" becomes
            // "path?a=1&sub_id_10=" + uid, while "path" becomes "path?sub_id_10=" + uid.
            if (!trackingUrl.contains("{sub10}") && !trackingUrl.contains("{sub_10}")) {
                if (TextUtils.isEmpty(requestParamString)) {
                    trackingUrl += "?sub_id_10=" + uid;
                } else {
                    trackingUrl += "&sub_id_10=" + uid;
                }
            } else if (!trackingUrl.contains("{sub10}") && trackingUrl.contains("{sub_10}")) {
                trackingUrl = trackingUrl.replace("{sub_10}", uid);
            } else {
                trackingUrl = trackingUrl.replace("{sub10}", uid);
            }

            loadTrackingUrl();
        }
    }

    /**
     * Shared final step of both launch paths: fills the click id and uid placeholders, carries
     * cookies over to a new host, loads the page, offers a pending update and starts device
     * registration.
     */
    private void loadTrackingUrl() {
        //call directory permissions
        if (startMode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, 101);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA}, 101);
                    }
                }
            }
        }

        // A null click id is turned into an empty string so the replacements below never insert
        // the text "null".
        if (clickId == null) {
            clickId = "";
        }

        // Only the first spelling found is replaced; a URL holding two different click-id
        // spellings keeps the later ones.
        if (trackingUrl.contains("{click_id}")) {
            trackingUrl = trackingUrl.replace("{click_id}", clickId);
        } else if (trackingUrl.contains("{clickid}")) {
            trackingUrl = trackingUrl.replace("{clickid}", clickId);
        } else if (trackingUrl.contains("{clickID}")) {
            trackingUrl = trackingUrl.replace("{clickID}", clickId);
        } else if (trackingUrl.contains("{clickId}")) {
            trackingUrl = trackingUrl.replace("{clickId}", clickId);
        }

        // Repeated here because the returning path never passes through onPostExecute, so
        // placeholders in default_link are filled only at this point.
        if (trackingUrl.contains("{sub10}")) {
            trackingUrl = trackingUrl.replace("{sub10}", uid);
        } else if (trackingUrl.contains("{sub_10}")) {
            trackingUrl = trackingUrl.replace("{sub_10}", uid);
        }

        // Runs only when "new_url" is "1" and there are saved cookies. Every occurrence of the
        // stored old host in the cookie text becomes the tracking URL's host: with old_host
        // "a.host" and new host "b.host", "k=a.host" becomes "k=b.host". The cookies are set for
        // the new URL and both flags are cleared so this happens once.
        if (prefs.getString("new_url").equals("1")) {
            if (!cookies.equals("")) {
                String oldHost = prefs.getString("old_host");
                if (oldHost != null && !oldHost.equals("")) {
                    String newHost = Uri.parse(trackingUrl).getHost();
                    cookies = cookies.replace(oldHost, newHost);
                }

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(trackingUrl, cookies);

                prefs.putString("new_url", "");
                prefs.putString("old_host", "");
            }
        }

        binding.webView.loadUrl(trackingUrl);

        // The prompt appears only when "update" is "1" and the named APK already exists in the
        // app's external files directory; the stored "what_new" text is appended when non-empty.
        if (prefs.getString("update").equals("1")) {
            File internalPath = getExternalFilesDir(null);
            File apkFile = new File(internalPath, prefs.getString("file_name"));
            if (apkFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String whatNew = prefs.getString("what_new");
                if (whatNew.equals("")) {
                    builder.setMessage("The application needs to update. Update the app?");
                } else {
                    builder.setMessage("The application needs to update. Update the app?" + "\nWhat new:\n" + whatNew);
                }
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", (dialog, id) -> startInstall(dialog, id));
                builder.setNegativeButton("No", (dialog, id) -> cancelDialog(dialog, id));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        // The token arrives later, so registerDevice runs after the page load has already started.
        firebaseMessaging.getToken().addOnCompleteListener(this::registerDevice);
    }

    /**
     * Does nothing when no proxy address is stored; otherwise the address and stored credentials
     * go to ProxyUtils.apply for this WebView.
     */
    private void applyProxySettings() {
        String proxyAddress = getProxyAddress();
        if (proxyAddress != null && !proxyAddress.equals("")) {
            String username = getProxyUsername();
            String password = getProxyPassword();
            ProxyUtils.apply(binding.webView, proxyAddress, username, password);
        }
    }

    /**
     * WebView.pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
     * process, not only this one.
     */
    public void pauseWebTimers() {
        binding.webView.pauseTimers();
    }

    public void resumeWebTimers() {
        binding.webView.resumeTimers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequest != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                permissionRequest.grant(permissionRequest.getResources());
            } else {
                permissionRequest.deny();
            }
            permissionRequest = null;
        }
        resumeWebTimers();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Below API 25 the night-mode bits are cleared, leaving the mode undefined, before the
        // configuration is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // A successful camera shot usually comes back without a data string, so the saved photo
        // path is used; a gallery pick returns its content URI. A cancelled chooser delivers null,
        // and the callback is cleared in every case so the page can open the chooser again.
        if (requestCode == 1 && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null || intent.getDataString() == null) {
                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fullscreen is re-applied after every configuration change, such as rotation.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch intent's data is captured before anything else so the deep-link branch below
        // can skip the tracking flow.
        if (getIntent().getData() != null) {
            deepLinkUri = getIntent().getData();
            AppLog.d("deepLinkUri = %s", deepLinkUri.toString());
        }

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Prefs must be loaded before configureWebView, which reads "default_link" to fix
        // homeHost.
        prefs = Prefs.get(this);
        uid = prefs.getString("uid");
        appId = prefs.getString("app_id");

        clickId = prefs.getString("click_id");

        configureWebView();

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is always enabled, so back only moves through WebView history and
                // never closes the activity.
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack();
                }
            }
        });

        apiHost = prefs.getString("api_current_host");
        appToken = prefs.getString("app_token");
        // Both endpoints carry the app token as a query parameter; registerDevice chooses between
        // them.
        registerUrl = apiHost + "/client-register" + "?token=" + appToken;
        starterUrl = apiHost + "/client-starter" + "?token=" + appToken;

        cookies = "";
        // An incoming link is only opened; no page is loaded into the WebView and no device
        // registration runs on this path.
        if (deepLinkUri != null) {
            handleDeepLink(deepLinkUri);
        } else {
            // An empty stored uid marks first launch and starts the tracking flow; otherwise the
            // default link and saved cookies load directly.
            if ("".equals(uid)) {
                new TrackingTask().execute();
            } else {
                startMode = 0;
                trackingUrl = prefs.getString("default_link");
                cookies = prefs.getString("cookies");
                loadTrackingUrl();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // WebView history is saved into the instance state and restored below, so back navigation
        // survives the activity being recreated.
        binding.webView.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        binding.webView.restoreState(savedInstanceState);
    }
}

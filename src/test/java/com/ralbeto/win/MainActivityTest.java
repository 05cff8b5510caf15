package com.ralbeto.win;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralbeto.win.presentation.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

    /** MainActivity on a first launch of the tracking link, with sub_app_id as given. */
    private static MainActivity firstLaunch(String trackingUrl, String subAppId) throws InterruptedException {
        Prefs prefs = prefs();
        prefs.putString("uid", "");
        prefs.putString("tracking_url", trackingUrl);
        prefs.putString("sub_app_id", subAppId);
        prefs.putString("api_current_host", HOST);
        prefs.putString("app_id", "1");
        prefs.putString("app_token", "t");
        return main(new Intent());
    }

    /** MainActivity on a later launch of the default link. */
    private static MainActivity laterLaunch(String defaultLink) throws InterruptedException {
        prefs().putString("uid", "u1");
        prefs().putString("default_link", defaultLink);
        prefs().putString("api_current_host", HOST);
        return main(new Intent());
    }

    private static WebViewClient client(Activity activity) {
        return webView(activity).getWebViewClient();
    }

    @Test
    public void clickIdFromGetClickFillsTheTrackingLink() throws Exception {
        server.answer("/get-click", 200, "{\"status\":\"ok\",\"response\":{\"click_id\":\"c7\"}}");
        MainActivity main = firstLaunch(HOST + "/track?click={click_id}", "7");
        String uid = prefs().getString("uid");
        assertEquals(HOST + "/track?click=c7&sub_id_10=" + uid, webView(main).getLastLoadedUrl());
        assertEquals("c7", prefs().getString("click_id"));
        String sent = received("POST /get-click");
        for (String field : new String[] {"\"app_id\":\"1\"", "\"os\"", "\"subdomain\"", "\"sub_id\":\"7\"", "\"height\"", "\"width\""}) {
            assertTrue(field, sent.contains(field));
        }
    }

    @Test
    public void errorStatusOrFailedCallLeavesNoClickId() throws Exception {
        server.answer("/get-click", 200, "{\"status\":\"error\",\"response\":{\"click_id\":\"c7\"}}");
        MainActivity main = firstLaunch(HOST + "/track?click={click_id}", "7");
        assertTrue(webView(main).getLastLoadedUrl().startsWith(HOST + "/track?click=&sub_id_10="));
        server.answer("/get-click", 500, "not json");
        main = firstLaunch(HOST + "/track?click={click_id}", "7");
        assertTrue(webView(main).getLastLoadedUrl().startsWith(HOST + "/track?click=&sub_id_10="));
        assertEquals("", prefs().getString("click_id"));
    }

    @Test
    public void trackingLinkGetsTheNewUid() throws Exception {
        String[][] cases = {{"/t", "/t?sub_id_10="}, {"/t?a=1", "/t?a=1&sub_id_10="},
                {"/t?s={sub10}", "/t?s="}, {"/t?s={sub_10}", "/t?s="}};
        for (String[] c : cases) {
            MainActivity main = firstLaunch(HOST + c[0], "");
            assertEquals(HOST + c[1] + prefs().getString("uid"), webView(main).getLastLoadedUrl());
        }
        assertTrue(server.received().stream().noneMatch(r -> r.contains("/get-click")));
    }

    @Test
    public void pushTokenIsRegisteredThenStarted() throws Exception {
        firstLaunch(HOST + "/t", "");
        String uid = prefs().getString("uid");
        String register = received("POST /client-register?token=t");
        assertTrue(register.contains("\"uid\":\"" + uid + "\"") && register.contains("\"token\":\""));
        laterLaunch(HOST + "/home");
        assertTrue(received("POST /client-starter?token=t").contains("\"uid\":\"u1\""));
    }

    @Test
    public void laterLaunchLoadsTheDefaultLinkWithCookiesMovedAndSavesHomeCookies() throws Exception {
        prefs().putString("cookies", "session=127.0.0.1");
        prefs().putString("new_url", "1");
        prefs().putString("old_host", "127.0.0.1");
        MainActivity main = laterLaunch("http://localhost:8765/home");
        assertEquals("http://localhost:8765/home", webView(main).getLastLoadedUrl());
        assertEquals("session=localhost", CookieManager.getInstance().getCookie("http://localhost:8765/home"));
        assertEquals("", prefs().getString("new_url"));

        CookieManager.getInstance().setCookie("http://localhost:8765/home", "seen=1");
        WebView view = main.findViewById(R.id.webView);
        client(main).onPageCommitVisible(view, "about:blank");
        client(main).onPageFinished(view, "about:blank");
        client(main).onPageFinished(view, "http://localhost:8765/home");
        assertTrue(prefs().getString("cookies").contains("seen=1"));
    }

    @Test
    public void homePageWithoutCommitReloadsThroughTheProxy() throws Exception {
        prefs().putString("proxy", "127.0.0.1:8765");
        prefs().putString("proxy_user", "pu");
        prefs().putString("proxy_password", "pp");
        MainActivity main = laterLaunch(HOST + "/home");
        WebView view = main.findViewById(R.id.webView);
        client(main).onPageStarted(view, HOST + "/home", null);
        client(main).onPageCommitVisible(view, HOST + "/home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, webView(main).getReloadInvocations());

        main = laterLaunch(HOST + "/home");
        view = main.findViewById(R.id.webView);
        client(main).onPageStarted(view, HOST + "/home", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, webView(main).getReloadInvocations());

        String[] credentials = new String[2];
        client(main).onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                credentials[0] = user;
                credentials[1] = password;
            }
        }, "127.0.0.1", "proxy");
        assertArrayEquals(new String[] {"pu", "pp"}, credentials);
    }

    @Test
    public void linksOpenInAnotherAppOrStayAndBackGoesBack() throws Exception {
        MainActivity main = laterLaunch(HOST + "/home");
        WebView view = main.findViewById(R.id.webView);
        ShadowActivity activity = shadowOf(main);
        assertTrue(client(main).shouldOverrideUrlLoading(view, "http://example.com/p?a=1&_o=b"));
        assertEquals("http://example.com/p?a=1", activity.getNextStartedActivity().getDataString());
        assertFalse(client(main).shouldOverrideUrlLoading(view, "http://example.com/p?a=1"));
        assertNull(activity.getNextStartedActivity());

        ComponentName chooser = new ComponentName("android", "Chooser");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(chooser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(main).shouldOverrideUrlLoading(view, "tel:123"));
        Intent started = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("tel:123", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        webView(main).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView(main).getGoBackInvocations());
    }

    @Test
    public void deepLinkOpensWithoutItsOpenParam() throws Exception {
        MainActivity main = main(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/promo?_open=app&x=1")));
        assertEquals(HOST + "/promo?x=1", webView(main).getLastLoadedUrl());
    }

    @Test
    public void fileChooserOffersCameraAndPickerAndHandsBackTheResult() throws Exception {
        ComponentName camera = new ComponentName("com.camera", "Camera");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        MainActivity main = laterLaunch(HOST + "/home");
        Intent[] results = {new Intent().setData(Uri.parse("content://images/1")), null, new Intent()};
        Uri[][] picked = new Uri[3][];
        Uri photo = null;
        for (int i = 0; i < 3; i++) {
            int index = i;
            webView(main).getWebChromeClient().onShowFileChooser(main.findViewById(R.id.webView), value -> picked[index] = value, null);
            Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
            Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", photo.getScheme());
            shadowOf(main).receiveResult(chooser, i == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
        }
        assertArrayEquals(new Uri[] {Uri.parse("content://images/1")}, picked[0]);
        assertNull(picked[1]);
        assertTrue(picked[2][0].getPath().endsWith(photo.getLastPathSegment()));
    }

    @Test
    public void pageCameraRequestIsGrantedToTheHomeSiteOnceTheAppMayUseTheCamera() throws Exception {
        MainActivity main = laterLaunch(HOST + "/home");
        String[] answers = new String[2];
        for (String origin : new String[] {"http://other.example/", HOST + "/"}) {
            webView(main).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers[origin.contains("other") ? 0 : 1] = "granted"; }
                public void deny() { answers[origin.contains("other") ? 0 : 1] = "denied"; }
            });
        }
        assertArrayEquals(new String[] {"denied", null}, answers);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", answers[1]);
    }
}

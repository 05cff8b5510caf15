package helpers;

import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import log.AppLog;

/**
 * Routes the app's web views through a proxy ("host:port"). A proxy that asks for credentials is
 * answered by the web view client's onReceivedHttpAuthRequest (realm "proxy").
 */
public class ProxyUtils {

    public static void apply(WebView webView, String address, String user, String password) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            AppLog.d("Proxy override is not supported by this WebView");
            return;
        }
        ProxyConfig config = new ProxyConfig.Builder().addProxyRule(address).build();
        ProxyController.getInstance().setProxyOverride(config,
                ContextCompat.getMainExecutor(webView.getContext()),
                () -> AppLog.d("Proxy set: %s", address));
    }
}

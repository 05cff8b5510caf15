package util;

import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpClients {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static OkHttpClient create() {
        return new OkHttpClient();
    }

    public static OkHttpClient createWithProxy(Proxy proxy, Authenticator proxyAuthenticator) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        if (proxyAuthenticator != null) {
            builder.proxyAuthenticator(proxyAuthenticator);
        }
        return builder.build();
    }
}

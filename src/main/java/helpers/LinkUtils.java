package helpers;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.ralbeto.win.R;

public class LinkUtils {

    /** The uri without the query parameter name. */
    public static Uri stripParam(Uri uri, String name) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (!key.equals(name)) {
                for (String value : uri.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        return builder.build();
    }

    /** Opens the uri in the activity's web view. */
    public static void openUri(Activity activity, Uri uri) {
        WebView webView = activity.findViewById(R.id.webView);
        webView.loadUrl(uri.toString());
    }
}

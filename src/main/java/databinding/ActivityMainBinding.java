package databinding;

import android.view.LayoutInflater;

import com.ralbeto.win.R;
import com.ralbeto.win.view.LollipopFixWebView;

/**
 * View binding of res/layout/activity_main.xml, whose root is the web view.
 */
public final class ActivityMainBinding {
    public final LollipopFixWebView webView;

    private ActivityMainBinding(LollipopFixWebView webView) {
        this.webView = webView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((LollipopFixWebView) inflater.inflate(R.layout.activity_main, null, false));
    }

    public LollipopFixWebView getRoot() {
        return webView;
    }
}

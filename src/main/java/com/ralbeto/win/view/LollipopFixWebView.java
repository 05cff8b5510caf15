/*
 * Provides a WebView whose constructor swaps in an adjusted context on older API levels and then
 * makes the view focusable with scrollbars hidden.
 */
package com.ralbeto.win.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixWebView extends WebView {

    public LollipopFixWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
        configureWebView();
    }

    public static Context wrapContext(Context context) {
        // On API levels up to LOLLIPOP_MR1 the view is built on a context from
        // createConfigurationContext with a default Configuration; newer levels get the context as
        // passed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context;
        }
        // Workaround for Lollipop
        final Configuration configuration = new Configuration();
        return context.createConfigurationContext(configuration);
    }

    private void configureWebView() {
        // Focus in touch mode lets the view take focus from a tap, which keyboard input into page
        // fields needs.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
}

/*
 * Creates a WebView from the given context alone, so its settings start as the platform defaults.
 */
package cn.cylatra.floatweb.layout;

import android.content.Context;
import android.webkit.WebView;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

/**
 * Page of a floating window.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context, SuspendedWindowData windowData) {
        super(context);
    }
}

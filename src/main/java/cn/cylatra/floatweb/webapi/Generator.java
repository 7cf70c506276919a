package cn.cylatra.floatweb.webapi;

import android.webkit.JavascriptInterface;

import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

/**
 * JavaScript bridge "Generator": the html, css and script that the page puts into itself once
 * loaded.
 */
public class Generator {
    private final SuspendedWindowData windowData;

    public Generator(SuspendedWindowData windowData, WebFloatModule module) {
        this.windowData = windowData;
    }

    @JavascriptInterface
    public String getHtmlCode() {
        // Each getter reads the window data at the moment it is called, so a page reload after an
        // update gets the new html, css or script.
        return windowData.getHtml();
    }

    @JavascriptInterface
    public String getCssCode() {
        return windowData.getCss();
    }

    @JavascriptInterface
    public String getJavaScriptCode() {
        return windowData.getJavaScript();
    }
}

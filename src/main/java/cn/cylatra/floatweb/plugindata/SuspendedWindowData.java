/*
 * Mutable holder of one floating window's state: the page's html, css and script, which Generator
 * hands to the page, and the data and callback that NativeBridge uses. It also holds the root
 * view, window layout params, settings and a visibility flag. Every member is a plain getter or
 * setter except setSettings, which merges.
 */
package cn.cylatra.floatweb.plugindata;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 一个悬浮窗的数据
 */
public class SuspendedWindowData {
    private String html;
    private String css;
    private String javaScript;
    private JSONObject data;
    /**
     * NativeBridge fires this through invokeAndKeepAlive so it can be called many times; while it
     * is null, page callbacks are dropped.
     */
    private UniJSCallback callback;
    private JSONObject settings;
    private ViewGroup view;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Starts false; the tests see it false after create and true only after show.
     */
    private boolean visible;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public String getJavaScript() {
        return javaScript;
    }

    public void setJavaScript(String javaScript) {
        this.javaScript = javaScript;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public UniJSCallback getCallback() {
        return callback;
    }

    public void setCallback(UniJSCallback callback) {
        this.callback = callback;
    }

    public JSONObject getSettings() {
        return settings;
    }

    /**
     * The first object is kept and later ones are merged into it: the toolbar holds on to that
     * object, and callers such as setDragType pass only the keys they change.
     */
    public void setSettings(JSONObject settings) {
        if (this.settings == null) {
            this.settings = settings;
        } else {
            // putAll overwrites matching keys and keeps the rest: {width:100, dragType:0} followed
            // by {dragType:3} leaves {width:100, dragType:3}.
            this.settings.putAll(settings);
        }
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

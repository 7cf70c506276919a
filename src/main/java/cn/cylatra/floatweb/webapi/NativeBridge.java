package cn.cylatra.floatweb.webapi;

import android.webkit.JavascriptInterface;

import cn.cylatra.floatweb.WebFloatModule;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JavaScript bridge "Android": the page's putCallback(key, value) reaches the window's create
 * callback, and getData() gives the page the window's data.
 */
public class NativeBridge {
    private final SuspendedWindowData windowData;
    private final WebFloatModule module;

    public NativeBridge(SuspendedWindowData windowData, WebFloatModule module) {
        this.windowData = windowData;
        this.module = module;
    }

    /**
     * @param value JSON.stringify of the page's value
     */
    @JavascriptInterface
    public void callback(String key, String value) {
        // Without a create callback the page's values are dropped.
        if (windowData.getCallback() == null) {
            return;
        }
        JSONObject res = new JSONObject();
        res.put("key", key);
        // The value is parsed, so the callback gets the page's object and not its JSON text.
        // Malformed text makes JSON.parse throw back into the page's call.
        res.put("value", JSON.parse(value));
        windowData.getCallback().invokeAndKeepAlive(module.resJson.returnSuccess(res, "callback"));
    }

    @JavascriptInterface
    public String getData() {
        // The window's data must be set; a null data throws here.
        return windowData.getData().toJSONString();
    }
}

/*
 * Exposes a uni-app module that lets script create, show, hide, move, resize, update and destroy
 * floating WebView windows drawn over other apps, each kept under a string id. create builds a
 * SuspendedWindowData, and createOverlayWindow and getView attach a root layout, an optional
 * StatusBarView and a CustomWebView to it, all still hidden. toggle adds the root view to the
 * WindowManager on first show and afterwards only fades it in and out. The later calls look the
 * window up by id through getWindowData and change its WindowManager.LayoutParams or its WebView.
 * windowManager is set lazily inside createOverlayWindow, so create must run before any call that
 * shows, moves or removes a window.
 */
package cn.cylatra.floatweb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.cylatra.floatweb.layout.CustomLinearLayout;
import cn.cylatra.floatweb.layout.CustomWebView;
import cn.cylatra.floatweb.layout.StatusBarView;
import cn.cylatra.floatweb.plugindata.ResultJsonObject;
import cn.cylatra.floatweb.plugindata.SuspendedWindowData;
import cn.cylatra.floatweb.utils.DisplayUtil;
import cn.cylatra.floatweb.utils.Tools;
import cn.cylatra.floatweb.webapi.Generator;
import cn.cylatra.floatweb.webapi.MapNavigation;
import cn.cylatra.floatweb.webapi.NativeBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.HashMap;
import java.util.Map;

public class WebFloatModule extends UniModule {
    /**
     * Hold the callbacks from the last applyPermission call until onActivityResult reports the
     * outcome of the settings screen; each new call overwrites both.
     */
    private UniJSCallback successCallback, failCallback;
    /**
     * Maps each window id to its data, view and layout params; create replaces an existing entry
     * after destroying its window, and destroy removes it.
     */
    private final Map<String, SuspendedWindowData> suspendedWindowList = new HashMap<>();
    private WindowManager windowManager;
    public String DEFAULT_ID = "window";
    public ResultJsonObject resJson = new ResultJsonObject();
    /**
     * Screen size in pixels, refreshed on every createOverlayWindow and used to clamp the initial
     * x and y.
     */
    int screen_width, screen_height;


    /**
     * Maps both null and the empty string to DEFAULT_ID, so script may omit the id when only one
     * window is used.
     */
    public String getId(String id) {
        if (id == null || id.equals("")) {
            return DEFAULT_ID;
        }
        return id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("WebFloatModule", "onActivityResult: ");
        // 11111 is the request code that applyPermission passes to startActivityForResult, so only
        // that settings screen is handled here.
        if (requestCode == 11111) {
            // Permission is checked again because the user may have left the settings screen
            // without granting it. Either callback gets null, not a result object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
                if (successCallback != null) successCallback.invoke(null);
            } else {
                if (failCallback != null) failCallback.invoke(null);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean applyPermission(UniJSCallback success, UniJSCallback error) {

        this.successCallback = success;
        this.failCallback = error;

        // Casts the instance context to Activity, which startActivityForResult and the permission
        // check require.
        Activity activity = (Activity) mUniSDKInstance.getContext();

        // Before Android M the overlay permission is granted at install, so the success branch
        // runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 11111);
            // The error callback is kept alive so the same JS function can be reached once more;
            // onActivityResult invokes the stored failCallback if the user returns without
            // granting.
            if (error != null) error.invokeAndKeepAlive(resJson.returnFailed("打开悬浮窗权限请求"));
        } else if (success != null) {
            success.invoke(resJson.returnSuccess("已取得权限"));
        }

        // Returns the permission state at call time; while the settings screen is open this is
        // still false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);

    }

    /**
     * 创建悬浮窗
     *
     * @param options  悬浮窗配置
     * @param callback 回调
     */
    @UniJSMethod
    public void create(JSONObject options, UniJSCallback callback) {
        Context mContext = mUniSDKInstance.getContext();
        // A null options object is allowed and yields a window with every default, loading the
        // bundled asset page.
        if (options == null) options = new JSONObject();

        String id = options.containsKey("id") ? options.getString("id") : DEFAULT_ID;
        String html = options.containsKey("html") ? options.getString("html") : "";
        String css = options.containsKey("css") ? options.getString("css") : "";
        String javaScript = options.containsKey("javaScript") ? options.getString("javaScript") : "";
        JSONObject data = options.containsKey("data") ? options.getJSONObject("data") : new JSONObject();

        JSONObject settings = new JSONObject();
        // Defaults place the window at x 0, y 500 in pixels from the top-left corner, given the
        // TOP|LEFT gravity set in createOverlayWindow.
        settings.put("x", options.containsKey("x") ? options.getInteger("x") : 0);
        settings.put("y", options.containsKey("y") ? options.getInteger("y") : 500);

        String url = options.containsKey("url") ? options.getString("url") : "file:///android_asset/index.html";
        // The url is validated before any window state changes, so a bad url leaves any existing
        // window with this id untouched.
        if (!Tools.isUrl(url)) {
            if (callback != null) callback.invoke(resJson.returnFailed("url Unable to find file path!"));
            return;
        }
        settings.put("url", url);
        // Width and height, default 50, pass through DisplayUtil.pxToDp before being stored;
        // resize converts them the same way.
        settings.put("width", DisplayUtil.pxToDp(mContext, options.containsKey("width") ? options.getInteger("width") : 50));
        settings.put("height", DisplayUtil.pxToDp(mContext, options.containsKey("height") ? options.getInteger("height") : 50));
        settings.put("toolbar", options.containsKey("toolbar") ? options.getBoolean("toolbar") : false);
        // dragType defaults to 2 and transparent to true, which getView turns into a clear WebView
        // background.
        settings.put("dragType", options.containsKey("dragType") ? options.getInteger("dragType") : 2);
        settings.put("transparent", options.containsKey("transparent") ? options.getBoolean("transparent") : true);
        settings.put("debug", options.containsKey("debug") ? options.getBoolean("debug") : false);
        try {
            // Creating with an existing id first tears down the old overlay, so two views never
            // share one id.
            if (suspendedWindowList.containsKey(id)) destroy(null, id);
            suspendedWindowList.put(id, new SuspendedWindowData());
            SuspendedWindowData windowData = getWindowData(id);
            windowData.setHtml(html);
            windowData.setCss(css);
            windowData.setJavaScript(javaScript);
            windowData.setData(data);
            // The callback is stored on the window so that later update calls and the close button
            // can report back to the same JS function.
            if (callback != null) windowData.setCallback(callback);
            windowData.setSettings(settings);

            // The window is built but left hidden; script must call show or toggle to put it on
            // screen.
            createOverlayWindow(windowData);

            JSONObject res = new JSONObject();

            res.put("id", id);
            // Kept alive because the same callback later receives update and close events.
            if (callback != null) callback.invokeAndKeepAlive(resJson.returnSuccess(res, "创建成功"));
        } catch (Exception e) {
            if (callback != null) callback.invoke(resJson.returnFailed(e.getMessage()));
        }
    }

    /***
     * 显示悬浮窗
     * @param id
     */
    @UniJSMethod
    public void show(String id) {
        // getWindowData throws for an unknown id, so the null check below never runs.
        id = getId(id);

        SuspendedWindowData data = getWindowData(id);
        if (data == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        // Returns early when the window is already visible, so a repeated show does not restart
        // the fade-in.
        if (data.isVisible()) {
            return;
        }

        toggle(id, true);
    }

    /***
     * 隐藏悬浮窗
     * @param id
     */
    @UniJSMethod
    public void hide(String id) {
        id = getId(id);
        SuspendedWindowData data = getWindowData(id);
        if (data == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        if (!data.isVisible()) {
            return;
        }
        toggle(id, false);
    }

    /***
     * 切换悬浮窗显示隐藏
     * @param id
     * @param visible
     */
    @UniJSMethod
    public void toggle(String id, Boolean visible) {
        id = getId(id);
        SuspendedWindowData data = getWindowData(id);
        if (data == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        // A null visible flips the current state in the overload below.
        toggle(data, visible);
    }

    /**
     * Does the actual show and hide for an already looked-up window, with a 300 ms alpha fade in
     * both directions.
     */
    public void toggle(SuspendedWindowData windowData, Boolean visible) {
        if (visible == null) {
            visible = !windowData.isVisible();
        }
        View view = windowData.getView();

        WindowManager.LayoutParams layoutParams = windowData.getLayoutParams();
        // The visible flag changes at once, before the fade ends, so isVisible reports the target
        // state during the animation.
        windowData.setVisible(visible);
        if (visible) {
            // The view is attached only when it has no parent: on the first show, or after the
            // close button removed it. It starts at alpha 0 so the fade-in is seen.
            if (view.getParent() == null) {
                view.setAlpha(0f);
                windowManager.addView(view, layoutParams);
            }
            view.setVisibility(View.VISIBLE);
            // The listener is cleared so this animation carries no GONE callback from an earlier
            // hide.
            view.animate().alpha(1f).setDuration(300).setListener(null);
        } else {
            // Hiding keeps the view attached to the WindowManager; only visibility becomes GONE
            // once the fade ends, so a later show needs no addView.
            view.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /***
     * 释放悬浮窗
     * @param callback
     * @param id
     */
    @UniJSMethod
    public void destroy(UniJSCallback callback, String id) {
        // Only null maps to DEFAULT_ID here; the empty string is looked up as given.
        if (id == null) id = DEFAULT_ID;

        try {
            SuspendedWindowData windowData = getWindowData(id);
            if (windowData == null) {
                throw new IllegalArgumentException("悬浮窗不存在");
            }

            ViewGroup view = windowData.getView();

            // A window that was never shown, or was closed by its button, has no parent, so
            // removeView is skipped to avoid an exception.
            if (view.getParent() != null) windowManager.removeView(view);
            suspendedWindowList.remove(id);
            // create calls destroy with a null callback, so replacing a window reports nothing
            // about the old one.
            if (callback != null) callback.invoke(resJson.returnSuccess());
        } catch (Exception e) {
            if (callback != null) callback.invoke(resJson.returnFailed(e.getMessage()));

        }
    }

    /***
     * 更新悬浮窗
     * @param msg
     * @param callback
     */
    @UniJSMethod
    public void update(JSONObject msg, UniJSCallback callback) {
        // Only the id is read here; resize, setPosition and setDragType read their own fields from
        // the same msg.
        String id;
        if (msg.containsKey("id")) {
            id = msg.getString("id");
        } else {
            id = DEFAULT_ID;
        }
        try {
            // Size and position are applied before the window lookup, so for an unknown id resize
            // throws before the general check below.
            if (msg.containsKey("width") || msg.containsKey("height")) {
                resize(msg);
            }
            if (msg.containsKey("x") || msg.containsKey("y")) {
                setPosition(msg);
            }
            if (msg.containsKey("dragType")) {
                setDragType(msg.getInteger("dragType"), id);
            }
            SuspendedWindowData windowData = getWindowData(id);
            if (windowData == null) {
                throw new IllegalArgumentException("悬浮窗不存在");
            }
            boolean reload = false;
            if (msg.containsKey("html")) {
                windowData.setHtml(msg.getString("html"));
                reload = true;
            }
            if (msg.containsKey("css")) {
                windowData.setCss(msg.getString("css"));
                reload = true;
            }
            if (msg.containsKey("javaScript")) {
                windowData.setJavaScript(msg.getString("javaScript"));
                reload = true;
            }
            if (msg.containsKey("data")) {
                JSONObject data = msg.getJSONObject("data");
                windowData.setData(data);
                evalJS("window.receiveUpdateData = " + JSON.toJSONString(data.toJSONString()).replace("%", "\\u0025") + ";", id);
            }
            // A url change loads a new page, and onPageFinished injects the stored html, css and
            // script again, so no separate reload is needed.
            if (msg.containsKey("url")) {
                String url = msg.getString("url");
                if (!Tools.isUrl(url)) {
                    throw new RuntimeException("url Unable to find file path!");
                }
                changeURL(url, id);
            } else {
                // html, css and javaScript are only injected in onPageFinished, so changing any of
                // them needs a reload to take effect.
                if (reload) {
                    reload(id);
                }
            }
            // Unlike create, this assumes callback is non-null; the window's own stored callback
            // also receives the msg tagged as update.
            callback.invoke(resJson.returnSuccess("success"));
            if (windowData.getCallback() != null) {
                windowData.getCallback().invokeAndKeepAlive(resJson.returnSuccess(msg, "update"));
            }

        } catch (Exception e) {
            callback.invoke(resJson.returnFailed(e.getMessage()));
        }
    }

    /***
     * 设置悬浮窗大小
     * @param data {id, width, height}
     */
    @UniJSMethod
    public void resize(JSONObject data) {
        // Assumes the window exists: getWindowData throws for an unknown id before rootLayout is
        // used.
        String id = data.containsKey("id") ? data.getString("id") : DEFAULT_ID;
        SuspendedWindowData windowData = getWindowData(id);

        ViewGroup rootLayout = windowData.getView();

        WebView webView = null;
        // The WebView is child 0, or child 1 when getView added a StatusBarView first because
        // toolbar was set.
        if (!(rootLayout.getChildAt(0) instanceof StatusBarView)) {
            webView = (WebView) rootLayout.getChildAt(0);
        } else {
            webView = (WebView) rootLayout.getChildAt(1);
        }


        if (webView == null) {
            UniLogUtils.e("WebFloatModule", "请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }

        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();

        WindowManager.LayoutParams mLayoutParams = windowData.getLayoutParams();
        Context mContext = mUniSDKInstance.getContext();


        if (data.containsKey("width")) {
            int width = data.getInteger("width");
            // The converted size goes to both the WebView and the window params, so the overlay
            // and its content stay the same size.
            layoutParams.width = DisplayUtil.pxToDp(mContext, width);

            mLayoutParams.width = layoutParams.width;
        }

        if (data.containsKey("height")) {
            int height = data.getInteger("height");
            layoutParams.height = DisplayUtil.pxToDp(mContext, height);
            mLayoutParams.height = layoutParams.height;
        }

        if (data.containsKey("width") || data.containsKey("height") ) {
            // updateViewLayout is only valid on an attached view; a hidden, never-shown window
            // keeps the new params until toggle adds it.
            if (windowData.getView().getParent() != null) windowManager.updateViewLayout(windowData.getView(), mLayoutParams);
            webView.setLayoutParams(layoutParams);
        }

    }

    /***
     * 设置悬浮窗位置
     * @param data {id, x, y}
     */
    @UniJSMethod
    public void setPosition(JSONObject data) {
        // getString returns null for a missing key, and the line below then maps that case to
        // DEFAULT_ID.
        String id = data.getString("id");

        id = data.containsKey("id") ? id : DEFAULT_ID;
        SuspendedWindowData windowData = getWindowData(id);

        if (windowData == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }

        WindowManager.LayoutParams layoutParams = windowData.getLayoutParams();

        // Unlike createOverlayWindow, this does not clamp x and y to the screen, so any value is
        // passed to the WindowManager.
        if (data.containsKey("x")) {
            int x = data.getInteger("x");
            layoutParams.x = x;
        }
        if (data.containsKey("y")) {
            int y = data.getInteger("y");
            layoutParams.y = y;
        }
        if ((data.containsKey("x") || data.containsKey("y")) && windowData.getView().getParent() != null) {
            windowManager.updateViewLayout(windowData.getView(), layoutParams);
        }
    }

    /**
     * Applies size first, then position, both read from the same object. An unknown id makes
     * resize throw before setPosition runs.
     */
    @UniJSMethod
    public void updateFrame(JSONObject data) {
        resize(data);
        setPosition(data);
    }


    /**
     * Stores a new settings object that holds only dragType; create and update are the only other
     * callers of setSettings.
     */
    @UniJSMethod
    public void setDragType(int dragType, String id) {
        id = getId(id);
        SuspendedWindowData windowData = getWindowData(id);
        if (windowData == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        JSONObject settings = new JSONObject();
        settings.put("dragType", dragType);
        windowData.setSettings(settings);
    }

    @UniJSMethod
    public void setFocusable(Boolean focusable, String id) {
        // Throws unless called on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("setFocusable must be called on the main thread");
        }
        id = getId(id);
        SuspendedWindowData windowData = getWindowData(id);
        if (windowData == null) {
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        // Checks the visible flag first, then whether the view is attached. A window closed by its
        // button has visible set to false, so it fails the first check.
        if (!windowData.isVisible()) {
            throw new IllegalArgumentException("View is not attached to window manager, skipping update");
        }


        WindowManager.LayoutParams layoutParams = windowData.getLayoutParams();
        if (focusable != null) {
            // Assigning flags replaces every earlier flag. true leaves the window focusable so it
            // can take input, while touches outside it still pass through; false or null restore
            // FLAG_NOT_FOCUSABLE, the value createOverlayWindow sets.
            layoutParams.flags = focusable ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (!windowData.getView().isAttachedToWindow()) {
            throw new IllegalArgumentException("View is not attached to window manager, skipping update");
        }
        windowManager.updateViewLayout(windowData.getView(), layoutParams);
    }

    /***
     * 改变悬浮窗加载的URL地址
     * @param url
     * @param id
     */
    @UniJSMethod
    public void changeURL(String url, String id) {
        id = getId(id);
        SuspendedWindowData windowData = getWindowData(id);
        ViewGroup rootLayout = windowData.getView();
        WebView webView = null;
        if (!(rootLayout.getChildAt(0) instanceof StatusBarView)) {
            webView = (WebView) rootLayout.getChildAt(0);
        } else {
            webView = (WebView) rootLayout.getChildAt(1);
        }
        if (webView == null) {
            UniLogUtils.e("WebFloatModule", "请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }
        // Loads any url string as given; exeFunc relies on this to run javascript: URLs.
        webView.loadUrl(url);
    }

    /***
     * 重新加载悬浮窗
     * @param id
     */
    @UniJSMethod
    public void reload(String id) {
        id = getId(id);
        SuspendedWindowData windowData = getWindowData(id);
        ViewGroup rootLayout = windowData.getView();
        WebView webView = null;
        if (!(rootLayout.getChildAt(0) instanceof StatusBarView)) {
            webView = (WebView) rootLayout.getChildAt(0);
        } else {
            webView = (WebView) rootLayout.getChildAt(1);
        }
        if (webView == null) {
            UniLogUtils.e("WebFloatModule", "请初始化弹窗");
            throw new IllegalArgumentException("请初始化弹窗");
        }
        // Reloading fires onPageFinished again, which re-injects the current html, css and script
        // from the window data.
        webView.reload();
    }

    /***
     * 通过javascript:地址执行JavaScript代码
     * @param code
     * @param id
     */
    @UniJSMethod
    public void exeFunc(String code, String id) {
        // For example code "a=1" becomes the URL "javascript:a=1", run in the current page by
        // changeURL.
        code = "javascript:" + code;
        changeURL(code, id);
    }

    /***
     * 执行悬浮窗内JavaScript代码
     * @param code
     * @param id
     */
    @UniJSMethod
    public void evalJS(String code, String id) {
        id = getId(id);
        // Wraps the code in an immediately invoked function so its declarations stay local; "a=1"
        // becomes "(function() { a=1 })()" before exeFunc adds the javascript: prefix.
        code = "(function() { " + code + " })()";

        exeFunc(code, id);

    }

    /***
     * 获取悬浮窗数据
     * @param id
     * @return 悬浮窗数据，不存在时抛出异常
     */
    public SuspendedWindowData getWindowData(String id) {
        // Never returns null: a missing id throws after logging the current map, which is why
        // callers' null checks are never reached.
        SuspendedWindowData data = suspendedWindowList.get(id);
        if (data == null) {
            Log.d("WebFloatModule", "getWindowData: " + suspendedWindowList);
            UniLogUtils.e("WebFloatModule", "悬浮窗不存在");
            throw new IllegalArgumentException("悬浮窗不存在");
        }
        return data;
    }

    private void createOverlayWindow(SuspendedWindowData windowData) {
        JSONObject settings = windowData.getSettings();
        Integer width = ((Integer) settings.get("width"));
        Integer height = ((Integer) settings.get("height"));
        WindowManager.LayoutParams layoutParams;
        // Builds the window params from the converted size, using TYPE_APPLICATION_OVERLAY on
        // Android O and later and TYPE_PHONE before that.
        layoutParams = new WindowManager.LayoutParams(width == null ? WindowManager.LayoutParams.WRAP_CONTENT : width, height == null ? WindowManager.LayoutParams.WRAP_CONTENT : height, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
        // The WindowManager is fetched once, on the first create, and shared by every window
        // afterwards.
        if (windowManager == null) {
            windowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        // Overwrites the FLAG_NOT_TOUCH_MODAL given to the constructor, so a new window cannot
        // take focus until setFocusable(true).
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        ViewGroup rootLayout = getView(windowData);

        // Clamps x into 0 to screen_width minus the new root's left edge, which is 0 until layout
        // runs. On a 1080 px wide screen, x = -20 gives 0 and x = 5000 gives 1080.
        Integer x = ((Integer) windowData.getSettings().get("x"));
        if (x != null) {
            x = Math.max(x, 0);
            x = Math.min(x, screen_width - rootLayout.getLeft());
            layoutParams.x = x;
        }

        Integer y = ((Integer) windowData.getSettings().get("y"));
        if (y != null) {
            y = Math.max(y, 0);
            y = Math.min(y, screen_height - rootLayout.getTop());
            layoutParams.y = y;
        }

        // TOP|LEFT makes x and y offsets from the top-left corner of the screen.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowData.setView(rootLayout);
        windowData.setLayoutParams(layoutParams);
        // Marked hidden to match the view not yet being attached; toggle(true) adds it.
        windowData.setVisible(false);
    }


    /**
     * Builds the view tree for one window: a vertical CustomLinearLayout holding an optional
     * StatusBarView and then the CustomWebView. Both views receive the window data.
     */
    private ViewGroup getView(SuspendedWindowData windowData) {
        JSONObject settings = windowData.getSettings();
        String url = ((String) settings.get("url"));

        Integer width = ((Integer) settings.get("width"));
        Integer height = ((Integer) settings.get("height"));

        Boolean toolbar = (Boolean) settings.get("toolbar");
        Boolean debug = ((Boolean) settings.get("debug"));
        Boolean transparent = ((Boolean) settings.get("transparent"));


        LinearLayout rootLayout = new CustomLinearLayout(mUniSDKInstance.getContext(), windowData);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(width == null ? ViewGroup.LayoutParams.MATCH_PARENT : width, height == null ? ViewGroup.LayoutParams.MATCH_PARENT : height);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        WebView webView = new CustomWebView(mWXSDKInstance.getContext(), windowData);

        ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(width == null ? ViewGroup.LayoutParams.WRAP_CONTENT : width, height == null ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
        webView.setLayoutParams(webViewParams);
        webView.getSettings().setJavaScriptEnabled(true);

        // A clear background lets the host screen show through wherever the page paints nothing.
        if (transparent != null && transparent) {
            webView.setBackgroundColor(0x00000000);
        }

        // Without a url, nothing is loaded and the injection client is not set; create always
        // supplies one.
        if (url != null) {
            webView.loadUrl(url);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);


                    // Runs on every page load. The script defines putCallback, which forwards to
                    // Android.callback, and getData, which installs a setter on
                    // window.receiveUpdateData that parses the value and passes it to the caller's
                    // callback. It sets the initial data from Android.getData on load, then
                    // appends the CSS, HTML and script taken from Generator.
                    String javascript = "javascript:(function() { \n" + "function putCallback(key, value) {\n" + "\tlet valueStr = JSON.stringify(value);\n" + "\tAndroid.callback(key, valueStr);\n" + "}\n" + "function getData(callback) { Object.defineProperty(window, 'receiveUpdateData', { set(value) { callback && typeof callback == 'function' && callback(JSON.parse(value)); } }); }\n" + "window.onload = () => { window.receiveUpdateData = JSON.parse(Android.getData()); };\n" + "Object.assign(window, {\n" + "\tputCallback: putCallback,\n" + "\tgetData: getData\n" + "});\n" + "const style = document.createElement('style');\n" + "style.innerHTML = Generator.getCssCode();\n" + "const head = document.querySelector('head');\n" + "head.appendChild(style);\n" + "const html = document.createElement('html');\n" + "html.innerHTML = Generator.getHtmlCode();\n" + "const body = document.querySelector('body');\n" + "body.appendChild(html);\n" + "const script = document.createElement('script');\n" + "script.innerHTML = Generator.getJavaScriptCode();\n" + "body.appendChild(script);\n" + "})()";

                    webView.evaluateJavascript(javascript, null);
                }
            });
        }

        // The names Generator and Android must match the objects the injected script calls;
        // MapData is exposed to page scripts as well.
        webView.addJavascriptInterface(new Generator(windowData, this), "Generator");
        webView.addJavascriptInterface(new NativeBridge(windowData, this), "Android");
        webView.addJavascriptInterface(new MapNavigation(mUniSDKInstance.getContext(), webView, rootLayout), "MapData");

        if (debug != null && debug) {
            // This static switch turns on remote debugging for every WebView in the app, not just
            // this window.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        StatusBarView statusBar = new StatusBarView(mUniSDKInstance.getContext(), windowData);

        statusBar.setCloseClick(new StatusBarView.CloseClick() {

            @Override
            public void click(View view) {
                // Removes the view entirely rather than fading it, so its parent becomes null and
                // a later show adds it again. The window entry itself stays in the map.
                WebFloatModule.this.windowManager.removeView(rootLayout);
                windowData.setVisible(false);
                if (windowData.getCallback() != null) {
                    windowData.getCallback().invokeAndKeepAlive(resJson.returnSuccess("close"));
                }
            }
        });
        // When the toolbar is added it comes before the WebView, which is why resize, changeURL
        // and reload look at child 1 in that case.
        if (toolbar != null && toolbar) {
            rootLayout.addView(statusBar);
        }
        rootLayout.addView(webView);
        return rootLayout;
    }
}

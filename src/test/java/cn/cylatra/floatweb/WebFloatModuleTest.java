/*
 * Tests WebFloatModule as hosted by HostActivity. Each test gets a fresh host and module, calls
 * module methods, then advances the paused main looper so fades and posted work complete. It then
 * checks window data, layout params, the WebView's shadow and what each callback recorded. The
 * create callback feeds heard, while other calls record into their own lists. The helpers all look
 * up the window with id "w1".
 */
package cn.cylatra.floatweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.cylatra.floatweb.layout.StatusBarView;
import cn.cylatra.floatweb.webapi.Generator;
import cn.cylatra.floatweb.webapi.MapNavigation;
import cn.cylatra.floatweb.webapi.NativeBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebFloatModuleTest {
    private HostActivity host;
    private WebFloatModule module;
    /** What the create callback hears. */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = host.addModule(new WebFloatModule());
    }

    /**
     * invoke and invokeAndKeepAlive are recorded alike, so tests check only what was sent.
     */
    static UniJSCallback recorder(List<Object> list) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                list.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                list.add(data);
            }
        };
    }

    /**
     * Advances the paused looper's clock, running tasks and animation frames due in that span;
     * tests expect 400 ms to finish a fade.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object last(List<Object> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Options use single-quoted JSON, which fastjson's parser accepts.
     */
    private void createShown(String options) {
        module.create(JSON.parseObject(options), recorder(heard));
        module.show("w1");
        idle(400);
    }

    private ViewGroup root() {
        return module.getWindowData("w1").getView();
    }

    private WebView webView() {
        // The page is the last child: after the toolbar when there is one, but not once the map
        // overlay has been added.
        return (WebView) root().getChildAt(root().getChildCount() - 1);
    }

    private ShadowWebView page() {
        return shadowOf(webView());
    }

    private WindowManager.LayoutParams params() {
        return module.getWindowData("w1").getLayoutParams();
    }

    @Test
    public void createAnswersIdAndBuildsTheWindow() {
        module.create(JSON.parseObject("{'id':'w1','html':'<b>hi</b>','width':100,'height':80,'x':10,'y':20}"), recorder(heard));

        assertEquals(JSON.parseObject("{'success':true,'msg':'创建成功','data':{'id':'w1'}}"), heard.get(0));
        // Without a url the page loads the bundled index.html, into which the html is injected
        // later through Generator.
        assertEquals("file:///android_asset/index.html", page().getLastLoadedUrl());
        assertEquals(1, root().getChildCount());
        assertEquals(100, params().width);
        assertEquals(80, params().height);
        assertEquals(10, params().x);
        assertEquals(20, params().y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type);
        // A created window stays hidden until show.
        assertFalse(module.getWindowData("w1").isVisible());

        module.create(JSON.parseObject("{'id':'w2','url':'https://example.org/a','toolbar':true}"), recorder(heard));
        ViewGroup root2 = module.getWindowData("w2").getView();
        // With toolbar true, the toolbar is child 0 and the page child 1.
        assertTrue(root2.getChildAt(0) instanceof StatusBarView);
        assertEquals("https://example.org/a", shadowOf((WebView) root2.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void createRejectsWhatIsNoUrl() {
        module.create(JSON.parseObject("{'id':'w1','url':'ftp://example.org/a'}"), recorder(heard));

        assertEquals(JSON.parseObject("{'success':false,'msg':'url Unable to find file path!'}"), heard.get(0));
    }

    @Test
    public void showFadesInAndHideFadesOut() {
        createShown("{'id':'w1'}");
        assertTrue(root().isAttachedToWindow());
        assertEquals(1f, root().getAlpha(), 0f);
        assertTrue(module.getWindowData("w1").isVisible());

        module.hide("w1");
        idle(400);
        // Hiding leaves the view in place with GONE visibility, so root() still works afterwards.
        assertEquals(View.GONE, root().getVisibility());
        assertFalse(module.getWindowData("w1").isVisible());

        // Toggling a hidden window shows it again with full alpha.
        module.toggle("w1", null);
        idle(400);
        assertEquals(View.VISIBLE, root().getVisibility());
        assertEquals(1f, root().getAlpha(), 0f);
    }

    @Test
    public void destroyTakesTheWindowOffAndUnknownIdsFail() {
        createShown("{'id':'w1'}");
        ViewGroup shown = root();
        List<Object> answers = new ArrayList<>();

        module.destroy(recorder(answers), "w1");
        // Idling briefly before checking lets any posted removal run.
        idle(10);
        assertEquals(JSON.parseObject("{'success':true}"), answers.get(0));
        assertFalse(shown.isAttachedToWindow());

        // A second destroy of the same id fails with the not-found message.
        module.destroy(recorder(answers), "w1");
        assertEquals(JSON.parseObject("{'success':false,'msg':'悬浮窗不存在'}"), answers.get(1));
        module.create(JSON.parseObject("{'id':'w2'}"), recorder(heard));
        module.hide("w2");
        // A window that was created but never shown can still be destroyed successfully.
        module.destroy(recorder(answers), "w2");
        assertEquals(JSON.parseObject("{'success':true}"), answers.get(2));

        createShown("{'id':'w1'}");
        ViewGroup first = root();
        // Creating with an id already in use detaches the window shown under that id.
        module.create(JSON.parseObject("{'id':'w1'}"), recorder(heard));
        idle(10);
        assertFalse(first.isAttachedToWindow());
        // show has no callback, so an unknown id surfaces as IllegalArgumentException.
        try {
            module.show("nope");
            throw new AssertionError("show of an unknown window");
        } catch (IllegalArgumentException e) {
            assertEquals("悬浮窗不存在", e.getMessage());
        }
    }

    @Test
    public void updateChangesTheWindowAndTellsTheCreateCallback() {
        createShown("{'id':'w1','data':{'n':1}}");
        List<Object> answers = new ArrayList<>();

        JSONObject change = JSON.parseObject("{'id':'w1','width':200,'x':30,'html':'<i>new</i>','dragType':3}");
        module.update(change, recorder(answers));
        assertEquals(JSON.parseObject("{'success':true,'msg':'success'}"), answers.get(0));
        // The create callback hears msg "update" with the whole change object as data.
        assertEquals(JSON.parseObject("{'success':true,'msg':'update'}").fluentPut("data", change), last(heard));
        assertEquals(200, params().width);
        assertEquals(30, params().x);
        assertEquals(3, module.getWindowData("w1").getSettings().getIntValue("dragType"));
        assertEquals("<i>new</i>", module.getWindowData("w1").getHtml());
        // The html change reloads the page once.
        assertEquals(1, page().getReloadInvocations());

        // The value a`b\c%41 holds a backtick, a backslash and a percent sign, which must all
        // survive the trip into a javascript: URL.
        JSONObject data = JSON.parseObject("{'s':'a`b\\\\c%41'}");
        module.update(JSON.parseObject("{'id':'w1'}").fluentPut("data", data), recorder(answers));
        assertEquals(data.toJSONString(), ((NativeBridge) page().getJavascriptInterface("Android")).getData());
        // The script sets receiveUpdateData to a JS string literal of the data's JSON, so
        // stripping prefix and suffix and parsing twice gives the data back.
        String script = page().getLastLoadedUrl();
        String prefix = "javascript:(function() { window.receiveUpdateData = ";
        assertTrue(script.startsWith(prefix));
        // The page's setter parses what it is given: the data's JSON text.
        assertEquals(data, JSON.parseObject((String) JSON.parse(script.substring(prefix.length(), script.length() - "; })()".length()))));
        // A data-only update reaches the page by script without reloading, while the css change
        // below reloads it.
        assertEquals(1, page().getReloadInvocations());
        module.update(JSON.parseObject("{'id':'w1','css':'i{}','data':{'n':3}}"), recorder(answers));
        assertEquals(2, page().getReloadInvocations());

        module.update(JSON.parseObject("{'id':'w1','url':'http://example.org/b'}"), recorder(answers));
        assertEquals("http://example.org/b", page().getLastLoadedUrl());

        // A url without a scheme is refused with the same message as create uses.
        module.update(JSON.parseObject("{'id':'w1','url':'example.org'}"), recorder(answers));
        assertEquals(JSON.parseObject("{'success':false,'msg':'url Unable to find file path!'}"), last(answers));
    }

    @Test
    public void resizeSetPositionAndUpdateFrameMoveTheWindow() {
        module.create(JSON.parseObject("{'id':'w1'}"), recorder(heard));
        // updateFrame changes the layout params of a window that is still hidden.
        module.updateFrame(JSON.parseObject("{'id':'w1','width':70,'y':9}"));
        assertEquals(70, params().width);
        assertEquals(9, params().y);
        module.show("w1");
        idle(400);
        assertTrue(root().isAttachedToWindow());

        module.resize(JSON.parseObject("{'id':'w1','width':120,'height':90}"));
        assertEquals(120, params().width);
        assertEquals(90, params().height);
        // resize sets the page's height along with the window's.
        assertEquals(90, webView().getLayoutParams().height);

        module.setPosition(JSON.parseObject("{'id':'w1','x':5,'y':6}"));
        assertEquals(5, params().x);
        assertEquals(6, params().y);

        module.updateFrame(JSON.parseObject("{'id':'w1','width':60,'x':7}"));
        assertEquals(60, params().width);
        assertEquals(7, params().x);
    }

    /**
     * Each event takes the current uptime and is recycled after dispatch; x and y serve as both
     * view and raw coordinates here.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag of the toolbar from (10, 10) in the view to (150, 200) on the screen. */
    private void drag(StatusBarView toolbar) {
        touch(toolbar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(toolbar, MotionEvent.ACTION_MOVE, 150, 200);
        touch(toolbar, MotionEvent.ACTION_UP, 150, 200);
        idle(400);
    }

    @Test
    public void toolbarDragsTheWindowAndDragType3SnapsIt() {
        createShown("{'id':'w1','toolbar':true,'width':100,'height':150}");
        StatusBarView toolbar = (StatusBarView) root().getChildAt(0);

        drag(toolbar);
        // Traced: the window moves to raw 150 minus the grab point 10, giving x = 140.
        assertEquals(140, params().x);

        module.setDragType(3, "w1");
        // setDragType passes only dragType, and the merge keeps the width given at create.
        assertEquals(100, module.getWindowData("w1").getSettings().getIntValue("width"));
        drag(toolbar);
        int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        // With dragType 3 the drop at x 150 ends with the window flush against the screen's right
        // edge.
        assertEquals(screenWidth - root().getWidth(), params().x);
    }

    /** Native graphics: the close mark's hit box comes from real text metrics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarCloseMarkClosesTheWindow() {
        createShown("{'id':'w1','toolbar':true,'width':200,'height':150}");
        StatusBarView toolbar = (StatusBarView) root().getChildAt(0);
        // The toolbar is drawn once onto a bitmap of its own size before the tap at 25 px from its
        // right edge and half its height.
        toolbar.draw(new Canvas(Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), Bitmap.Config.ARGB_8888)));

        touch(toolbar, MotionEvent.ACTION_DOWN, toolbar.getWidth() - 25, toolbar.getHeight() / 2f);
        idle(10);

        // Closing answers through the create callback, detaches the window and clears visible.
        assertEquals(JSON.parseObject("{'success':true,'msg':'close'}"), last(heard));
        assertFalse(root().isAttachedToWindow());
        assertFalse(module.getWindowData("w1").isVisible());
    }

    @Test
    public void setFocusableSetsTheFlagsOfAShownWindow() {
        module.create(JSON.parseObject("{'id':'w1'}"), recorder(heard));
        try {
            // Focus cannot be set before the window is shown.
            module.setFocusable(true, "w1");
            throw new AssertionError("focus on a hidden window");
        } catch (IllegalArgumentException expected) {
        }
        module.show("w1");
        idle(400);

        module.setFocusable(true, "w1");
        // The flags are replaced whole: true leaves exactly FLAG_NOT_TOUCH_MODAL and false leaves
        // exactly FLAG_NOT_FOCUSABLE.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, params().flags);
        module.setFocusable(false, "w1");
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params().flags);
    }

    @Test
    public void changeUrlReloadAndScriptsReachThePage() {
        createShown("{'id':'w1'}");

        module.changeURL("https://example.org/c", "w1");
        assertEquals("https://example.org/c", page().getLastLoadedUrl());
        module.reload("w1");
        assertEquals(1, page().getReloadInvocations());
        module.exeFunc("f()", "w1");
        // exeFunc loads the code as a javascript: URL as given, while evalJS wraps it in an
        // immediately called function.
        assertEquals("javascript:f()", page().getLastLoadedUrl());
        module.evalJS("x = 1", "w1");
        assertEquals("javascript:(function() { x = 1 })()", page().getLastLoadedUrl());
    }

    @Test
    public void thePageBridgesReachTheWindow() {
        createShown("{'id':'w1','html':'<b>hi</b>','css':'b{}','javaScript':'go()','data':{'n':1}}");
        WebView webView = webView();

        // Calling onPageFinished by hand stands in for the asset page loading, which triggers the
        // injection script.
        page().getWebViewClient().onPageFinished(webView(), "file:///android_asset/index.html");
        assertTrue(page().getLastEvaluatedJavascript().contains("html.innerHTML = Generator.getHtmlCode();"));
        Generator generator = (Generator) page().getJavascriptInterface("Generator");
        assertEquals("<b>hi</b>", generator.getHtmlCode());
        assertEquals("b{}", generator.getCssCode());
        assertEquals("go()", generator.getJavaScriptCode());

        NativeBridge bridge = (NativeBridge) page().getJavascriptInterface("Android");
        assertEquals("{\"n\":1}", bridge.getData());
        // The value text is parsed, so the create callback receives {a:[1,2]} as an object rather
        // than a string.
        bridge.callback("picked", "{\"a\":[1,2]}");
        assertEquals(JSON.parseObject("{'success':true,'msg':'callback','data':{'key':'picked','value':{'a':[1,2]}}}"),
                last(heard));

        ((MapNavigation) page().getJavascriptInterface("MapData")).setMapPosition(10, 20, 30, 40);
        idle(10);
        View overlay = root().getChildAt(root().getChildCount() - 1);
        assertEquals(webView.getX() + 10, overlay.getX(), 0f);
        // The fourth argument becomes the overlay's width and the third its height, offset by the
        // first from the page's x.
        assertEquals(40, overlay.getLayoutParams().width);
        assertEquals(30, overlay.getLayoutParams().height);
        // Scripts still reach the page held earlier, even though the overlay is now the root's
        // last child.
        module.evalJS("x = 1", "w1");
        assertEquals("javascript:(function() { x = 1 })()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void applyPermissionAsksAndHearsTheAnswer() {
        List<Object> granted = new ArrayList<>();
        List<Object> refused = new ArrayList<>();
        ShadowSettings.setCanDrawOverlays(false);

        // Without overlay permission the call returns false, tells the second callback and starts
        // the settings screen for a result.
        assertFalse(module.applyPermission(recorder(granted), recorder(refused)));
        assertEquals(JSON.parseObject("{'success':false,'msg':'打开悬浮窗权限请求'}"), refused.get(0));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(11111, request.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The result goes through HostActivity.onActivityResult to the module, which calls the
        // first callback with null.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, granted.size());
        assertNull(granted.get(0));

        // With permission already granted the call returns true and reports success at once.
        assertTrue(module.applyPermission(recorder(granted), recorder(refused)));
        assertEquals(JSON.parseObject("{'success':true,'msg':'已取得权限'}"), last(granted));
    }
}

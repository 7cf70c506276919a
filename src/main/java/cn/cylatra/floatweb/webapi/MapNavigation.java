/*
 * Lets page JavaScript mark a rectangle over the web view. Each setMapPosition call stores the
 * values and, on the UI thread, adds one more magenta view of that size to rootView, offset from
 * the web view's position; earlier views stay in place.
 */
package cn.cylatra.floatweb.webapi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MapNavigation {
    private static final String TAG = "MapNavigation";

    WebView webView;
    ViewGroup rootView;
    Context context;

    int x, y, height, width;

    public MapNavigation(Context context, WebView webView, ViewGroup rootView) {
        this.webView = webView;
        this.rootView = rootView;
        this.context = context;
    }

    /**
     * Calls arrive from page JavaScript on a thread other than the UI thread, so the view work is
     * posted through runOnUiThread, which needs the web view's context to be an Activity. Height
     * comes before width, and all values are pixels without density scaling.
     */
    @JavascriptInterface
    public void setMapPosition(int x, int y, int height, int width) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;

        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                webView.getLocationOnScreen(location);

                Log.d(TAG, "setMapPosition: webView.x=" + webView.getLeft());
                Log.d(TAG, "setMapPosition: webView.y=" + webView.getTop());
                View overlay = new View(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                overlay.setLayoutParams(params);
                overlay.setBackgroundColor(0xFFFF00FF);
                // getX and getY are in the web view's parent's coordinates, so the overlay lines
                // up with the web view when rootView is that parent.
                overlay.setX(webView.getX() + x);
                overlay.setY(webView.getY() + y);
                rootView.addView(overlay);

                Log.d(TAG, "setMapPosition: x=" + x);
                Log.d(TAG, "setMapPosition: y=" + y);
                Log.d(TAG, "setMapPosition: height=" + height);
                Log.d(TAG, "setMapPosition: width=" + width);
            }
        });
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }
}

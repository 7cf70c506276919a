/*
 * Draws a translucent black bar with a white "×" near its right end and acts as the drag handle of
 * a floating window. On attach it takes that window's root view and layout parameters from the
 * window data. Each touch then either calls the close callback or moves the window through the
 * WindowManager, keeping it inside the screen. The settings' dragType chooses how it moves, and
 * type 3 also slides the window to the nearer side edge on release.
 */
package cn.cylatra.floatweb.layout;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSONObject;

public class StatusBarView extends View {

    /**
     * Finger position inside this view at ACTION_DOWN; moves subtract it from raw coordinates so
     * the window keeps that offset under the finger.
     */
    float dx;
    float dy;
    int width;
    int height;

    View rootView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;

    private Paint paint;
    /**
     * Baseline position of the "×", set in onDraw and read by the touch hit test, so the close
     * area exists only after a first draw.
     */
    float closeX;
    float closeY;
    float closeWidth;
    float closeHeight;
    private int statusBarHeight;
    private int screen_width;
    private int screen_height;

    private JSONObject settings;
    private final SuspendedWindowData windowData;

    public StatusBarView(Context context, SuspendedWindowData windowData) {
        super(context);
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        this.windowData = windowData;
        this.settings = windowData.getSettings();

        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(70);
        closeWidth = paint.measureText("×");
        closeHeight = paint.descent() - paint.ascent();

        // The context must be an Activity; the screen size read here bounds dragging and edge
        // snapping.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float rx = event.getRawX();
        float ry = event.getRawY();

        int dragType = settings.getIntValue("dragType");
        // A value of 0, which getIntValue also gives for a missing key, means 2; only 2 and 3 move
        // the window, and only 3 snaps to an edge.
        if (dragType == 0) {
            dragType = 2;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit box is the glyph's width by one text line above its baseline; the drag
                // origin is recorded either way.
                if (x < (closeX + closeWidth) && x > closeX && y > (closeY - closeHeight) && y < closeY) {
                    if (closeClick != null) {
                        closeClick.click(this);
                    }
                } else {
                    performClick();
                }

                dx = x;
                dy = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int left = (int) (rx - dx);
                // Raw y is measured from the screen top, so the status bar height is taken off
                // before it becomes the window's y.
                int top = (int) (ry - dy) - statusBarHeight;

                // Clamped so that the whole window stays on the screen.
                int clampedX = Math.max(0, Math.min(left, screen_width - rootView.getWidth()));
                // Example: on a 1080 px wide screen with a 600 px wide window, a left of 700
                // becomes 480 and a left of -30 becomes 0.
                int clampedY = Math.max(0, Math.min(top, screen_height - rootView.getHeight()));
                if (dragType == 2 || dragType == 3) {
                    layoutParams.y = clampedY;
                    layoutParams.x = clampedX;
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragType == 3) {
                    ObjectAnimator animator;
                    int screenCenterX = screen_width / 2;

                    int targetX;
                    // On a 1080 px screen, a 400 px window at x 300 has its centre at 500, under
                    // 540, so it slides to 0; a centre of exactly 540 goes right.
                    if ((layoutParams.x + rootView.getWidth() / 2) >= screenCenterX) {
                        targetX = screen_width - rootView.getWidth();
                    } else {
                        targetX = 0;
                    }

                    // ofInt looks up a setter for "x" taking an int, which is setX(int) below, so
                    // each frame moves the floating window through layoutParams.x rather than
                    // moving this view.
                    animator = ObjectAnimator.ofInt(this, "x", layoutParams.x, targetX);
                    animator.setDuration(300);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN keeps the later move and up events coming here.
        return true;
    }

    public void setX(int x) {
        layoutParams.x = x;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // AT_MOST, as with wrap_content, fixes the bar at 100 px tall; the other modes keep the
        // spec's size.
        if (mode == MeasureSpec.AT_MOST) {
            height = 100;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x88000000);
        closeX = width - closeWidth - 20;
        // With height 100 and a closeHeight of 80, closeY is 100 - 40 + 20 = 80; closeX leaves 20
        // px at the right edge.
        closeY = height - closeHeight / 2 + 20;
        canvas.drawText("×", closeX, closeY, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        rootView = windowData.getView();
        layoutParams = windowData.getLayoutParams();
        super.onAttachedToWindow();
    }

    public void setCloseClick(CloseClick closeClick) {
        this.closeClick = closeClick;
    }

    private CloseClick closeClick;

    public interface CloseClick {
        void click(View view);
    }
}

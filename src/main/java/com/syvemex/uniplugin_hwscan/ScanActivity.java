/*
 * Runs a camera scanner that subclasses finish. onCreate reads the scanOptions JSON extra, builds
 * analyzer options and shows a full-screen SurfaceView. The camera is opened in onResume and
 * released in onPause. The preview starts only once both camera and surface exist, whichever comes
 * second. Each preview frame becomes a bitmap and is decoded, and only non-empty results reach the
 * subclass's onScan.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

/**
 * 相机扫码界面：相机在前台时打开、预览，逐帧识别 scanOptions.scanType 中的码
 */
public abstract class ScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Never null after onCreate, since a missing extra gives an empty object; subclasses read
     * flags such as continuous from it.
     */
    protected JSONObject scanOptions;
    private HmsScanAnalyzerOptions options;
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getIntent().getStringExtra("scanOptions");
        scanOptions = extra == null ? new JSONObject() : JSON.parseObject(extra);

        int[] scanTypes = new int[]{};
        if (scanOptions.containsKey("scanType")) {
            scanTypes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
        }
        HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
        // Without a scanType list every code type is accepted; otherwise the first type goes in
        // the required argument and the whole array in the rest.
        if (scanTypes.length > 0) {
            creator.setHmsScanTypes(scanTypes[0], scanTypes);
        } else {
            creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
        }
        options = creator.create();

        FrameLayout rootLayout = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        // Registering before setContentView ensures this activity hears surfaceCreated for the
        // first surface.
        surfaceView.getHolder().addCallback(this);
        rootLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // The surface may already exist after a pause and resume, so the preview starts here; on
        // the first start surfaceCreated starts it instead.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The frame callback is detached before release so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Left null so that a surface created while paused does not start a preview.
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that onResume waits for a new surface instead of drawing into a destroyed
        // one.
        surfaceHolder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 一帧 NV21 预览图，大小为相机的预览尺寸
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames still arrive after a subclass calls finish(); skipping them stops a second onScan
        // for the same result.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = HWScanUtils.convertToBitmap(size.width, size.height, data);
        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, frame, options);
        // Only frames with at least one code reach onScan, so subclasses can read hmsScans[0].
        if (hmsScans.length > 0) {
            onScan(hmsScans, frame);
        }
    }

    /**
     * 识别到码
     * @param frame 识别出码的那一帧
     */
    protected abstract void onScan(HmsScan[] hmsScans, Bitmap frame);
}

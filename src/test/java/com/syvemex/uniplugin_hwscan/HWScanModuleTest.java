/*
 * Runs each scan mode of the module end to end under Robolectric: a test calls hwScan, grants or
 * denies the permission prompt, runs whatever screen or picker the module started, feeds that
 * screen's result back to the host, and then checks the JSON the callback received. Every answer
 * is appended to heard, so most tests read last() while the continuous test counts them all.
 * Camera input is built by drawing generated QR bitmaps onto a white frame, converting it to grey
 * NV21 bytes and handing those to the screen's preview callback.
 */
package com.syvemex.uniplugin_hwscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import host.HostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HWScanModuleTest {
    private HostActivity host;
    private HWScanModule module;
    /**
     * Keeps every answer in arrival order, so a run that answers twice can be checked item by
     * item.
     */
    private final List<JSONObject> heard = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            heard.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = host.addModule(new HWScanModule());
    }

    private JSONObject last() {
        // With nothing heard this throws IndexOutOfBoundsException instead of failing an
        // assertion.
        return heard.get(heard.size() - 1);
    }

    private static Bitmap qr(String content) throws Exception {
        return ScanUtil.buildBitmap(content, HmsScan.QRCODE_SCAN_TYPE, 160, 160, null);
    }

    private static String base64(Bitmap bitmap) {
        // Uses the same data URI header that generatingCode's photo starts with, which is the form
        // Base64 mode is fed here.
        return "data:image/jpeg;base64," + HWScanUtils.bitmapToBase64(bitmap);
    }

    /** Calls hwScan and answers the permission request, as the user would. */
    private void scan(String scanOptions, int grant) {
        module.hwScan(JSON.parseObject("{'scanOptions':" + scanOptions + "}"), callback);
        // Pops at most one activity already started for a result, so the test's own next pop sees
        // what the permission answer started.
        shadowOf(host).getNextStartedActivityForResult();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Every requested permission gets the same result, handed to the activity as the system
        // would after the user answers.
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, grant);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    /** Starts the scan screen that the module asked for. */
    private <T extends ScanActivity> T screen(Class<T> type, ShadowActivity.IntentForResult request) {
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // Built from the module's own intent, so the screen sees whatever extras the module set.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** A camera frame (NV21, the camera's preview size) holding the codes side by side on white. */
    private static void showCamera(ScanActivity screen, Bitmap... codes) {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        Arrays.fill(pixels, Color.WHITE);
        int left = 20;
        for (Bitmap code : codes) {
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    pixels[(20 + y) * size.width + left + x] = code.getPixel(x, y);
                }
            }
            // Codes sit 20 px from the top and 40 px apart: two 160 px codes span x 20 to 179 and
            // 220 to 379, so the preview must be at least 380 wide and 180 tall.
            left += code.getWidth() + 40;
        }
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, hence
        // width times height times 3 / 2 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; the loop below overwrites only
        // the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // BT.601 luma weights in thousandths: white gives 255 and black gives 0.
            nv21[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        screen.onPreviewFrame(nv21, camera);
        camera.release();
    }

    private void answerHost(ShadowActivity.IntentForResult request, Activity screen) {
        // Delivers the screen's result code and intent to the host as the answer to the module's
        // request, as Android would once the screen finishes.
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void generatingCodeDrawsTheCodeAndNamesWhatIsMissing() throws Exception {
        module.generatingCode(JSON.parseObject("{'content':'hello','codeType':'QR','width':200,'height':200}"), callback);
        assertEquals("success", last().getString("msg"));
        String photo = last().getString("photo");
        assertTrue(photo.startsWith("data:image/jpeg;base64,"));
        // Reading the photo back in photo mode checks the drawn code itself, not only the answer's
        // shape.
        HmsScan[] found = ScanUtil.decodeWithBitmap(host, HWScanUtils.base64ToBitmap(photo),
                new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create());
        assertEquals("hello", found[0].getOriginalValue());

        // Each of these calls leaves out one required field and checks the message sent for it.
        module.generatingCode(JSON.parseObject("{'content':'hello','codeType':'QR','width':200}"), callback);
        assertEquals("请传入生成码的宽高", last().getString("msg"));
        module.generatingCode(JSON.parseObject("{'codeType':'QR','width':200,'height':200}"), callback);
        assertEquals("content不能为空", last().getString("msg"));
        module.generatingCode(JSON.parseObject("{'content':'hello','width':200,'height':200}"), callback);
        assertEquals("codeType不能为空", last().getString("msg"));
    }

    @Test
    public void defaultModeAnswersWithTheScanKitsResult() {
        scan("{'scanMode':'defaultMode','scanType':['QR']}", PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ScanUtil.ACTION_SCAN, request.intent.getAction());

        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScanUtil.RESULT, new HmsScan("kit", HmsScan.QRCODE_SCAN_TYPE)));
        assertEquals(JSON.parseObject("{'result':'kit'}"), last());
    }

    @Test
    public void customizedModeAnswersTheFirstCodeAndItsPhotoWhichClearCacheDeletes() throws Exception {
        scan("{'scanMode':'customizedMode','scanType':['QR']}", PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        CustomizedActivity screen = screen(CustomizedActivity.class, request);

        showCamera(screen, qr("first"));
        // One code is enough for the single-shot screen to finish itself.
        assertTrue(screen.isFinishing());
        answerHost(request, screen);
        assertEquals("first", last().getString("result"));
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, last().getJSONObject("codeTypeData").getIntValue("scanType"));
        String photo = last().getString("pothoPath");
        assertTrue(photo.startsWith("file://"));
        assertTrue(new File(photo.substring(7)).exists());

        module.clearCacheWithFilePath(photo, callback);
        assertEquals(JSON.parseObject("{'result':true}"), last());
        assertFalse(new File(photo.substring(7)).exists());
        module.clearCacheWithFilePath("", callback);
        assertEquals(JSON.parseObject("{'result':false}"), last());
    }

    @Test
    public void continuousCustomizedScanSendsEachCodeThroughTheReceiver() throws Exception {
        scan("{'scanMode':'customizedMode','continuous':true}", PackageManager.PERMISSION_GRANTED);
        CustomizedActivity screen = screen(CustomizedActivity.class, shadowOf(host).getNextStartedActivityForResult());

        showCamera(screen, qr("one"));
        showCamera(screen, qr("two"));
        // Runs pending main-looper work so answers delivered through it are in heard before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        // Continuous mode keeps the screen open and answers once per frame, in frame order.
        assertFalse(screen.isFinishing());
        assertEquals(2, heard.size());
        assertEquals("one", heard.get(0).getString("result"));
        assertEquals("two", heard.get(1).getString("result"));
        assertTrue(heard.get(1).getString("pothoPath").startsWith("file://"));
    }

    @Test
    public void multiProcessorModeAnswersOneCodeOrAList() throws Exception {
        scan("{'scanMode':'multiProcessorMode'}", PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        MulitiprocessorActivity screen = screen(MulitiprocessorActivity.class, request);
        showCamera(screen, qr("left"), qr("right"));
        answerHost(request, screen);
        // The sort keeps the check independent of the order in which the two codes are listed.
        assertEquals(Arrays.asList("left", "right"), last().getJSONArray("result").stream().sorted().toList());

        // A second screen from the same request intent reuses the mode without another hwScan
        // call; with one code the result is a plain string.
        screen = screen(MulitiprocessorActivity.class, request);
        showCamera(screen, qr("alone"));
        answerHost(request, screen);
        assertEquals(JSON.parseObject("{'result':'alone'}"), last());
    }

    @Test
    public void bitmapModeDecodesThePickedImage() throws Exception {
        scan("{'scanMode':'BitmapMode','scanType':['QR','EAN-13']}", PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // BitmapMode opens the system image picker rather than a scan screen.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr("picked").compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver serves these PNG bytes for the picked URI, so opening it yields the drawn
        // code.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(JSON.parseObject("{'result':'picked'}"), last());
    }

    @Test
    public void base64ModeDecodesThePicture() throws Exception {
        // Base64 mode decodes the picture right after the permission answer, with no screen or
        // picker to run.
        scan("{'scanMode':'Base64','pictureBase64':'" + base64(qr("inline")) + "'}", PackageManager.PERMISSION_GRANTED);

        assertEquals(JSON.parseObject("{'result':'inline'}"), last());
    }

    @Test
    public void deniedPermissionsOrNoScanModeStartNothing() {
        // Both calls are covered by the two assertions below: no activity started for a result and
        // no answer at all.
        scan("{'scanMode':'customizedMode'}", PackageManager.PERMISSION_DENIED);
        scan("{'scanType':['QR']}", PackageManager.PERMISSION_GRANTED);

        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(heard.isEmpty());
    }
}

/*
 * Exposes barcode scanning and code generation to JavaScript and sends each result back through a
 * callback. hwScan stores the callback and scan options, then asks for camera and storage
 * permissions. onRequestPermissionsResult reads scanOptions.scanMode and does one of five things:
 * starts the default scanner, launches CustomizedActivity or MulitiprocessorActivity, opens an
 * image picker, or decodes a Base64 picture on the spot. onActivityResult matches the returned
 * request code to the mode that was started, and MyReceiver forwards broadcast results. Both reply
 * through the shared mCallback, so each hwScan call replaces the callback and options of the
 * previous one.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class HWScanModule extends UniModule {
    private final String TAG = "HWScanModule";
    private final int REQUEST_CODE_SCAN = 100;
    /**
     * Set by hwScan and read later, when the permission result arrives and again in the
     * BITMAP_SCAN result, so it must already be set by then.
     */
    private JSONObject scanOptions;
    /**
     * Callback from the latest hwScan call; invokeAndKeepAlive keeps it usable, so one scan
     * session can report more than once.
     */
    private UniJSCallback mCallback;
    /**
     * Created once and reused by every default-mode scan; its scan types are set again on each
     * use.
     */
    private HmsScanAnalyzerOptions.Creator creator;
    private int[] res;
    /**
     * Registered at most once, on the first customizedMode scan, and unregistered in
     * onActivityDestroy.
     */
    private MyReceiver receiver;

    /**
     * onActivityResult tells modes apart only by these request codes, so they must stay distinct
     * from each other and from REQUEST_CODE_SCAN.
     */
    final int CAMERA_REQ_CODE = 2;
    /**
     * Must equal the number of permissions requested in hwScan, because the grant check requires
     * exactly that many results.
     */
    final int PERMISSIONS_LENGTH = 3;
    final int CUSTOMIZED_SCAN = 0x1115;
    public final int MULTIPROCESSOR_SCAN = 0x1116;
    final int BITMAP_SCAN = 0x1117;

    @UniJSMethod(uiThread = true)
    public void generatingCode(JSONObject options, UniJSCallback callback) {
        JSONObject data = new JSONObject();
        // Each failed check sends a message and returns, so the JS side gets exactly one reply per
        // call. Width and height are only checked for presence, not for their values.
        if (!options.containsKey("width") || !options.containsKey("height")) {
            data.put("msg", "请传入生成码的宽高");
            callback.invokeAndKeepAlive(data);
            return;
        }
        if (!options.containsKey("content") || TextUtils.isEmpty(options.getString("content"))) {
            data.put("msg", "content不能为空");
            callback.invokeAndKeepAlive(data);
            return;
        }
        if (!options.containsKey("codeType") || TextUtils.isEmpty(options.getString("codeType"))) {
            data.put("msg", "codeType不能为空");
            callback.invokeAndKeepAlive(data);
            return;
        }
        String content = options.getString("content");
        int width = options.getIntValue("width");
        int height = options.getIntValue("height");
        // A name that matches no known type comes back as -500, and that value is passed to
        // buildBitmap.
        int codeType = HWScanUtils.searchCodeTypeWithStr(options.getString("codeType"));
        try {
            // The reply is a data URI: prefixStr followed by the Base64 text of the generated
            // bitmap compressed as JPEG.
            String photo = prefixStr + HWScanUtils.bitmapToBase64(
                    ScanUtil.buildBitmap(content, codeType, width, height, null));

            data.put("msg", "success");
            data.put("photo", photo);
            callback.invokeAndKeepAlive(data);
        } catch (WriterException e) {
            e.printStackTrace();
            data.put("msg", e.getMessage());
            callback.invokeAndKeepAlive(data);
        }
    }


    /**
     * Starts no scan here. It only saves state and requests permissions; the scan itself begins in
     * onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = true)
    public void hwScan(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "hwScan: " + options);
        this.mCallback = callback;
        // Without a "scanOptions" key, the value from an earlier call stays in place. If there
        // never was one, the permission handler does nothing.
        if (options != null && options.containsKey("scanOptions")) {
            scanOptions = options.getJSONObject("scanOptions");
        }
        // The order matters: the grant check reads grantResults[0..2] in this order.
        String[] PERMISSIONS_CAMERA = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ((Activity) mUniSDKInstance.getContext()).requestPermissions(PERMISSIONS_CAMERA, CAMERA_REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理扫码结果
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            Parcelable parcelable = data.getParcelableExtra("SCAN_RESULT");
            if (parcelable != null) {
                HmsScan hmsScan = (HmsScan) parcelable;
                JSONObject scanData = new JSONObject();
                scanData.put("result", hmsScan.getOriginalValue());
                mCallback.invokeAndKeepAlive(scanData);
            }
        }
        // "pothoPath" is added only when non-empty. "codeTypeData" arrives as a JSON string and is
        // parsed into an object before it is sent.
        if (requestCode == CUSTOMIZED_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject scanData = new JSONObject();
            scanData.put("result", data.getStringExtra("result"));
            if (!TextUtils.isEmpty(data.getStringExtra("pothoPath"))) {
                Log.d(TAG, "onActivityResult: " + data.getStringExtra("pothoPath"));
                scanData.put("pothoPath", data.getStringExtra("pothoPath") == null ? "" : data.getStringExtra("pothoPath"));
            }
            if (data.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(data.getStringExtra("codeTypeData"))) {
                scanData.put("codeTypeData", JSONObject.parseObject(data.getStringExtra("codeTypeData")));
            }
            mCallback.invokeAndKeepAlive(scanData);
        }
        if (requestCode == BITMAP_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            //Init scanning mode
            HmsScanAnalyzerOptions.Creator options = new HmsScanAnalyzerOptions.Creator();
            // No "scanType" key leaves this empty, which selects ALL_SCAN_TYPE below.
            int[] scanTypes = new int[]{};
            if (scanOptions.containsKey("scanType")) {
                scanTypes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
            }
            if (scanTypes.length > 0) {
                // Unlike default mode, a single type also uses the two-argument form; for example
                // [QR] becomes (QR, [QR]).
                options.setHmsScanTypes(scanTypes[0], scanTypes);
            } else {
                options.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
            }
            HmsScan[] hmsScans;
            try {
                // The picked image URI from the picker is loaded, then decoded in photo mode.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(),
                        data.getData());
                //SDK mode decoding method
                hmsScans = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap,
                        //Setting Parameters
                        options.setPhotoMode(true).create());
                //Return result analysis
                if (hmsScans != null && hmsScans.length > 0) {
                    // Only the first decoded code is reported. No hits, an empty value or an
                    // IOException sends nothing to JS.
                    if (hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                        JSONObject scanData = new JSONObject();
                        scanData.put("result", hmsScans[0].getOriginalValue());
                        mCallback.invokeAndKeepAlive(scanData);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (requestCode == MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            JSONObject scanData = new JSONObject();
            // The "list" flag chooses between a string-list result and a single string under the
            // same "result" key.
            if (data.getBooleanExtra("list", false)) {
                Log.d(TAG, "onActivityResult: " + data.getStringArrayListExtra("result"));
                scanData.put("result", data.getStringArrayListExtra("result"));
            } else {
                scanData.put("result", data.getStringExtra("result"));
            }
            mCallback.invokeAndKeepAlive(scanData);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQ_CODE) {
            if (grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                if (scanOptions != null) {
                    int[] scanTypes = new int[]{};
                    if (scanOptions.containsKey("scanType")) {
                        scanTypes = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
                    }
                    if ("defaultMode".equals(scanOptions.getString("scanMode"))) {
                        // Creates the creator and sets the scanning mode and scanning format.
                        if (creator == null) {
                            creator = new HmsScanAnalyzerOptions.Creator();
                        }
                        if (scanTypes.length > 0) {
                            // One type uses the one-argument form. Several types pass the first
                            // plus the full array; for example ["QR","EAN-13"] converts to [EAN13,
                            // QR], giving setHmsScanTypes(EAN13, [EAN13, QR]).
                            if (scanTypes.length == 1) {
                                creator.setHmsScanTypes(scanTypes[0]);
                            } else {
                                creator.setHmsScanTypes(scanTypes[0], scanTypes);
                            }
                        } else {
                            creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
                        }

                        HmsScanAnalyzerOptions options = creator
                                .setViewType(1)         //额外扩展功能（可选）
                                .create();
                        //Calling Scan Kit
                        ScanUtil.startScan((Activity) mUniSDKInstance.getContext(), REQUEST_CODE_SCAN, options);
                    } else if ("customizedMode".equals(scanOptions.getString("scanMode"))) {
                        if (receiver == null) {
                            receiver = new MyReceiver();
                            // The overload that takes flags exists from API 33;
                            // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
                            if (Build.VERSION.SDK_INT >= 33) {
                                mUniSDKInstance.getContext().registerReceiver(receiver,
                                        new IntentFilter(MyReceiver.ACTION), Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                mUniSDKInstance.getContext().registerReceiver(receiver,
                                        new IntentFilter(MyReceiver.ACTION));
                            }
                        }
                        Intent customizedIntent = new Intent();
                        // The options travel as a JSON string, so the activity gets the same
                        // configuration that JS passed in.
                        customizedIntent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                        customizedIntent.setClass(mUniSDKInstance.getContext(), CustomizedActivity.class);
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(customizedIntent, CUSTOMIZED_SCAN);
                    } else if ("multiProcessorMode".equals(scanOptions.getString("scanMode"))) {
                        Intent mulitiprocessorIntent = new Intent();
                        mulitiprocessorIntent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                        mulitiprocessorIntent.putExtra("mode", 3);
                        mulitiprocessorIntent.setClass(mUniSDKInstance.getContext(), MulitiprocessorActivity.class);
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mulitiprocessorIntent, MULTIPROCESSOR_SCAN);
                    } else if ("BitmapMode".equals(scanOptions.getString("scanMode"))) {
                        // The chosen image comes back under BITMAP_SCAN and is decoded in
                        // onActivityResult.
                        final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(photoPickerIntent, BITMAP_SCAN);
                    } else if ("Base64".equals(scanOptions.getString("scanMode"))) {
                        // Decodes synchronously here, always with every scan type, so "scanType"
                        // has no effect in this mode. It replies only when the first hit has a
                        // non-empty value.
                        String pictureBase64= scanOptions.getString("pictureBase64");
                        Log.d(TAG, "onRequestPermissionsResult: "+pictureBase64+scanOptions);
                        Bitmap bitmap= HWScanUtils.base64ToBitmap(pictureBase64);
                        //SDK mode decoding method
                        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(),bitmap,
                                //Setting Parameters
                                new HmsScanAnalyzerOptions.Creator()
                                        .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
                                        .setPhotoMode(true)
                                        .create());
                        //Return result analysis
                        if (hmsScans != null && hmsScans.length > 0) {
                            if (hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                                JSONObject scanData = new JSONObject();
                                scanData.put("result", hmsScans[0].getOriginalValue());
                                mCallback.invokeAndKeepAlive(scanData);
                            }
                        }
                    }
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void clearCacheWithFilePath(String filePath,UniJSCallback callback) {
        JSONObject scanData = new JSONObject();
        if (filePath==null||TextUtils.isEmpty(filePath)) {
            scanData.put("result", false);
        }else{
            if (filePath.contains("file://")) {
                filePath = filePath.substring(7, filePath.length());
            }
            File file = new File(filePath);
            // delete returns false when the file is missing or cannot be removed, and that value
            // is sent as the result.
            boolean deleted = file.delete();
            Log.d(TAG, "clearCacheWithFilePath: "+filePath);
            Log.d(TAG, "结果: "+deleted);
            scanData.put("result", deleted);
        }

        callback.invokeAndKeepAlive(scanData);
    }

    @Override
    public void onActivityDestroy() {
        if (receiver != null) {
            // Unregistering matches the one registration made in customizedMode.
            mUniSDKInstance.getContext().unregisterReceiver(receiver);
        }
        super.onActivityDestroy();
    }

    /**
     * Prefix added by generatingCode; base64ToBitmap strips this same prefix when reading an image
     * back.
     */
    private final String prefixStr = "data:image/jpeg;base64,";

    /**
     * Forwards the "result" extra of each broadcast to mCallback, and drops it if no hwScan call
     * has set a callback yet. Like the CUSTOMIZED_SCAN branch, it parses "codeTypeData" and adds
     * "pothoPath" only when non-empty.
     */
    public class MyReceiver extends BroadcastReceiver {
        /**
         * A sender's intent must use exactly this action, or the filter registered in
         * customizedMode will not match it.
         */
        public static final String ACTION = "com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (mCallback != null) {
                JSONObject scanData = new JSONObject();
                scanData.put("result", result);
                if (intent.getStringExtra("codeTypeData") != null && !TextUtils.isEmpty(intent.getStringExtra("codeTypeData"))) {
                    scanData.put("codeTypeData", JSONObject.parseObject(intent.getStringExtra("codeTypeData")));
                }
                if (intent.getStringExtra("pothoPath") != null && !TextUtils.isEmpty(intent.getStringExtra("pothoPath"))) {
                    scanData.put("pothoPath", intent.getStringExtra("pothoPath"));
                }
                mCallback.invokeAndKeepAlive(scanData);
            }
        }
    }
}

/*
 * Handles recognised codes for ScanActivity using only the first code of a frame. It puts the code
 * value, a JPEG of the frame and the scan type as JSON into an Intent. In continuous mode it
 * broadcasts that Intent to this app's HWScanModule receiver and stays open. Otherwise it returns
 * the Intent as RESULT_OK and finishes.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 自定义扫码：返回第一个码、码类型和那一帧的照片；continuous 为 true 时不关闭，每个码以广播发给 HWScanModule
 */
public class CustomizedActivity extends ScanActivity {
    /**
     * Starts null, so the first code always passes the repeat check.
     */
    private String lastResult;

    @Override
    protected void onScan(HmsScan[] hmsScans, Bitmap frame) {
        HmsScan hmsScan = hmsScans[0];
        boolean continuous = scanOptions.getBooleanValue("continuous");
        // Preview frames keep showing the same code, so without this check every frame would
        // broadcast; A, A, B, A sends A, B, A.
        if (continuous && hmsScan.getOriginalValue().equals(lastResult)) {
            return;
        }
        lastResult = hmsScan.getOriginalValue();

        Intent intent = new Intent();
        intent.putExtra("result", hmsScan.getOriginalValue());
        intent.putExtra("pothoPath", savePhoto(frame));
        JSONObject codeTypeData = new JSONObject();
        codeTypeData.put("scanType", hmsScan.getScanType());
        intent.putExtra("codeTypeData", codeTypeData.toJSONString());

        if (continuous) {
            intent.setAction(HWScanModule.MyReceiver.ACTION);
            // Restricting the broadcast to this app's package keeps the receiver from needing an
            // exported filter.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 照片存入缓存目录，返回 file:// 路径；失败时为 null
     */
    private String savePhoto(Bitmap frame) {
        // Each call writes a new file named by the current millisecond, so repeated scans do not
        // overwrite earlier photos.
        File file = new File(getCacheDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return "file://" + file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

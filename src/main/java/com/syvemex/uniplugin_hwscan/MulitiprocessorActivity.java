/*
 * Returns every code in the first frame that has any, then finishes. One code comes back as a
 * string under "result". Several codes set "list" to true and put a string list under the same
 * key, so readers must check "list" first.
 */
package com.syvemex.uniplugin_hwscan;

import android.content.Intent;
import android.graphics.Bitmap;

import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;

/**
 * 多码识别：一帧中的一个码返回 result 字符串，多个码返回 list 为 true、result 为码值列表
 */
public class MulitiprocessorActivity extends ScanActivity {

    @Override
    protected void onScan(HmsScan[] hmsScans, Bitmap frame) {
        Intent intent = new Intent();
        // hmsScans is never empty here, because ScanActivity calls onScan only when the decode
        // found something.
        if (hmsScans.length == 1) {
            intent.putExtra("result", hmsScans[0].getOriginalValue());
        } else {
            ArrayList<String> result = new ArrayList<>();
            for (HmsScan hmsScan : hmsScans) {
                result.add(hmsScan.getOriginalValue());
            }
            intent.putExtra("list", true);
            intent.putStringArrayListExtra("result", result);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}

/*
 * Static helpers that turn code-type names from JavaScript into Scan Kit type constants and move
 * images between Bitmap and Base64. scanTypeConversion builds the type array used for scanning,
 * and searchCodeTypeWithStr picks the single type used for generation. bitmapToBase64 and
 * base64ToBitmap handle each direction of the Base64 image text. convertToBitmap turns an NV21
 * camera frame into a Bitmap by way of JPEG.
 */
package com.syvemex.uniplugin_hwscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HWScanUtils {
    /**
     * The output follows the order of these checks, not the input order. Unknown names are skipped
     * and repeated names appear once; for example ["QR","Code39","QR"] gives [CODE39, QR]. An
     * empty result means "all types" to the callers.
     */
    public static int[] scanTypeConversion(JSONArray jsonArray) {
        List<Integer> list = new ArrayList<>();
        if (jsonArray.contains("Code128")) {
            list.add(HmsScan.CODE128_SCAN_TYPE);
        }
        if (jsonArray.contains("Code39")) {
            list.add(HmsScan.CODE39_SCAN_TYPE);
        }
        if (jsonArray.contains("Code93")) {
            list.add(HmsScan.CODE93_SCAN_TYPE);
        }
        if (jsonArray.contains("Codabar")) {
            list.add(HmsScan.CODABAR_SCAN_TYPE);
        }
        if (jsonArray.contains("EAN-13")) {
            list.add(HmsScan.EAN13_SCAN_TYPE);
        }
        if (jsonArray.contains("EAN-8")) {
            list.add(HmsScan.EAN8_SCAN_TYPE);
        }
        if (jsonArray.contains("ITF14")) {
            list.add(HmsScan.ITF14_SCAN_TYPE);
        }
        if (jsonArray.contains("UPC-A")) {
            list.add(HmsScan.UPCCODE_A_SCAN_TYPE);
        }
        if (jsonArray.contains("UPC-E")) {
            list.add(HmsScan.UPCCODE_E_SCAN_TYPE);
        }
        if (jsonArray.contains("QR")) {
            list.add(HmsScan.QRCODE_SCAN_TYPE);
        }
        if (jsonArray.contains("PDF417")) {
            list.add(HmsScan.PDF417_SCAN_TYPE);
        }
        if (jsonArray.contains("Aztec")) {
            list.add(HmsScan.AZTEC_SCAN_TYPE);
        }
        if (jsonArray.contains("DataMatrix")) {
            list.add(HmsScan.DATAMATRIX_SCAN_TYPE);
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Exact, case-sensitive match on a non-null name. Anything else returns -500.
     */
    public static int searchCodeTypeWithStr(String type) {
        int resultCode = -500;
        if (type.equals("Code128")) {
            resultCode = HmsScan.CODE128_SCAN_TYPE;
        } else if (type.equals("Code39")) {
            resultCode = HmsScan.CODE39_SCAN_TYPE;
        } else if (type.equals("Code93")) {
            resultCode = HmsScan.CODE93_SCAN_TYPE;
        } else if (type.equals("Codabar")) {
            resultCode = HmsScan.CODABAR_SCAN_TYPE;
        } else if (type.equals("DataMatrix")) {
            resultCode = HmsScan.DATAMATRIX_SCAN_TYPE;
        } else if (type.equals("Aztec")) {
            resultCode = HmsScan.AZTEC_SCAN_TYPE;
        } else if (type.equals("PDF417")) {
            resultCode = HmsScan.PDF417_SCAN_TYPE;
        } else if (type.equals("QR")) {
            resultCode = HmsScan.QRCODE_SCAN_TYPE;
        } else if (type.equals("UPC-E")) {
            resultCode = HmsScan.UPCCODE_E_SCAN_TYPE;
        } else if (type.equals("UPC-A")) {
            resultCode = HmsScan.UPCCODE_A_SCAN_TYPE;
        } else if (type.equals("ITF14")) {
            resultCode = HmsScan.ITF14_SCAN_TYPE;
        } else if (type.equals("EAN-8")) {
            resultCode = HmsScan.EAN8_SCAN_TYPE;
        } else if (type.equals("EAN-13")) {
            resultCode = HmsScan.EAN13_SCAN_TYPE;
        }
        return resultCode;
    }

    public static Bitmap convertToBitmap(int w, int h, byte[] data) {
        // data must hold an NV21 frame of w by h. The whole frame is compressed to JPEG at quality
        // 100 and then decoded back into a Bitmap.
        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
    }

    public static int maximization(int a, int b) {
        // Returns the larger value, or b when the two are equal, which is the same number.
        return a > b ? a : b;
    }

    public static int minimization(int a, int b) {
        // Returns the smaller value, or a when the two are equal.
        return a > b ? b : a;
    }

    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // toByteArray still works after close, because closing a ByteArrayOutputStream has
                // no effect.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        if (!TextUtils.isEmpty(base64Data)) {
            // Strips a PNG (22 characters) or JPEG (23 characters) data-URI prefix; for example
            // "data:image/png;base64,AAAA" becomes "AAAA". Other prefixes are left in place.
            if (base64Data.contains("data:image/png;base64,")) {
                base64Data = base64Data.substring(22);
            }
            if (base64Data.contains("data:image/jpeg;base64,")) {
                base64Data = base64Data.substring(23);
            }
        }
        try {
            // If the text fails to decode, the catch returns null; decodeByteArray also returns
            // null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

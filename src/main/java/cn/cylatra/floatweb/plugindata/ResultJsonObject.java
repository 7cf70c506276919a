/*
 * Builds the JSON objects that callbacks receive. success is always present, while msg and data
 * appear only when non-null. So returnSuccess() yields {success:true} and returnFailed("x") yields
 * {success:false, msg:"x"}.
 */
package cn.cylatra.floatweb.plugindata;

import com.alibaba.fastjson.JSONObject;

/**
 * 回调结果 {success, msg, data}
 */
public class ResultJsonObject {

    public JSONObject returnSuccess() {
        return result(true, null, null);
    }

    public JSONObject returnSuccess(String msg) {
        return result(true, msg, null);
    }

    public JSONObject returnSuccess(JSONObject data, String msg) {
        return result(true, msg, data);
    }

    public JSONObject returnFailed(String msg) {
        return result(false, msg, null);
    }

    private JSONObject result(boolean success, String msg, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        // A null msg or data is left out, not stored as null, so callers comparing whole objects
        // see only the keys that were given.
        if (msg != null) {
            result.put("msg", msg);
        }
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}

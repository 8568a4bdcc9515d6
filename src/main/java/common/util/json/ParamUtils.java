package common.util.json;

import android.text.TextUtils;

import common.debug.log.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamUtils {

    /**
     * The keys and values of JSON object text, values as text; empty or unreadable text gives an
     * empty map.
     */
    public static Map<String, String> toHeaderMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            LogUtils.log("ParamUtils", "unreadable params: " + json);
        }
        return map;
    }
}

package org.vp.android.apps.search.common.helpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Conversions from org.json objects to the maps and lists the app reads with HashMapHelper.
 */
public class JsonHelper {

    /**
     * Recursive: objects become maps, arrays lists, JSONObject.NULL a null value. A null
     * argument gives an empty map.
     */
    public static HashMap<String, Object> jsonObjectToHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(json.opt(key)));
            }
        }
        return map;
    }

    static Object fromJson(Object o) {
        if (o instanceof JSONObject) {
            return jsonObjectToHashMap((JSONObject) o);
        }
        if (o instanceof JSONArray) {
            JSONArray ja = (JSONArray) o;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ja.length(); i++) {
                list.add(fromJson(ja.opt(i)));
            }
            return list;
        }
        return o == JSONObject.NULL ? null : o;
    }

    /**
     * optString semantics; missing, NULL or a null json gives "".
     */
    public static String getString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * optInt semantics; missing, non-numeric or a null json gives 0.
     */
    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }
}

package org.vp.android.apps.search.common.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Null-safe typed reads from the maps that JsonHelper builds. A null map, a missing key or a null
 * value gives the default.
 */
public class HashMapHelper {

    private static final String _TAG = HashMapHelper.class.getName();

    private static Object get(HashMap<String, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    /**
     * Never null: a missing value gives "", any other value its text.
     */
    public static String getString(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        return o == null ? "" : o.toString();
    }

    /**
     * A String is true for YES, Y, TRUE or 1 (any case); a Number when non-zero.
     */
    public static boolean getBoolean(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("TRUE") || s.equals("1");
        }
        return false;
    }

    public static int getInt(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return o instanceof String ? StringHelper.intValue((String) o) : 0;
    }

    public static double getDouble(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        return o instanceof Number || o instanceof String ? StringHelper.doubleValue(o) : 0.0;
    }

    public static float getFloat(HashMap<String, ?> map, String key) {
        return (float) getDouble(map, key);
    }

    /**
     * The stored list itself (callers edit it in place), or a new empty list that is not put
     * into the map.
     */
    public static ArrayList getArrayList(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        return o instanceof ArrayList ? (ArrayList) o : new ArrayList();
    }

    /**
     * The stored map itself, or a new empty map that is not put into the map.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getHashMap(HashMap<String, ?> map, String key) {
        Object o = get(map, key);
        return o instanceof HashMap ? (HashMap<String, Object>) o : new HashMap<String, Object>();
    }

    /**
     * Element index when it is a map; otherwise (null list, index out of range) a new empty map.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getHashMap(ArrayList<?> list, int index) {
        Object o = list != null && index >= 0 && index < list.size() ? list.get(index) : null;
        return o instanceof HashMap ? (HashMap<String, Object>) o : new HashMap<String, Object>();
    }

    /**
     * Recursive conversion, the inverse of JsonHelper.jsonObjectToHashMap. A null value is kept
     * as JSONObject.NULL.
     */
    public static JSONObject hashMapToJsonObject(HashMap<String, ?> map) {
        return map == null ? new JSONObject() : (JSONObject) toJson(map);
    }

    static Object toJson(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof Map) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                try {
                    jo.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (JSONException je) {
                    VPLog.w(_TAG, "Skipped key " + e.getKey() + ": " + je.toString());
                }
            }
            return jo;
        }
        if (o instanceof List || o.getClass().isArray()) {
            JSONArray ja = new JSONArray();
            int n = o instanceof List ? ((List<?>) o).size() : Array.getLength(o);
            for (int i = 0; i < n; i++) {
                ja.put(toJson(o instanceof List ? ((List<?>) o).get(i) : Array.get(o, i)));
            }
            return ja;
        }
        if (o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        return String.valueOf(o);
    }
}

package org.vp.android.apps.search.common.helpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * URL encoding and query-string parsing (UTF-8).
 */
public class URLHelper {

    private static final String _TAG = URLHelper.class.getName();

    /**
     * Encodes a query component; null gives "".
     */
    public static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Decodes a query component; malformed input is returned unchanged, null gives "".
     */
    public static String decode(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The decoded fields of the query after the first '?'. Each pair splits on its first '=';
     * the last of duplicate keys wins.
     */
    public static HashMap<String, Object> mapWithContentsOfURL(String url) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return map;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /**
     * The same fields as a JSONObject of Strings; no query gives an empty object.
     */
    public static JSONObject jsonWithContentsOfURL(String url) {
        JSONObject jo = new JSONObject();
        for (Map.Entry<String, Object> e : mapWithContentsOfURL(url).entrySet()) {
            try {
                jo.put(e.getKey(), e.getValue());
            } catch (JSONException je) {
                VPLog.w(_TAG, je.toString());
            }
        }
        return jo;
    }
}

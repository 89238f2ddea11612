package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps a map as JSON in the app's private SharedPreferences, under a preferences name and an
 * alias.
 */
public class TokenHelper {

    private static final String _TAG = TokenHelper.class.getName();

    /**
     * The map last saved, null when nothing was ever stored, an empty map when it was deleted or
     * cannot be read.
     */
    public static HashMap load(Context ctx, String prefsName, String alias) {
        String s = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(alias, null);
        if (s == null) {
            return null;
        }
        try {
            return JsonHelper.jsonObjectToHashMap(new JSONObject(s));
        } catch (Exception e) {
            VPLog.w(_TAG, "Could not read " + alias + ": " + e.toString());
            return new HashMap<String, Object>();
        }
    }

    /**
     * Replaces what is stored under prefsName and alias.
     */
    public static void save(Context ctx, HashMap data, String prefsName, String alias) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString(alias, HashMapHelper.hashMapToJsonObject(data).toString()).apply();
    }

    /**
     * Leaves an empty map under prefsName and alias, which load reads back as empty.
     */
    public static void delete(Context ctx, String prefsName, String alias) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(alias, "{}").apply();
    }
}

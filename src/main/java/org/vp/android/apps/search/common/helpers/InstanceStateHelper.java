package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;
import org.vp.android.apps.search.common.model.InstanceStateItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps state too big for a Bundle in DataHelper's instance_state_item table, one String value
 * per row under an instance key and an item key. Restores read the newest row. A null context
 * saves nothing and restores the absent value.
 */
public class InstanceStateHelper {

    private static final String _TAG = InstanceStateHelper.class.getName();

    /**
     * Rows older than this many days are purged, except DataManager's.
     */
    private static final int _PURGE_DAYS = 7;

    /**
     * A new unique key on every call.
     */
    public static String generateInstanceKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new key for a save that replaces the save made under previousKey (null for none). Only the
     * newest save is ever restored, so what was stored under previousKey is deleted.
     */
    public static String renewInstanceKey(Context ctx, String previousKey) {
        if (previousKey != null) {
            deleteWithInstanceStateKey(ctx, previousKey);
        }
        return generateInstanceKey();
    }

    public static void saveHashMap(Context ctx, String instanceKey, String key, HashMap<String, ?> map) {
        saveHashMap(ctx, instanceKey, key, map, new Date());
    }

    public static void saveHashMap(Context ctx, String instanceKey, String key, HashMap<String, ?> map, Date created) {
        if (map != null) {
            saveString(ctx, instanceKey, key, HashMapHelper.hashMapToJsonObject(map).toString(), created);
        }
    }

    /**
     * Never null: absent or unreadable gives an empty map.
     */
    public static HashMap<String, Object> restoreHashMap(Context ctx, String instanceKey, String key) {
        String s = restoreString(ctx, instanceKey, key);
        try {
            return JsonHelper.jsonObjectToHashMap(s == null ? null : new JSONObject(s));
        } catch (Exception e) {
            VPLog.w(_TAG, "Could not restore " + key + ": " + e.toString());
            return new HashMap<String, Object>();
        }
    }

    public static void saveArrayList(Context ctx, String instanceKey, String key, ArrayList<?> list) {
        if (list != null) {
            saveString(ctx, instanceKey, key, HashMapHelper.toJson(list).toString(), new Date());
        }
    }

    /**
     * Never null: absent or unreadable gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<HashMap<String, Object>> restoreArrayList(Context ctx, String instanceKey, String key) {
        String s = restoreString(ctx, instanceKey, key);
        try {
            if (s != null) {
                return (ArrayList<HashMap<String, Object>>) JsonHelper.fromJson(new JSONArray(s));
            }
        } catch (Exception e) {
            VPLog.w(_TAG, "Could not restore " + key + ": " + e.toString());
        }
        return new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Adds a row; a null value saves nothing.
     */
    public static void saveString(Context ctx, String instanceKey, String key, String value, Date created) {
        save(ctx, instanceKey, key, value, created, false);
    }

    /**
     * Replaces every row of this key with one row.
     */
    public static void saveUniqueString(Context ctx, String instanceKey, String key, String value, Date created) {
        save(ctx, instanceKey, key, value, created, true);
    }

    private static void save(Context ctx, String instanceKey, String key, String value, Date created, boolean unique) {
        if (ctx == null || value == null) {
            return;
        }
        DataHelper dh = new DataHelper(ctx.getApplicationContext());
        try {
            if (unique) {
                dh.deleteInstanceStateItemsWith(instanceKey, key);
            }
            InstanceStateItem item = new InstanceStateItem();
            item.setInstanceKey(instanceKey);
            item.setKey(key);
            item.setValue(value);
            item.setCreated(created);
            dh.saveInstanceStateItem(item);
        } finally {
            dh.close();
        }
    }

    /**
     * The value of the newest row (the highest id among equal dates), or null.
     */
    public static String restoreString(Context ctx, String instanceKey, String key) {
        if (ctx == null) {
            return null;
        }
        InstanceStateItem newest = null;
        DataHelper dh = new DataHelper(ctx.getApplicationContext());
        try {
            for (InstanceStateItem item : dh.selectInstanceStateItemsBy(instanceKey, key)) {
                if (newest == null || item.getCreated().getTime() > newest.getCreated().getTime()
                        || (item.getCreated().getTime() == newest.getCreated().getTime() && item.getId() > newest.getId())) {
                    newest = item;
                }
            }
        } finally {
            dh.close();
        }
        return newest == null ? null : newest.getValue();
    }

    public static void deleteWithInstanceStateKey(Context ctx, String instanceKey) {
        if (ctx != null) {
            DataHelper dh = new DataHelper(ctx.getApplicationContext());
            dh.deleteInstanceStateItemsWith(instanceKey);
            dh.close();
        }
    }

    public static void deleteWithInstanceStateKeyAndItemKey(Context ctx, String instanceKey, String key) {
        if (ctx != null) {
            DataHelper dh = new DataHelper(ctx.getApplicationContext());
            dh.deleteInstanceStateItemsWith(instanceKey, key);
            dh.close();
        }
    }

    public static void saveSerializableInstanceStateItem(Context ctx, String instanceKey, String key, SerializableInstanceStateItem item) {
        if (item != null) {
            saveString(ctx, instanceKey, key, String.valueOf(item.serialize()), new Date());
        }
    }

    /**
     * A new instance of cls filled from the saved JSON; null when absent or on any failure.
     */
    public static SerializableInstanceStateItem restoreSerializableInstanceStateItem(Context ctx, Class<? extends SerializableInstanceStateItem> cls, String instanceKey, String key) {
        String s = restoreString(ctx, instanceKey, key);
        try {
            if (s != null) {
                SerializableInstanceStateItem item = cls.newInstance();
                item.deserialize(new JSONObject(s));
                return item;
            }
        } catch (Exception e) {
            VPLog.w(_TAG, "Could not restore " + key + ": " + e.toString());
        }
        return null;
    }

    /**
     * Stored as Base64 JPEG, which keeps a full-screen image well below the cursor window limit.
     */
    public static void saveBitmap(Context ctx, String instanceKey, String key, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            saveString(ctx, instanceKey, key, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), new Date());
        }
    }

    public static Bitmap restoreBitmap(Context ctx, String instanceKey, String key) {
        String s = restoreString(ctx, instanceKey, key);
        try {
            if (s != null) {
                byte[] bytes = Base64.decode(s, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IllegalArgumentException e) {
            VPLog.w(_TAG, "Could not restore " + key + ": " + e.toString());
        }
        return null;
    }

    /**
     * Removes rows older than _PURGE_DAYS days, except DataManager's and far-future ones.
     */
    public static void purgeItems(Context ctx) {
        if (ctx != null) {
            DataHelper dh = new DataHelper(ctx.getApplicationContext());
            dh.deleteInstanceStateItemsOlderThan(_PURGE_DAYS);
            dh.close();
        }
    }
}

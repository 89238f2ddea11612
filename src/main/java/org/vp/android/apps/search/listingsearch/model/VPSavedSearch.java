/*
 * Holds the server id of a saved search and writes it to and restores it from JSON under
 * MS_CD_SEARCHID, so it can be kept in instance state. The id is the only state it holds.
 */
package org.vp.android.apps.search.listingsearch.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

/**
 * A saved search the search screen was opened with; saving again overwrites it.
 */
public class VPSavedSearch implements SerializableInstanceStateItem {

    private static final String _TAG = VPSavedSearch.class.getName();

    private int cdSearchId;

    public VPSavedSearch() {
    }

    public VPSavedSearch(int cdSearchId) {
        this.cdSearchId = cdSearchId;
    }

    /**
     * The server id (cd_SearchID); 0 means a new search.
     */
    public int MS_CD_SEARCHID() {
        return cdSearchId;
    }

    @Override
    public JSONObject serialize() {
        JSONObject jo = new JSONObject();
        try {
            // This key must match the one deserialize reads. Renaming only one of them makes
            // restored searches lose their id.
            jo.put("MS_CD_SEARCHID", cdSearchId);
        } catch (JSONException e) {
            VPLog.w(_TAG, e.toString());
        }
        return jo;
    }

    @Override
    public void deserialize(JSONObject jo) {
        // When the key is missing or not numeric, the current id is kept rather than reset to 0.
        cdSearchId = jo.optInt("MS_CD_SEARCHID", cdSearchId);
    }
}

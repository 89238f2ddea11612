/*
 * A singleton slot that passes a key-value map to the listing information popup. A caller sets it
 * before the popup reads it. clear sets it back to null, and getValues then returns null until the
 * next setValues.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.HashMap;

/**
 * Hands data to VPListingInformationPopupActivity without the Bundle. Holds references, not copies.
 */
public class VPListingInformationPopupActivityDataManager {
    private static VPListingInformationPopupActivityDataManager ourInstance = new VPListingInformationPopupActivityDataManager();

    private HashMap<String, Object> values;

    private VPListingInformationPopupActivityDataManager() {
    }

    public static VPListingInformationPopupActivityDataManager getInstance() {
        return ourInstance;
    }

    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    public void clear() {
        values = null;
    }
}

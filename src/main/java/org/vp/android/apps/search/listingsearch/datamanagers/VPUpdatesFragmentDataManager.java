/*
 * A singleton slot that passes the updates list to the updates fragment by reference. It holds
 * null before setUpdates is called and again after clear. getUpdates returns the very list object
 * that was set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to VPUpdatesFragment without the Bundle. Holds references, not copies.
 */
public class VPUpdatesFragmentDataManager {
    private static VPUpdatesFragmentDataManager ourInstance = new VPUpdatesFragmentDataManager();

    private ArrayList<HashMap<String, Object>> updates;

    private VPUpdatesFragmentDataManager() {
    }

    public static VPUpdatesFragmentDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getUpdates() {
        return updates;
    }

    public void setUpdates(ArrayList<HashMap<String, Object>> updates) {
        this.updates = updates;
    }

    public void clear() {
        updates = null;
    }
}

/*
 * A singleton slot for the listings that VPPresentedMapActivity pins. The caller sets the list
 * before starting that activity. The activity reads it once on a fresh start and then calls clear,
 * so getObjects returns null afterwards until the next set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to VPPresentedMapActivity without the Bundle. Holds references, not copies.
 */
public class VPPresentedMapActivityDataManager {
    private static VPPresentedMapActivityDataManager ourInstance = new VPPresentedMapActivityDataManager();

    private ArrayList<HashMap<String, Object>> objects;

    private VPPresentedMapActivityDataManager() {
    }

    public static VPPresentedMapActivityDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getObjects() {
        return objects;
    }

    public void setObjects(ArrayList<HashMap<String, Object>> objects) {
        this.objects = objects;
    }

    public void clear() {
        objects = null;
    }
}

/*
 * Keeps one shared instance that passes a list of row maps to the table picker in memory.
 * setValues stores the caller's list itself, so edits on either side are shared.
 */
package org.vp.android.apps.search.common.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to VPTablePickerFragment without the Bundle. Holds references, not copies.
 */
public class VPTablePickerFragmentDataManager {
    private static VPTablePickerFragmentDataManager ourInstance = new VPTablePickerFragmentDataManager();

    private ArrayList<HashMap<String, Object>> values;

    private VPTablePickerFragmentDataManager() {
    }

    public static VPTablePickerFragmentDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(ArrayList<HashMap<String, Object>> values) {
        this.values = values;
    }

    public void clear() {
        // getValues returns null after this, as it does before the first setValues call.
        values = null;
    }
}

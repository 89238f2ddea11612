/*
 * Keeps one shared instance that passes a label list and a data map to the label picker in memory
 * instead of through a Bundle. The setters store the caller's objects themselves, so later edits
 * by either side show on both.
 */
package org.vp.android.apps.search.accounts.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to VPCMLabelPickerFragment without the Bundle. Holds references, not copies.
 */
public class VPCMLabelPickerFragmentDataManager {
    private static VPCMLabelPickerFragmentDataManager ourInstance = new VPCMLabelPickerFragmentDataManager();

    private ArrayList<HashMap<String, Object>> standardList;
    private HashMap<String, Object> data;

    private VPCMLabelPickerFragmentDataManager() {
    }

    public static VPCMLabelPickerFragmentDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getStandardList() {
        return standardList;
    }

    public void setStandardList(ArrayList<HashMap<String, Object>> standardList) {
        this.standardList = standardList;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void clear() {
        // After clear both getters return null, as they do before any setter has run.
        standardList = null;
        data = null;
    }
}

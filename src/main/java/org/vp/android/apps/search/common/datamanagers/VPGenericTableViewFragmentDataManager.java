/*
 * Keeps one shared instance that passes a parameters map to the generic table view in memory.
 * setParameters stores the caller's map itself, so edits on either side are shared.
 */
package org.vp.android.apps.search.common.datamanagers;

import java.util.HashMap;

/**
 * Hands data to VPGenericTableViewFragment without the Bundle. Holds references, not copies.
 */
public class VPGenericTableViewFragmentDataManager {
    private static VPGenericTableViewFragmentDataManager ourInstance = new VPGenericTableViewFragmentDataManager();

    private HashMap<String, Object> parameters;

    private VPGenericTableViewFragmentDataManager() {
    }

    public static VPGenericTableViewFragmentDataManager getInstance() {
        return ourInstance;
    }

    public HashMap<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void clear() {
        // getParameters returns null after this, as it does before the first setParameters call.
        parameters = null;
    }
}

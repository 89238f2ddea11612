/*
 * A singleton slot for the VPSavedSearch that the saved-search fragment starts from.
 * getExistingSearch returns null before any set and after clear. What it returns is the same
 * object that was set, not a copy.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;

/**
 * Hands data to VPSavedSearchFragment without the Bundle. Holds references, not copies.
 */
public class VPSavedSearchFragmentDataManager {
    private static VPSavedSearchFragmentDataManager ourInstance = new VPSavedSearchFragmentDataManager();

    private VPSavedSearch existingSearch;

    private VPSavedSearchFragmentDataManager() {
    }

    public static VPSavedSearchFragmentDataManager getInstance() {
        return ourInstance;
    }

    public VPSavedSearch getExistingSearch() {
        return existingSearch;
    }

    public void setExistingSearch(VPSavedSearch existingSearch) {
        this.existingSearch = existingSearch;
    }

    public void clear() {
        existingSearch = null;
    }
}

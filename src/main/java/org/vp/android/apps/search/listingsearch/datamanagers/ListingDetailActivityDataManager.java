/*
 * A process-wide singleton that passes a listings list to the listing detail activity by
 * reference: a caller sets it and the activity reads it. There is no clear method, so the last
 * list set stays held until it is replaced.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to ListingDetailActivity without the Bundle. Holds references, not copies.
 */
public class ListingDetailActivityDataManager {
    private static ListingDetailActivityDataManager ourInstance = new ListingDetailActivityDataManager();

    /**
     * Null until setListingsArray is first called.
     */
    private ArrayList<HashMap<String, Object>> listingsArray;

    private ListingDetailActivityDataManager() {
    }

    public static ListingDetailActivityDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getListingsArray() {
        return listingsArray;
    }

    public void setListingsArray(ArrayList<HashMap<String, Object>> listingsArray) {
        this.listingsArray = listingsArray;
    }
}

/*
 * A singleton slot that passes the listings list to the listing detail fragment by reference
 * instead of through arguments. Having no clear method, it keeps the list it was given until the
 * next setListings call.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands data to ListingDetailFragment without the Bundle. Holds references, not copies.
 */
public class ListingDetailFragmentDataManager {
    private static ListingDetailFragmentDataManager ourInstance = new ListingDetailFragmentDataManager();

    /**
     * Null until set.
     */
    private ArrayList<HashMap<String, Object>> listings;

    private ListingDetailFragmentDataManager() {
    }

    public static ListingDetailFragmentDataManager getInstance() {
        return ourInstance;
    }

    public ArrayList<HashMap<String, Object>> getListings() {
        return listings;
    }

    public void setListings(ArrayList<HashMap<String, Object>> listings) {
        this.listings = listings;
    }
}

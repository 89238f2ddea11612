/*
 * A singleton slot that passes a gallery background bitmap and a listing info map by reference.
 * The two are set and read independently. Neither is cleared here, so the bitmap stays referenced
 * until setBackground replaces it.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Hands data to VPGalleryActivity without the Bundle. Holds references, not copies.
 */
public class VPGalleryActivityDataManager {
    private static VPGalleryActivityDataManager ourInstance = new VPGalleryActivityDataManager();

    private Bitmap background;
    private HashMap<String, Object> listingInfo;

    private VPGalleryActivityDataManager() {
    }

    public static VPGalleryActivityDataManager getInstance() {
        return ourInstance;
    }

    public Bitmap getBackground() {
        return background;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public HashMap<String, Object> getListingInfo() {
        return listingInfo;
    }

    public void setListingInfo(HashMap<String, Object> listingInfo) {
        this.listingInfo = listingInfo;
    }
}

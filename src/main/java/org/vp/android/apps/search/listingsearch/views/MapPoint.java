/*
 * Holds one pin's data: a fixed coordinate, the listings it stands for, and the text and active
 * flag used to describe it. The listing list only grows, through setListObject. The other fields,
 * including the Google Maps Marker, are plain values the caller sets and reads.
 */
package org.vp.android.apps.search.listingsearch.views;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One map pin: a listing, or a pile of listings sharing the exact same coordinate.
 */
public class MapPoint {

    private final LatLng coordinate;
    /**
     * Final and never replaced. getList hands out this same list, so whatever a caller does to it
     * changes the pin.
     */
    private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Null until setMarker is called.
     */
    private Marker marker;
    private String cdMls;
    private String displayPrice;
    private String title;
    private String subtitle;
    private String sign;
    /**
     * Starts true, and changes only through setIsActive.
     */
    private boolean active = true;

    public MapPoint(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * "" marks a pile.
     */
    public String getCD_MLS() {
        return cdMls;
    }

    public void setCD_MLS(String cdMls) {
        this.cdMls = cdMls;
    }

    public ArrayList<HashMap<String, Object>> getList() {
        return list;
    }

    /**
     * Appends the listing to this pin's list.
     */
    public void setListObject(HashMap<String, Object> listing) {
        // Each call appends, so calling this twice with the same listing stores it twice.
        list.add(listing);
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * False for a sold listing.
     */
    public boolean isActive() {
        return active;
    }

    public void setIsActive(boolean active) {
        this.active = active;
    }
}

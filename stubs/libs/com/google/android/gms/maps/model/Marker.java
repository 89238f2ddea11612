// Stand-in for the Google Maps SDK class of the same name: a marker kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

/**
 * A map marker; equality is identity.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Test hook: the icon last set, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}

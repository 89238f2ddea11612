// Stand-in for the Google Maps SDK class of the same name: a plain holder of the requested camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A requested camera: either bounds (with view size and padding) or a target with a zoom
 * (NaN when the zoom is kept).
 */
public final class CameraUpdate {

    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }
}

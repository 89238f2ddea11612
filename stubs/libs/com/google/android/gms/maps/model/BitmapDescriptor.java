// Stand-in for the Google Maps SDK class of the same name: holds a marker icon bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Test hook: the icon's bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

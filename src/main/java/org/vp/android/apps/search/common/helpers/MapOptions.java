package org.vp.android.apps.search.common.helpers;

import com.google.android.gms.maps.GoogleMap;

/**
 * Display state of the search map: its type and whether it follows the current location.
 */
public class MapOptions {

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean continuousLocating;

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isContinuousLocating() {
        return continuousLocating;
    }

    public void setContinuousLocating(boolean continuousLocating) {
        this.continuousLocating = continuousLocating;
    }
}

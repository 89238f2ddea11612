package org.vp.android.apps.search.common.helpers;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Map helpers shared by the map screens.
 */
public class MapHelper {

    /**
     * Fits bounds to the screen size with 60dp padding; usable before the map is laid out.
     */
    public static CameraUpdate buildLatLngBoundsForMap(Activity activity, LatLngBounds bounds) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, VPUtil.dpToPx(60, activity.getResources()));
    }

    /**
     * Adds a hidden marker for each point, draws their signs (DrawSignTextTask shows them) and
     * moves the camera to them: zoom 16 on a single point, the default area when there is none.
     */
    public static void showPoints(Activity activity, GoogleMap map, List<MapPoint> points, View progressView) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (MapPoint point : points) {
            point.setMarker(map.addMarker(new MarkerOptions().position(point.getCoordinate())
                    .title(point.getTitle()).snippet(point.getSubtitle()).visible(false)));
            builder.include(point.getCoordinate());
        }
        new DrawSignTextTask(activity, points, progressView).execute();

        if (points.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0).getCoordinate(), 16));
        } else {
            map.moveCamera(buildLatLngBoundsForMap(activity, points.isEmpty() ? VPUtil.getDefaultBounds() : builder.build()));
        }
    }
}

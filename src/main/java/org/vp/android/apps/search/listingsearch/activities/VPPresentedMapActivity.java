/*
 * Shows a set of listings as price pins on a full-screen map. onCreate takes the listings from
 * stored instance state after a recreation, or otherwise from the
 * VPPresentedMapActivityDataManager singleton, which it then clears. It then asks the map fragment
 * for its map asynchronously. onMapReady turns each listing that has both coordinates nonzero into
 * a MapPoint and hands them all to MapHelper.showPoints. The close button and Back both finish
 * with a slide-down animation.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.MapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPPresentedMapActivityDataManager;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Full-screen map presented from the bottom, showing the map cell it was opened from as a price
 * sign. The cells come through VPPresentedMapActivityDataManager, the map type as ARG_MAP_TYPE.
 */
public class VPPresentedMapActivity extends UniversalActivity implements OnMapReadyCallback {

    private static final String _TAG = VPPresentedMapActivity.class.getName();

    /**
     * The listings to pin. After onCreate this is never null: it becomes an empty list when
     * neither source had any.
     */
    private ArrayList<HashMap<String, Object>> objects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp_presented_map);

        // After a recreation, only the key was in the Bundle. The list is read from
        // InstanceStateHelper under that key, and the key is then passed to
        // deleteWithInstanceStateKey.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            objects = InstanceStateHelper.restoreArrayList(this, instanceKey, "objects");
            InstanceStateHelper.deleteWithInstanceStateKey(this, instanceKey);
        } else {
            // On a fresh start the singleton's list is read first and the singleton is cleared
            // after it. This order matters: reversing it would read null, and skipping the clear
            // would let a later start reuse these listings.
            objects = VPPresentedMapActivityDataManager.getInstance().getObjects();
            VPPresentedMapActivityDataManager.getInstance().clear();
        }
        // Covers a restore that found nothing and a data manager that was never set, so onMapReady
        // can loop without a null check.
        if (objects == null) {
            objects = new ArrayList<HashMap<String, Object>>();
        }

        // The close button goes through done, so it gets the same exit animation as Back.
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.presented_map)).getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A new key is generated on each save. The list itself goes to InstanceStateHelper under
        // that key, and onCreate looks it up with the same key.
        String instanceKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceKey);
        InstanceStateHelper.saveArrayList(this, instanceKey, "objects", objects);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        VPLog.d(_TAG, "--- Start onMapReady ---");
        // ARG_MAP_TYPE is an int GoogleMap map type. When the intent lacks it, the normal map is
        // used.
        map.setMapType(getIntent().getIntExtra("ARG_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL));

        // A coordinate of 0 counts as missing, as in the map cell.
        ArrayList<MapPoint> points = new ArrayList<MapPoint>();
        for (HashMap<String, Object> object : objects) {
            double lat = HashMapHelper.getDouble(object, "LL_RES_LAT");
            double lon = HashMapHelper.getDouble(object, "LL_RES_LONG");
            if (lat != 0 && lon != 0) {
                MapPoint point = new MapPoint(new LatLng(lat, lon));
                point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(object, "price")));
                point.setSign(HashMapHelper.getString(object, "sign"));
                // Each point gets exactly one listing here. Nothing in this loop piles listings by
                // coordinate, so two listings at the same spot give two points.
                point.setListObject(object);
                points.add(point);
            }
        }
        MapHelper.showPoints(this, map, points, findViewById(R.id.fragment_progress_bar));
    }

    @Override
    public void onBackPressed() {
        done();
    }

    /**
     * Shared by the close button and Back. overridePendingTransition, called right after finish,
     * sets the exit to slide out to the bottom.
     */
    private void done() {
        finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_bottom);
    }
}

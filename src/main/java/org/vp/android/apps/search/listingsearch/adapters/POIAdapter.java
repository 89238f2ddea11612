/*
 * A ViewPager adapter that builds one centred TextView per POI map, labelled with its "T" value.
 * Each page reports a tap to the listener with its position. Pages are added to and removed from
 * the container directly, and each page view also serves as its own key object.
 */
package org.vp.android.apps.search.listingsearch.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

/**
 * One page per point-of-interest type, showing its name ("T"); a tap selects it.
 */
public class POIAdapter extends PagerAdapter {

    /**
     * Told which page was tapped.
     */
    public interface POIInteractionListener {
        void poiSelected(int position);
    }

    /**
     * Kept by reference, and getCount reads its size live. A caller that changes it must call
     * notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, Object>> pois;
    private final POIInteractionListener listener;

    public POIAdapter(ArrayList<HashMap<String, Object>> pois, POIInteractionListener listener) {
        this.pois = pois;
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        page.setText(HashMapHelper.getString(pois.get(position), "T"));
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the index captured when this page was built; the POI itself is not
                // looked up again.
                listener.poiSelected(position);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the TextView that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the page view itself, so an identity check is enough.
        return view == object;
    }
}

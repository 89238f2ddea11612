/*
 * Supplies ViewPager pages, each an ImageView that Picasso fills from one URL in photoUrls,
 * showing a loading placeholder first and an error drawable on failure. instantiateItem builds and
 * adds the page and returns the view itself as the page key, which is why isViewFromObject
 * compares by equals and destroyItem removes that same view. Each page forwards clicks to the
 * optional listener and touch events to the optional scale and gesture detectors shared by all
 * pages.
 */
package org.vp.android.apps.search.common.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.Globals;

public class ListingPhotoPagerAdapter extends PagerAdapter {

    private static final String _TAG = ListingPhotoPagerAdapter.class.getName();
    private ArrayList<String> photoUrls;
    private View.OnClickListener listener;
    private ImageView.ScaleType scaleType;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector gestureDetector;

    public ListingPhotoPagerAdapter(ArrayList<String> _photos, View.OnClickListener listener) {
        // Crops images to fill the page and attaches no detectors, so touches fall through to
        // normal click handling.
        this(_photos, ImageView.ScaleType.CENTER_CROP, listener, null, null);
    }

    public ListingPhotoPagerAdapter(ArrayList<String> _photos, ImageView.ScaleType scaleType, View.OnClickListener listener, ScaleGestureDetector _mScaleDetector, GestureDetector _gestureDetector) {

        photoUrls = _photos;
        this.listener = listener;
        this.scaleType = scaleType;
        this.mScaleDetector = _mScaleDetector;
        this.gestureDetector = _gestureDetector;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ImageView img = new ImageView(container.getContext());
        img.setScaleType(scaleType);

        final String url = photoUrls.get(position);

        Picasso picasso = Picasso.with(img.getContext());
        // Loading runs asynchronously, so the placeholder shows until the image arrives or fails.
        picasso.load(url).placeholder(Globals._LOADING_IMAGE).error(R.drawable.download_error).into(img);

        if (listener != null) {
            img.setOnClickListener(listener);
        }

        // Returning true consumes the touch. When either detector is set, the view's own click
        // handling, and so the click listener, does not receive the event.
        img.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                boolean retVal = false;
                if (mScaleDetector != null) {
                    retVal = true;
                    mScaleDetector.onTouchEvent(motionEvent);
                }
                if (gestureDetector != null) {
                    retVal = true;
                    gestureDetector.onTouchEvent(motionEvent);
                }
                return retVal;
            }
        });

        container.addView(img);
        return img;
    }

    @Override
    public int getCount() {
        return photoUrls.size();
    }

    /**
     * Assumes the container is the ViewPager that added the page in instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // Holds because instantiateItem returns the ImageView as the page object.
        return view.equals(object);
    }

    /**
     * Affects pages created later. The caller must call notifyDataSetChanged for the pager to
     * update its count and pages.
     */
    public void setPhotoUrls(ArrayList<String> photoUrls) {
        this.photoUrls = photoUrls;
    }
}

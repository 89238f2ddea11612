/*
 * Binds one listing map to a gallery-style table cell: a title, an optional colored overlay label,
 * a price line, a swipeable photo pager and a favorite toggle. configureCellForValues first lets
 * the base class configure the cell, then calls setListing to fill the views, then wires the
 * favorite icon. Taps and favorite toggles are passed back through performActionIfAvailable with
 * the same map. Each photo page shown can also post a local broadcast for Lead Booster tracking.
 * Because a cell's view can be bound again to other data, every branch sets both a view's state
 * and its listener.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.ListingPhotoPagerAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;

public
class GalleryTableViewCell extends VPTableViewCell {
    private static final String _TAG = GalleryTableViewCell.class.getName();

    /**
     * The map last passed to setListing. The pager's click and page listeners read this field when
     * the event fires, so they always see the map from the latest binding.
     */
    private HashMap<String, Object> listing;

    /**
     * Inflates the layout without attaching it to superView (attachToRoot is false), so the parent
     * container stays responsible for adding mView.
     */
    public GalleryTableViewCell(Object delegate, ViewGroup superView) {
        super(delegate, superView);
        mView = LayoutInflater.from(this.ctx).inflate(R.layout.gallery_table_view_cell, superView, false);
    }

    /**
     * Overrides the base binding. Calling super first keeps whatever state the base class sets up
     * before this cell reads mView.
     */
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // Any valid ISFAVORITE string marks the listing as a favorite. Its actual content is never
        // compared.
        String ISFAVORITE = HashMapHelper.getString(values, "ISFAVORITE");

        setListing(values);

        ImageView favoriteIcon = (ImageView) mView.findViewById(R.id.favoriteIcon);
        // Both branches install a new listener and image, so a reused cell never keeps the other
        // state's action. Favorite shows the selected icon and sends deleteFavoriteGR; otherwise
        // it sends addFavoriteGR. In both cases the cell itself and the map are passed.
        if (StringHelper.isStringValid(ISFAVORITE)) {
            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View resultImg) {
                    performActionIfAvailable(GalleryTableViewCell.this, "deleteFavoriteGR", values);
                }
            });
            favoriteIcon.setImageResource(R.drawable.favorite_icon_sel);
        } else {

            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View resultImg) {
                    performActionIfAvailable(GalleryTableViewCell.this, "addFavoriteGR", values);
                }
            });
            favoriteIcon.setImageResource(R.drawable.favorite_icon);
        }
    }

    /**
     * Fills the title, overlay, price and photo pager from the map and keeps the map in the
     * listing field for the listeners installed here.
     */
    private void setListing(HashMap<String, Object> _listing) {
        listing = _listing;
        String MAP_TITLE = HashMapHelper.getString(listing, "MAP_TITLE");
        String GALLERYOVERLAYLABEL = HashMapHelper.getString(listing, "GALLERYOVERLAYLABEL");
        String GALLERYOVERLAYCOLOR = HashMapHelper.getString(listing, "GALLERYOVERLAYCOLOR");
        String priceTrackerValue = HashMapHelper.getString(listing, "priceTracker");
        int LSEARCH_NO_PHOTOS = HashMapHelper.getInt(listing, "LSEARCH_NO_PHOTOS");
        String LSALE_AMT_SALE_PRICE = HashMapHelper.getString(listing, "LSALE_AMT_SALE_PRICE");
        String L_LISTING_PRICE = HashMapHelper.getString(listing, "L_LISTING_PRICE");
        String LP_PHOTO_URL = HashMapHelper.getString(listing, "LP_PHOTO_URL");
        String L_MLS_NUMBER = HashMapHelper.getString(listing, "L_MLS_NUMBER");
        final String VA = HashMapHelper.getString(listing, "VA");

        TextView line1TextView = (TextView) mView.findViewById(R.id.line1);
        line1TextView.setText(MAP_TITLE);

        TextView overlayTV = (TextView) mView.findViewById(R.id.overlayText);
        // The overlay needs both a label and a color. If either is missing or invalid, it is
        // hidden with GONE, so a recycled cell does not keep an old label.
        if (StringHelper.isStringValid(GALLERYOVERLAYLABEL) && StringHelper.isStringValid(GALLERYOVERLAYCOLOR)) {
            int color = ColorHelper.parseColor(GALLERYOVERLAYCOLOR);
            overlayTV.setText(GALLERYOVERLAYLABEL);
            overlayTV.setBackgroundColor(color);
            overlayTV.setVisibility(View.VISIBLE);
        } else {
            overlayTV.setVisibility(View.GONE);
        }

        TextView priceTV = (TextView) mView.findViewById(R.id.line2);
        // Sold listings show LSALE_AMT_SALE_PRICE, and all others show L_LISTING_PRICE. When a
        // priceTracker value exists, it goes on a second line and the view is allowed two lines.
        if (HashMapHelper.getString(listing, "L_LISTINGSTATUS").equals("Sold")) {
            // Sold
            if (StringHelper.isStringValid(priceTrackerValue)) {
                priceTV.setMaxLines(2);
                priceTV.setText(LSALE_AMT_SALE_PRICE + "\n" + priceTrackerValue);
            } else {
                priceTV.setText(LSALE_AMT_SALE_PRICE);
            }
        } else {
            // Not sold
            if (StringHelper.isStringValid(priceTrackerValue)) {
                priceTV.setMaxLines(2);
                priceTV.setText(L_LISTING_PRICE + "\n" + priceTrackerValue);
            } else {
                priceTV.setText(L_LISTING_PRICE);
            }
        }

        final ArrayList<String> photoURLs = new ArrayList<String>();
        if (LSEARCH_NO_PHOTOS > 0) {
            for (int i = 0; i < LSEARCH_NO_PHOTOS; i++) {
                photoURLs.add("https://" + LP_PHOTO_URL + L_MLS_NUMBER + VPUtil.photoLetter(i) + "x.jpg");
            }
        } else {
            // A count of zero or less still gives the pager exactly one page, the fixed no-photo
            // image. This keeps the list from being empty.
            photoURLs.add("https://www.photo-service.example/vp_graphics/nophotoapp.jpg");
        }

        ViewPager pager = (ViewPager) mView.findViewById(R.id.photoPager);
        // A new adapter is set on every binding. Tapping a photo runs the action named by VA when
        // it is valid, and didSelectRowAtIndex otherwise.
        pager.setAdapter(new ListingPhotoPagerAdapter(photoURLs, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringHelper.isStringValid(VA)) {
                    performActionIfAvailable(VA, listing);
                } else {
                    performActionIfAvailable("didSelectRowAtIndex", listing);
                }
            }
        }));
        // A reused cell drops the listener of the listing it showed before.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                    // The bounds check keeps photoURLs.get from throwing if the pager reports a
                    // position past the URL list.
                    if ((listing != null) && (photoURLs.size() > position)) {
                        HashMap<String, Object> leadBoosterData = HashMapHelper.getHashMap(listing, "LEADBOOSTER_DATA");
                        // The viewed URL is written into the nested LEADBOOSTER_DATA map inside
                        // the listing, so the caller's map is changed. Each new page overwrites
                        // the previous value.
                        leadBoosterData.put("viewedPhotoURL", photoURLs.get(position));
                        // The intent action comes from a string resource. The broadcast is local
                        // to the app, through LocalBroadcastManager, and carries event code 3 with
                        // the event type and data map as extras.
                        Intent intent = new Intent(ctx.getString(R.string.leadbooster_broadcast_event));
                        intent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                        intent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListingPhoto");
                        intent.putExtra("EXTRA_LEADBOOSTER_DATA", leadBoosterData);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    } else if (listing == null) {
                        VPLog.w(_TAG, "No listing, skipping Lead Booster post!");
                    } else if (photoURLs.size() <= position) {
                        VPLog.w(_TAG, "Index out of bounds, photoURL size is " + photoURLs.size() + " position is " + position + "skipping Lead Booster post!");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}

/*
 * Shows a listing's photos either as a three-column thumbnail grid or as a swipeable full-size
 * pager, fading between the two and tracking which one is showing in isGallery. Photo URLs and the
 * address arrive as intent extras. The background bitmap and listing info come from a data manager
 * singleton on a fresh start, or from InstanceStateHelper after recreation. onCreate builds the
 * entry list and wires the views, onResume rebuilds both adapters through reloadData and reselects
 * the last page, and onPause records that page. launchWithImage opens the pager at an entry, back
 * or a finished pinch returns to the grid, and page views can send a tracking broadcast.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.adapters.ListingPhotoPagerAdapter;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.VPGalleryCollectionViewCell;
import org.vp.android.apps.search.common.widget.SpacesItemDecoration;
import org.vp.android.apps.search.listingsearch.datamanagers.VPGalleryActivityDataManager;

@SuppressWarnings("unused")
public class VPGalleryActivity extends UniversalActivity {

    //======================
    // Constants
    //======================
    public static final String ARG_ADDRESS = "address";
    public static final String ARG_PHOTOS = "photos";

    //======================
    // Log Tag
    //======================
    private static final String _TAG = VPGalleryActivity.class.getName();

    //======================
    // Member Variables
    //======================
    private Bitmap background;
    /**
     * Grid entries built from photos, each map holding IMAGE_URL and INDEX, which is its position
     * in photos.
     */
    private ArrayList<HashMap<String, Object>> photoList;
    private String address;
    /**
     * Photo URLs from the intent; the pager, the header count and the double-tap handler all index
     * into it, and photoList is built from it.
     */
    private ArrayList<String> photos;
    /**
     * Listing data whose tracking map feeds the page-view broadcasts; while it is null those
     * broadcasts are skipped with a warning.
     */
    private HashMap<String, Object> listingInfo;
    /**
     * True while the thumbnail grid is showing and false while the pager is; reloadData sets
     * visibility from it, and onBackPressed uses it to choose between returning to the grid and
     * closing.
     */
    private boolean isGallery;
    private boolean isPinchZooming;
    /**
     * Pager page to select on the next reloadData; onPause records it, and a restored state
     * supplies it.
     */
    private int lastPhotoPagerItem;
    // The key of the last save; the next save deletes what was stored under it.
    private String lastInstanceKey;

    //======================
    // Graphics
    //======================
    private Runnable headerLabelFader;

    //======================
    // View Elements
    //======================
    private TextView headerLabel;
    private TextView addressHeader;
    private ViewPager photoPager;
    private RecyclerView cellList;
    private ImageView backgroundImage;

    //======================
    // Overridden Activity Methods
    //======================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp_gallery);

        // A fresh start takes the bitmap and listing info from the data manager; after recreation
        // they come from the helper-backed saved state instead.
        if (savedInstanceState == null) {
            background = VPGalleryActivityDataManager.getInstance().getBackground();
            listingInfo = VPGalleryActivityDataManager.getInstance().getListingInfo();
        } else {
            restoreInstanceState(savedInstanceState);
        }

        // address and photos are read from the intent on every create, so after recreation these
        // intent values replace any restored ones.
        Intent intent = getIntent();
        if (intent != null) {
            address = intent.getStringExtra(VPGalleryActivity.ARG_ADDRESS);
            photos = intent.getStringArrayListExtra(VPGalleryActivity.ARG_PHOTOS);
        } else {
            DialogHelper.showAlert(this, "Unexpected error, please try again.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    done();
                }
            });
        }

        // Example: photos ["a","b"] gives [{IMAGE_URL:"a", INDEX:0}, {IMAGE_URL:"b", INDEX:1}];
        // launchWithImage reads INDEX back to pick the pager page.
        photoList = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            String photoURL = photos.get(i);
            HashMap<String, Object> photoEntry = new HashMap<>();
            photoEntry.put("IMAGE_URL", photoURL);
            photoEntry.put("INDEX", i);
            photoList.add(photoEntry);
        }

        // These defaults do not undo a restore, because onRestoreInstanceState runs after onCreate
        // and reads the saved mode and page again.
        isGallery = true;
        lastPhotoPagerItem = 0;

        headerLabel = (TextView) findViewById(R.id.headerLabel);
        addressHeader = (TextView) findViewById(R.id.addressHeader);
        cellList = (RecyclerView) findViewById(R.id.cell_list);
        photoPager = (ViewPager) findViewById(R.id.gallery);
        ImageView doneButton = (ImageView) findViewById(R.id.doneButton);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        //====================
        // Event Defintions
        //====================
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        //====================
        // Initial Data Setup
        //====================
        addressHeader.setText(address);

        // A 10 dp gap between pager pages, converted to pixels for the screen density.
        photoPager.setPageMargin(VPUtil.dpToPx(10, getResources()));
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change shows "n of total" again and restarts the label's fade timer.
                showHeaderLabel();

                // Page views are broadcast only when app defaults enable tracking. The event map
                // is the listing's tracking map with the viewed photo URL put into it, and it is
                // sent through the app-local broadcast manager.
                if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                    if (listingInfo != null) {
                        HashMap<String, Object> eventData = HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA");
                        eventData.put("viewedPhotoURL", photos.get(position));

                        Intent broadcastIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                        broadcastIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                        broadcastIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListingPhoto");
                        broadcastIntent.putExtra("EXTRA_LEADBOOSTER_DATA", eventData);
                        LocalBroadcastManager.getInstance(VPGalleryActivity.this).sendBroadcast(broadcastIntent);
                    } else {
                        VPLog.w(_TAG, "No listingInfo, skipping Lead Booster post!");
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();

        // Saturation 0 turns the background bitmap grayscale; when there is no bitmap, the image
        // view is removed from the layout instead.
        ColorMatrix desaturatedColor = new ColorMatrix();
        desaturatedColor.setSaturation(0);
        if (background != null) {
            backgroundImage.setImageBitmap(background);
            backgroundImage.setColorFilter(new ColorMatrixColorFilter(desaturatedColor));
        } else {
            backgroundImage.setVisibility(View.GONE);
        }

        isPinchZooming = false;
        // Both adapters are rebuilt on every resume, which also reselects lastPhotoPagerItem and
        // reapplies the grid-or-pager visibility.
        reloadData();

        showHeaderLabel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping the pending fade keeps it from running while paused; the current page is kept
        // so reloadData can return to it on resume.
        headerLabel.removeCallbacks(headerLabelFader);
        lastPhotoPagerItem = photoPager.getCurrentItem();
    }

    @Override
    public void onBackPressed() {
        // In pager mode, back returns to the grid without closing; only from the grid does it
        // finish the activity.
        if (!isGallery) {
            isPinchZooming = false;
            AnimationHelper.fadeViewOut(this, photoPager);
            AnimationHelper.fadeViewIn(this, cellList);
            isGallery = true;
        } else {
            done();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(outState);

        // Bitmaps, lists and maps are stored through InstanceStateHelper under a fresh key. The
        // bundle holds that key and the plain values. Only the newest save is ever restored, so
        // the previous one's stored items are deleted.
        String instanceKey = InstanceStateHelper.renewInstanceKey(this, lastInstanceKey);
        lastInstanceKey = instanceKey;
        outState.putString("INSTANCE_STATE_KEY", instanceKey);

        if (photoList != null) {
            InstanceStateHelper.saveArrayList(this, instanceKey, "photoList", photoList);
        }

        if (address != null) {
            outState.putString(ARG_ADDRESS, address);
        }

        if (background != null) {
            InstanceStateHelper.saveBitmap(this, instanceKey, "background", background);
        }

        if (photos != null) {
            outState.putStringArrayList(ARG_PHOTOS, photos);
        }

        // isGallery and the page are plain values, so the bundle carries them directly rather than
        // going through the helper.
        outState.putBoolean("isGallery", isGallery);

        if (photoPager != null) {
            outState.putInt("lastPhotoPagerItem", photoPager.getCurrentItem());
        } else {
            VPLog.d(_TAG, "photoPager is null");
        }

        if (listingInfo != null) {
            InstanceStateHelper.saveHashMap(this, instanceKey, "listingInfo", listingInfo);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }

    //======================
    // Private Methods
    //======================
    private void restoreInstanceState(Bundle savedInstanceState) {
        // Called from onCreate and again from onRestoreInstanceState with the saved bundle. The
        // helper block runs once: after reading, the stored items are deleted and the key is
        // removed, so a later call with the same bundle skips that block and keeps the objects
        // already restored. When absent, isGallery falls back to false and the page to 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                photoList = InstanceStateHelper.restoreArrayList(this, instanceKey, "photoList");
                background = InstanceStateHelper.restoreBitmap(this, instanceKey, "background");
                listingInfo = InstanceStateHelper.restoreHashMap(this, instanceKey, "listingInfo");

                InstanceStateHelper.deleteWithInstanceStateKey(this, instanceKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            if (savedInstanceState.containsKey(ARG_ADDRESS)) {
                address = savedInstanceState.getString(ARG_ADDRESS);
            }

            if (savedInstanceState.containsKey(ARG_PHOTOS)) {
                photos = savedInstanceState.getStringArrayList(ARG_PHOTOS);
            }

            isGallery = savedInstanceState.getBoolean("isGallery");
            lastPhotoPagerItem = savedInstanceState.getInt("lastPhotoPagerItem", 0);
        }
    }

    /**
     * Closes the screen with the slide-out-to-bottom exit animation and no enter animation for the
     * screen beneath.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    private void showHeaderLabel() {
        VPLog.d(_TAG, "--- Start showHeaderLabel ---");

        //====================
        // Graphics
        //====================
        if (headerLabelFader == null) {
            // The fader is created once and reused, so removeCallbacks finds the same Runnable
            // that postDelayed queued.
            headerLabelFader = new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.fadeViewOut(VPGalleryActivity.this, headerLabel);
                }
            };
        }

        //====================
        // Functions
        //====================
        headerLabel.setText((photoPager.getCurrentItem() + 1) + " of " + photos.size());

        // Pages are zero-based, so item 2 of 12 photos reads "3 of 12". If the label is already
        // showing, its pending fade is cancelled so the 3000 ms countdown starts over; otherwise
        // it is made visible first.
        if (headerLabel.getVisibility() == View.VISIBLE) {
            headerLabel.removeCallbacks(headerLabelFader);
        } else {
            headerLabel.setVisibility(View.VISIBLE);
        }

        headerLabel.postDelayed(headerLabelFader, 3000);
    }

    //======================
    // Public Methods
    //======================
    public void launchWithImage(HashMap<String, Object> photoEntry) {
        VPLog.d(_TAG, "--- Start launchWithImage ---");

        // INDEX is the entry's position in photos, set in onCreate.
        int index = HashMapHelper.getInt(photoEntry, "INDEX");

        // Moving to another page fires onPageSelected, which sends the page-view broadcast. When
        // the page is already current, no change fires, so the broadcast is sent here, with the
        // listing's tracking map placed under "listing" next to the URL.
        if (photoPager.getCurrentItem() != index) {
            photoPager.setCurrentItem(index, false);
        } else {
            if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                if (listingInfo != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("listing", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                    data.put("viewedPhotoURL", photos.get(index));

                    Intent broadcastIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                    broadcastIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                    broadcastIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListingPhoto");
                    broadcastIntent.putExtra("EXTRA_LEADBOOSTER_DATA", data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                } else {
                    VPLog.w(_TAG, "No listingInfo, skipping Lead Booster post!");
                }
            }
        }

        // Switches to pager mode whichever branch ran.
        AnimationHelper.fadeViewOut(this, cellList);
        AnimationHelper.fadeViewIn(this, photoPager);
        isGallery = false;
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        cellList.setHasFixedSize(true);
        // Three-column vertical grid with 2.5 dp spacing between cells. The spacing is added on the
        // first resume only, as the grid keeps it.
        RecyclerView.LayoutManager lm = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        cellList.setLayoutManager(lm);
        if (cellList.getItemDecorationCount() == 0) {
            cellList.addItemDecoration(new SpacesItemDecoration(VPUtil.dpToPx(2.5F, getResources())));
        }

        // Grid cells are built from photoList, using the gallery cell type named by its class's
        // simple name.
        CellAdapter cellAdapter = new CellAdapter(this, this, photoList);
        cellAdapter.setDefaultTableViewCell(VPGalleryCollectionViewCell.class.getSimpleName());
        cellList.setAdapter(cellAdapter);

        // The pager shows photos scaled to fit. Its scale detector marks a pinch as in progress
        // and, when the pinch ends, fades back to the grid.
        ListingPhotoPagerAdapter adapter = new ListingPhotoPagerAdapter(photos, ImageView.ScaleType.FIT_CENTER, null, new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isPinchZooming = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isPinchZooming = false;
                AnimationHelper.fadeViewOut(VPGalleryActivity.this, photoPager);
                AnimationHelper.fadeViewIn(VPGalleryActivity.this, cellList);
                isGallery = true;
            }
        }), new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // A double tap opens the current page's photo in FullScreenPhotoActivity, sliding up
            // from the bottom.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Intent intent = new Intent(VPGalleryActivity.this, FullScreenPhotoActivity.class);
                intent.putExtra("ARG_PHOTO_URL", photos.get(photoPager.getCurrentItem()));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }


        }));
        photoPager.setAdapter(adapter);
        // Set after the adapter so the page index is applied against the new page count.
        photoPager.setCurrentItem(lastPhotoPagerItem);

        // Visibility follows isGallery without animation, so a resumed or restored screen appears
        // in the mode it was left in.
        if (isGallery) {
            cellList.setVisibility(View.VISIBLE);
            photoPager.setVisibility(View.GONE);
        } else {
            cellList.setVisibility(View.GONE);
            photoPager.setVisibility(View.VISIBLE);
        }
    }
}

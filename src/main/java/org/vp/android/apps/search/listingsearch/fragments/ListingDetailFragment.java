/*
 * Shows the details of one listing, chosen by index from a list of search results, as a scrolling
 * list of cells. newInstance hands the result list to ListingDetailFragmentDataManager, and
 * onCreate takes it back and clears it. onCreateView restores saved state, builds the header and
 * buttons, and starts the blurred background. onResume then either fetches the listing through
 * search/getDetail or redisplays the cached copy. The response's TABLE sections are flattened into
 * flattenedCells, which CellAdapter displays, and taps on cells come back into the public methods
 * below. Those methods change the section maps and flattenedCells together and notify the adapter
 * of the exact rows that changed.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.ShareHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.RecyclerSwipeTouchListener;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.VPGalleryActivity;
import org.vp.android.apps.search.listingsearch.activities.VPListingInformationPopupActivity;
import org.vp.android.apps.search.listingsearch.activities.VPPresentedMapActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailFragmentDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPGalleryActivityDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPListingInformationPopupActivityDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPPresentedMapActivityDataManager;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculator;

/**
 * This fragment shows the details of a listing.
 *
 * @see CellAdapter
 */
public class ListingDetailFragment extends Fragment {

    /**
     * TAG used for logging.
     */
    private static final String _TAG  = ListingDetailFragment.class.getName();
    
    /**
     * Only the index travels in the arguments Bundle; the listing list itself goes through the
     * data manager singleton in newInstance.
     */
    private static final String ARG_LISTING_INDEX = "listingIndex";     
    private static final String ARG_LISTINGS      = "listings";


    /** This flag is set to true when a user is forced to login before they can view the listings detail page.
     *  After a successful login, that flag is set back to false again.*/
    private boolean detailPageLogin;

    /**
     * Adapter position of the top row. It is recorded on pause, share, map view and save, and
     * doPreGetListing scrolls back to it when the cached listing is redisplayed. onPause records
     * the first partly visible row, while the other places record the first completely visible
     * one.
     */
    private int firstVisiblePosition;
    /**
     * Parsed from the app default DEFAULT_ICON_TINT in onAttach. It is used as the fill colour of
     * the contact button in doPostGetListing.
     */
    private int tintColor;
    /**
     * Pixel size of one dp, set in onAttach and saved across recreation. It is the stroke width of
     * the contact button border and a factor in the swipe listener's height argument.
     */
    private int dp1;
    /**
     * Set to 200 in onAttach. Multiplied by dp1 it gives the pixel value passed to the swipe
     * listener: for example, 3 pixels per dp gives 600.
     */
    private int listingPhotoHeightDp;

    /**
     * Its tag doubles as the marker that doListingPull has already run for this view, and it also
     * holds bgTarget so the target is not collected while loading.
     */
    private View cellListContainer;
    private View mView;
    private View contactContainer;

    /**
     * Filled asynchronously by loadActiveAgents. It stays null until a successful response, so
     * pickAgent shows its picker only once agents have arrived.
     */
    private ArrayList<HashMap<String, Object>> agents;

    /**
     * The agent chosen in the picker; pickedValue copies its cd_Agent and A_FULLNAME into the
     * selected row.
     */
    private HashMap<String, Object> selectedAgent;
    /**
     * The row waiting on another screen, either the agent picker or the login screen. pickedValue
     * writes into it, so it must be set before the picker opens.
     */
    private HashMap<String, Object> currentlySelectedRow;
    /**
     * The parsed getDetail response, or a map given through setListingInfo. Its TABLE key holds
     * the sections whose CELLS are displayed, and it is mutated in place by the async, collapse,
     * mortgage and form code.
     */
    private HashMap<String, Object> listingInfo;

    /**
     * The rows in display order, so an adapter position equals an index here. A collapsed section
     * contributes only its first cell, and an ASYNC section also contributes the section map
     * itself as a placeholder row. Every insertion or removal here is paired with a matching
     * notify call on mAdapter.
     */
    private ArrayList<HashMap<String, Object>> flattenedCells;
    private ArrayList<HashMap<String, Object>> listings;
    /**
     * Assigned only in reloadData, which also installs it on cellList; the notify calls in the
     * other methods act on it.
     */
    private CellAdapter mAdapter;
    private RecyclerView cellList;

    /**
     * Created only when the host activity implements OnNextBackSwipeListener, and removed from
     * cellList in onDestroy.
     */
    private RecyclerSwipeTouchListener recyclerSwipeTouchListener;

    /**
     * The key of the last save; the next save deletes what was stored under it.
     */
    private String lastInstanceKey;


    private ImageButton closeButton;
    private ImageButton shareButton;

    /** The photo of the listing taken from the search results, used as the blurred background of this screen. */
    private String initialImageURL;
    /**
     * Index into listings of the listing shown. It comes from the arguments in onCreate and is
     * overwritten by the saved value when the fragment is recreated.
     */
    private int listingIndex;
    
    private TextView contactButtonDescription;
    /**
     * Picasso target that receives the blurred background. It is also stored as the container's
     * tag, and onPause cancels its request.
     */
    private Target bgTarget;

    /**
     * Hidden in onCreateView and made visible by doPostGetListing once the listing's colours are
     * applied.
     */
    private View headerContainer;
    private TextView contactLabel;
    private ImageView smallBrandedImage;

    /**
     * The host context when it implements the interface, otherwise null. Every use checks for
     * null, and onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The parent fragment when nested and implementing the interface, otherwise null.
     */
    private OnChildFragmentInteractionListener mChildListener;





    /**
     * Implemented by the host. didCloseListingDetail is called from dismiss on tablets, and
     * didToggleAFavorite is called as soon as a favourite request is sent.
     */
    public interface OnFragmentInteractionListener {
        void didCloseListingDetail();
        void didToggleAFavorite();
    }

    /**
     * Implemented by a parent fragment; it is told, through setUserVisibleHint, which page has
     * come to the front.
     */
    public interface OnChildFragmentInteractionListener {
        void onFragmentVisible(ListingDetailFragment updatedFragment);
    }

    /**
     * Implemented by the host activity. A left swipe on the list calls nextProperty, and a right
     * swipe calls previousProperty.
     */
    public interface OnNextBackSwipeListener {
        void nextProperty();
        void previousProperty();
    }

    
    
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.


     * @param listingIndex The index of the listing/result that was tapped
     * @return A new instance of fragment ListingDetailFragment.
     */
    public static ListingDetailFragment newInstance(ArrayList<HashMap<String, Object>> listings, int listingIndex) {
        // The list is passed through the data manager singleton instead of the Bundle, so only the
        // integer index is serialized with the arguments. onCreate collects the list on first
        // creation.
        VPLog.d(_TAG, "--- Start init ---");


        ListingDetailFragment fragment = new ListingDetailFragment();
        Bundle args = new Bundle();

        // The list is stored in the singleton before the fragment is attached; onCreate reads it
        // and then sets it back to null.
        ListingDetailFragmentDataManager.getInstance().setListings(listings);
        args.putInt(ARG_LISTING_INDEX, listingIndex);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    
    public ListingDetailFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the bare constructor rather than
        // newInstance, so listingIndex then keeps 0 until restoreSavedInstanceState overwrites it.
        if (getArguments() != null) {
            listingIndex = getArguments().getInt(ARG_LISTING_INDEX);
        }

        //get our lists from Data Manager for the initial call the fragment, but NOT when user rotates device and onCreate is called again.
        if (savedInstanceState == null) {
            // Only on first creation. After recreation the list comes from the files read in
            // restoreSavedInstanceState, because the manager was already cleared the first time.
            listings = ListingDetailFragmentDataManager.getInstance().getListings();
            ListingDetailFragmentDataManager.getInstance().setListings(null);   //memoryHacks - must remember to null out the manager if pushing a new fragment in configuration where it will not be used second time.
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        // Runs before the views are built, so listings, listingInfo, flattenedCells and dp1 are in
        // place before doListingPull and the swipe listener use them.
        restoreSavedInstanceState(savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_listing_detail, container, false);

        cellListContainer = mView.findViewById(R.id.cellListContainer);

        //set up recyclerview
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        // The list starts with an empty adapter so the RecyclerView has one before any data
        // arrives; reloadData later swaps in mAdapter with the flattened cells.
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        //set adapter
        cellList.setAdapter(new CellAdapter(getActivity(), ListingDetailFragment.this, new ArrayList<HashMap<String, Object>>()));




        headerContainer = mView.findViewById(R.id.headerContainer);
        contactContainer = mView.findViewById(R.id.contactContainer);

        // Kept hidden until doPostGetListing has coloured it, so the unstyled header is not shown
        // while the listing loads.
        headerContainer.setVisibility(View.GONE);
        contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the contact bar fades the list, scrolls to the CONTACT section and fades
                // it back in.
                jumpToContactForm();
            }
        });


        //close button
        closeButton = (ImageButton)mView.findViewById(R.id.closeButton);
        shareButton = (ImageButton)mView.findViewById(R.id.shareButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListingDetailFragment.this.share();
            }
        });

        // White is the starting tint; doPostGetListing replaces it when the header style carries
        // ICT.
        shareButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        contactLabel = (TextView)mView.findViewById(R.id.contactLabel);
        contactButtonDescription = (TextView)mView.findViewById(R.id.contactButtonDescription);
        smallBrandedImage = (ImageView)mView.findViewById(R.id.smallBrandedImage);

        // The swipe gesture is only wired up when the activity can move between listings.
        if (getActivity() instanceof OnNextBackSwipeListener) {

            // The third argument is dp1 times listingPhotoHeightDp, for example 3 × 200 = 600
            // pixels; the numbers 100 and 3500 are passed as they stand. dp1 is already set
            // because onAttach runs before onCreateView.
            recyclerSwipeTouchListener = new RecyclerSwipeTouchListener(getContext(),100,3500,dp1* listingPhotoHeightDp) {

                OnNextBackSwipeListener mListener;

                {
                    // The instance initializer casts the activity once at construction; the
                    // instanceof check above makes the cast succeed.
                    mListener = (OnNextBackSwipeListener)getActivity();
                }

                @Override
                public void onSwipeLeft() {
                    mListener.nextProperty();
                }

                @Override
                public void onSwipeRight() {
                    mListener.previousProperty();
                }
            };

            cellList.addOnItemTouchListener(recyclerSwipeTouchListener);
        }


        // Sets the blurred background from the search-result photo, which is available before the
        // detail request returns.
        doListingPull();

        return mView;
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();
        // Runs on every resume. The first time it fetches the listing; afterwards it restyles the
        // header and rebuilds the list from the cached listingInfo.
        doPreGetListing();
    }

    @Override
    public void onPause() {
        super.onPause();

        //layoutManager will not be null if listing has been loaded.
        if (cellList != null && cellList.getLayoutManager() != null) {
            // Kept so that the reloadData call in the next doPreGetListing returns the user to the
            // same row.
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstVisibleItemPosition();
        }

        if (bgTarget != null) {
            // Stops a pending background download so Picasso does not deliver the bitmap while the
            // fragment is paused.
            Picasso.with(getContext()).cancelRequest(bgTarget);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cellList != null) {
            // Detaches the swipe listener from the list it was added to in onCreateView; the call
            // is skipped when cellList was never created.
            cellList.removeOnItemTouchListener(recyclerSwipeTouchListener);
        }

    }


    /**
     * Typically only called when app is resigned and the memory is reclaimed.  On Android, device rotations also trigger this.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

        super.onSaveInstanceState(savedInstanceState);



        // The large lists and maps are written to files under a new key, and only that key and
        // small values go into the Bundle. restoreSavedInstanceState deletes the files and removes
        // the key once read, so each save is restored at most once. Only the newest save is ever
        // restored, so the previous one's files are deleted.
        String instanceKey = InstanceStateHelper.renewInstanceKey(getContext(), lastInstanceKey);
        // Remembered so the next save can hand this key to renewInstanceKey, which drops the files
        // stored under it.
        lastInstanceKey = instanceKey;
        savedInstanceState.putString("INSTANCE_STATE_KEY",instanceKey);



        if (listings != null) {
            // Each large collection is written only when non-null. Restoring reads all six names
            // under the same key.
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "listings", listings);
        }
        if (agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "agents", agents);
        }
        if (listingInfo != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceKey, "listingInfo", listingInfo);
        }

        // The small values go straight into the Bundle.
        savedInstanceState.putInt("listingIndex", listingIndex);

        savedInstanceState.putInt("tintColor", tintColor);
        savedInstanceState.putString("initialImageURL", initialImageURL);

        if (cellList != null && cellList.getLayoutManager() != null) {
            // Stored only once a layout manager exists; when it is absent, restore reads 0 and the
            // list starts at the top.
            savedInstanceState.putInt("firstVisiblePosition", ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }

        if (flattenedCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "flattenedCells", flattenedCells);
        }

        // Kept so that after recreation loginCancel still knows whether the login was forced by
        // the detail page.
        savedInstanceState.putBoolean("detailPageLogin", detailPageLogin);

        if (selectedAgent != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceKey, "selectedAgent", selectedAgent);
        }

        if (currentlySelectedRow != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceKey, "currentlySelectedRow", currentlySelectedRow);
        }
        
        savedInstanceState.putInt("dp1", dp1);

    }


    private void restoreSavedInstanceState(Bundle savedInstanceState) {

        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        if (savedInstanceState != null) {



            // File-backed values are restored only when the Bundle still holds the key. Each
            // restore removes the key, so a second pass over the same Bundle skips this block.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                //restore our big ArrayLists and HashMaps saved off to a file
                listings = InstanceStateHelper.restoreArrayList(getContext(), instanceKey, "listings");
                agents = InstanceStateHelper.restoreArrayList(getContext(), instanceKey, "agents");
                listingInfo = InstanceStateHelper.restoreHashMap(getContext(), instanceKey, "listingInfo");
                flattenedCells = InstanceStateHelper.restoreArrayList(getContext(), instanceKey, "flattenedCells");
                selectedAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceKey, "selectedAgent");
                currentlySelectedRow = InstanceStateHelper.restoreHashMap(getContext(), instanceKey, "currentlySelectedRow");


                // The files are deleted right after reading, and the key is removed from the
                // Bundle, so the same save is never read twice.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            if (savedInstanceState.containsKey("listingIndex")) {
                listingIndex = savedInstanceState.getInt("listingIndex");
            }

            if (savedInstanceState.containsKey("tintColor")) {
                tintColor = savedInstanceState.getInt("tintColor");
            }
            if (savedInstanceState.containsKey("initialImageURL")) {
                initialImageURL = savedInstanceState.getString("initialImageURL");
            }

            // Read without a containsKey check; getInt returns 0 when the value was not saved,
            // which scrolls the list to the top.
            firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");

            // getBoolean returns false when absent, so a restore without it treats any open login
            // as optional.
            detailPageLogin = savedInstanceState.getBoolean("detailPageLogin");
            
            if (savedInstanceState.containsKey("dp1")) {
                dp1 = savedInstanceState.getInt("dp1");
            }


        }

    }


    /**
     * Notifies the parent fragment when this page becomes visible to the user.
     * @param isVisibleToUser when true, the ViewPager fragment is forward facing to the user
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The ViewPager reports which page faces the user. The parent is told only when this page
        // becomes visible and a parent listener exists.
        if (isVisibleToUser && mChildListener != null) {
            mChildListener.onFragmentVisible(this);
        }
    }


    /**
     * Called first, before restoring the views from a saved instance state.
     */
    @Override
    public void onAttach(Context context) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(context);
        try {
            // A host that does not implement the interface is logged and leaves mListener null;
            // dismiss and didTapFavorite check for that.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }

        try {
            // Only a nested fragment has a parent to notify; a parent of the wrong type is logged
            // and leaves mChildListener null.
            if (getParentFragment() != null) {
                mChildListener = (ListingDetailFragment.OnChildFragmentInteractionListener) getParentFragment();
            }
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnChildFragmentInteractionListener");
        }

        // These values are set here, before onCreateView, because the swipe listener and the
        // contact button need dp1, listingPhotoHeightDp and tintColor.
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        // The agent request goes out on every attach; the result arrives later into the agents
        // field.
        loadActiveAgents();
        dp1 = VPUtil.dpToPx(1, getResources());
        listingPhotoHeightDp = 200;
    }


    @Override
    public void onDetach() {
        VPLog.d(_TAG, "--- Start onDetach ---");
        super.onDetach();
        // Cleared so that callbacks arriving after detach find no host to call.
        mListener = null;
        mChildListener = null;
    }


    /**
     * Generates the URL used for sharing a listing.
     */
    private String shareURL() {

        VPLog.d(_TAG, "--- Start shareURL ---");

        // t is Y when getTestVSProductionDisplay returns a valid string, otherwise it is left
        // empty.
        String testOrProd = "";
        if (StringHelper.isStringValid(AppDefaults.getInstance().getTestVSProductionDisplay())) {
            testOrProd = "Y";
        }

        String urlScheme = getResources().getString(R.string.url_scheme);
        // The listing id comes from the search-result entry for listingIndex, not from
        // listingInfo, so this works before the detail has loaded.
        String lid = HashMapHelper.getString(listings.get(listingIndex), "L_CD_MLS");


        String shareLinkRootDomain = "https://apps.example";
        // AD_SHARE_ROOT_DOMAIN replaces the built-in root when it is set to a valid string.
        if (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN"))) {
            shareLinkRootDomain = AppDefaults.getInstance().getAppValueAsString("AD_SHARE_ROOT_DOMAIN");
        }

        // The link combines the root with s (enc_site from listingInfo), lid, t, u (the app's URL
        // scheme) and pa (the client's agent). Each value is appended exactly as returned. For
        // example, lid 123 with an empty t gives the fragment &lid=123&t=&u= followed by the
        // scheme.
        return shareLinkRootDomain + "/pa6/?s="+ HashMapHelper.getString(listingInfo, "enc_site")+"&lid="+lid+"&t="+testOrProd+"&u="+urlScheme+"&pa=" + DataManager.getInstance().getClientAgent();
    }

    
    private void share() {

        VPLog.d(_TAG, "--- Start share ---");



        //layoutManager will be null if all the listing data has not been loaded yet.
        if (cellList != null && cellList.getLayoutManager() != null) {
            // Records the top row so that the list is restored at the same place on the next
            // resume.
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        final String shareText = HashMapHelper.getString(listingInfo, "SHARE_TXT");
        final String shareLink = shareURL();

        final ArrayList<String> images = HashMapHelper.getArrayList(listingInfo,"IMAGES");
        // A share with a photo is used only when the first image URL is valid; otherwise the
        // chooser gets just the text and the link.
        if (images.size() > 0 && StringHelper.isStringValid(images.get(0))) {

            // Picasso keeps a Target only weakly; the share button's tag holds this one until the
            // photo arrives, as the container's tag does for the background.
            Target shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    Intent shareIntent;

                    // The photo goes to the external cache as share-<cd_MLS>.jpg, so sharing the
                    // same listing again overwrites the same file.
                    File photoFile = new File(getContext().getExternalCacheDir(),"share-"+HashMapHelper.getString(listingInfo, "cd_MLS")+".jpg");
                    try
                    {
                        FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                        // Compressed as JPEG at quality 100. If writing fails, the error is logged
                        // and the chooser still opens with the file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        VPLog.e(_TAG, "error saving photo for share - " + e.toString());
                    }

                    // From Lollipop on, the image is attached through a FileProvider URI. The
                    // authority is the package name plus a fixed suffix, and getUriForFile throws
                    // IllegalArgumentException if no provider with that authority covers the file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        shareIntent = new Intent();

                        if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                            // With tracking enabled, the listing's LEADBOOSTER_DATA rides along on
                            // the base intent given to the chooser.
                            shareIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                        }


                        ShareHelper.createShareChooser(getContext(), shareLink, shareText, FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".org.vp.android.apps.search.common.providers.vpfileprovider", photoFile), "image/jpg", shareIntent);
                    } else {

                        shareIntent = new Intent();

                        if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                            shareIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                        }

                        // Before Lollipop, the share carries only text and link.
                        ShareHelper.createShareChooser(getContext(),shareLink,shareText,shareIntent);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    // A failed download still opens the share chooser, without the image.
                    VPLog.w(_TAG, "Failed to download bitmap for share");

                    Intent shareIntent = new Intent();

                    if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                        shareIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                    }

                    ShareHelper.createShareChooser(getContext(),shareLink,shareText,shareIntent);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
            };
            shareButton.setTag(shareTarget);
            // Loading starts only after the target is pinned on the button's tag, so the target
            // stays reachable until the callback fires.
            Picasso.with(getContext()).load(StringHelper.strSafe(images.get(0))).into(shareTarget);
        } else {
            Intent shareIntent = new Intent();

            if (AppDefaults.getInstance().usesLeadBoosterTracking()) {
                shareIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
            }

            ShareHelper.createShareChooser(getContext(),shareLink,shareText, shareIntent);
        }

    }


    private void jumpToContactForm() {

        VPLog.d(_TAG, "--- Start jumpToContactForm ---");

        // The scroll happens inside the fade-out callback, so the jump takes place while the list
        // is invisible; then the list fades back in.
        AnimationHelper.fadeViewOut(getActivity(), cellList, new VPCallback() {
            @Override
            public void onPostExecute(Object results) {
                moveToSectionWithID("CONTACT");
                AnimationHelper.fadeViewIn(getActivity(), cellList);
            }
        });


    }

    public void jumpToFinanceForm(HashMap<String, Object> params) {

        VPLog.d(_TAG, "--- Start jumpToFinanceForm ---");

        // Both this method and moveToSectionWithID read the same TABLE list that reloadData
        // flattened.
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");


        //create path to mortgage section
        int section= 0;
        // Counts sections until the first one whose ID is MORTGAGE; if there is none, section ends
        // equal to the number of sections. For example, sections HEADER, DETAILS and MORTGAGE give
        // 2.
        for(HashMap<String, Object> val: sections) {
            if (val.containsKey("ID") && HashMapHelper.getString(val,"ID").equals("MORTGAGE")) {
                break;
            }
            section++;
        }

        // A MORTGAGE section is expanded only when it is not the first section.
        if (section > 0) {
            //expand mortgage section in case it is folded
            HashMap<String, Object> table = HashMapHelper.getHashMap(sections, section);
            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(table, "CELLS");
            if (cells.size() > 0) {
                HashMap<String, Object> firstCell = cells.get(0);
                // Only the first cell's flag is checked, because toggleSectionCollapse writes the
                // same value to the section and its first cell. Passing that first cell as the
                // tapped row lets toggleSectionCollapse locate the section.
                if (firstCell.containsKey("COLLAPSED") && HashMapHelper.getBoolean(firstCell, "COLLAPSED")) {
                    toggleSectionCollapse(firstCell);
                }
            } else {
                VPLog.d(_TAG, "CELLS.size() is zero");
            }

        }


        // Scrolls only after the section has been expanded, so the computed position counts the
        // newly shown rows.
        AnimationHelper.fadeViewOut(getActivity(), cellList, new VPCallback() {
            @Override
            public void onPostExecute(Object results) {
                moveToSectionWithID("MORTGAGE");
                AnimationHelper.fadeViewIn(getActivity(), cellList);
            }
        });
    }


    private void moveToSectionWithID(String ID) {

        VPLog.d(_TAG, "--- Start moveToSectionWithID ---");

        // Adds up the rows shown before the target section: one for a collapsed section, and every
        // cell for an expanded one. For example, an expanded section with 3 cells and then a
        // collapsed one with 4 put the next section at 3 + 1 = 4.
        int finalIndex = 0;
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        for(HashMap<String, Object> section: sections) {

            if (HashMapHelper.getString(section, "ID").equals(ID)) {
                break;
            } else {
                ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");
                if (HashMapHelper.getBoolean(section, "COLLAPSED")) {
                    finalIndex = finalIndex + 1;
                } else {
                    // If no section has the ID, finalIndex ends at the total row count, and the
                    // list scrolls to its end.
                    finalIndex = finalIndex + cells.size();
                }
            }
        }

        ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(finalIndex, 0);
    }


    /**
     * Behavior for when in the listings info screen and the user taps the close X button.
     */
    private void dismiss() {

        VPLog.d(_TAG, "--- Start dismiss ---");

        // Guarded because this runs from callbacks such as loginCancel, which can fire after the
        // fragment has left its activity.
        if (isAdded()) {

            // With the is_tablet resource set, the host closes the detail through the listener;
            // otherwise the activity's back action removes it.
            if (getResources().getBoolean(R.bool.is_tablet)) {
                if (mListener != null) {
                    mListener.didCloseListingDetail();
                }
            } else {
                getActivity().onBackPressed();
            }

        }
    }

    private void loadActiveAgents() {

        VPLog.d(_TAG, "--- Start loadActiveAgents ---");

        // No parameters or progress view are passed. On success, agents is replaced by the
        // response's agents array; on failure it keeps its earlier value, which is null at first.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object results) {
                HashMap<String, Object> response = (HashMap<String, Object>)results;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    agents = HashMapHelper.getArrayList(responseData,"agents");
                }
            }
        });
    }


    /**
     * Sets our background to the image taken from the search results, blurred as appropriate.
     */
    public void doListingPull() {

        VPLog.d(_TAG, "--- Start doListingPull ---");

        // A null tag means the background has not been requested for this container view. After
        // the view is recreated the container is new, so its tag is null again.
        if (cellListContainer.getTag() == null) {  //usually only want to pull if the view is being recreated - NOT after the user rotates.

            // Uses the photo only when listingIndex is within the list; for example, a list of 5
            // accepts indexes 0 to 4.
            if (listings != null && listings.size() > 0 && listingIndex <= listings.size()-1) {
                HashMap<String,Object> selected = listings.get(listingIndex);

                // The search-result photo is used so the background can appear before the detail
                // request returns.
                initialImageURL = HashMapHelper.getString(selected, "PHOTO");
                bgTarget = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        // The bitmap can arrive after detach, when getResources would throw
                        // IllegalStateException, so it is only applied while the fragment is
                        // added.
                        if (isAdded()) {

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            cellListContainer.setBackground(bitmapDrawable);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }


                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // The tag is set before the load starts. It marks the container as done and keeps
                // the target referenced, because Picasso holds targets only weakly.
                cellListContainer.setTag(bgTarget);

                if (StringHelper.isStringValid(initialImageURL)) {



                    // Posted so it runs after layout, when the container has a size to resize the
                    // photo to.
                    cellListContainer.post(new Runnable() {
                        @Override
                        public void run() {

                            // Skipped when both dimensions are still zero or the fragment has lost
                            // its context; the sizes are then only logged.
                            if ((cellListContainer.getWidth() > 0 || cellListContainer.getHeight() > 0) && getContext() != null) {

                                // The photo is scaled to the container, centre-cropped, blurred
                                // and delivered to bgTarget.
                                Picasso.with(getContext()).load(initialImageURL).resize(cellListContainer.getWidth(), cellListContainer.getHeight()).centerCrop().transform(new BlurTransformation(getContext(), 25, 1)).into(bgTarget);
                            } else {
                                VPLog.d(_TAG, "width is: "+cellListContainer.getWidth() + " height is: " + cellListContainer.getHeight());
                            }
                        }
                    });

                }
            }
            
        }
        
        VPLog.d(_TAG, "done setting cell list background");
        
        

        VPLog.d(_TAG, "done doListingPull");
    }

    public void doPreGetListing() {

        VPLog.d(_TAG, "--- Start doPreGetListing ---");

        // An empty or missing listingInfo means nothing is cached yet, so a fetch is started;
        // otherwise the cached listing is restyled and redrawn.
        if (listingInfo == null || listingInfo.size() == 0) {  //listing not loaded yet
            getListing();
        } else {
            doPostGetListing();    //reapply the color changes/styling to the whole view
            // Redraws from cache at the saved top row with zero pixel offset.
            reloadData(firstVisiblePosition, 0.0f);  //immediately redisplay the cached listing information in the table
        }

    }

    public void setListingInfo(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start setListingInfo ---");
        // Only replaces the map. The next doPreGetListing displays it, provided it is non-empty,
        // instead of fetching.
        listingInfo = values;
    }

    /**
     * Loads more detailed information about the specific listing by referencing its unique MLS code.
     */
    private void getListing() {

        VPLog.d(_TAG, "--- Start getListing ---");

        // Skipped before the view exists or after detach, because the request needs mView's
        // progress bar and the activity.
        if (!isAdded() || mView == null) {
            return;
        }

        if (listings == null || listings.size() <= 0) {
            return;
        }

        HashMap<String,Object> params = new HashMap<>();

        VPLog.d(_TAG, "listings size is "+listings.size());
        // The selected search-result entry supplies the listing id sent as cd_MLS.
        HashMap<String,Object> selected = listings.get(listingIndex);   //grab data for the selected listing
        params.put("cd_MLS", HashMapHelper.getString(selected,"L_CD_MLS"));

        // The client id and agent are sent only when they are valid strings.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            params.put("cd_Contact", DataManager.getInstance().getClientId());
        }

        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            params.put("cd_Agent", DataManager.getInstance().getClientAgent());
        }

        // When the app requires login for details and the client id's intValue is 0, the login
        // screen is shown instead of fetching. detailPageLogin records this, so that cancelling
        // the login closes the whole detail.
        if (((VPPublicApplication)getActivity().getApplication()).forceLoginForDetailPage() && StringHelper.intValue(DataManager.getInstance().getClientId()) == 0) {   //brandings are configured to force a login before displaying listing details.
            detailPageLogin = true;

            FragmentManager fragmentManager = getFragmentManager();

            // When nested, the login screen goes on the parent's fragment manager; loginCancel
            // pops the back stack of that same manager.
            if (getParentFragment() != null) {
                fragmentManager = getParentFragment().getFragmentManager();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            // The back stack entry lets Back remove the login screen. After a successful login,
            // successfulLogin calls getListing again.
            fragmentTransaction.add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName()).addToBackStack(null).commit();


        }
        else {
            // POSTs with the progress bar shown. The callback does nothing once the fragment has
            // been detached.
            VPPublicApiClient.getInstance().post(getActivity(), "search/getDetail", params, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object results) {

                    if (isAdded()) {
                        HashMap<String, Object> response = (HashMap<String, Object>) results;

                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            listingInfo = responseData;
                            // Styling runs before reloadData, so mortgage placeholders in the
                            // cells are already replaced when the rows are first drawn.
                            doPostGetListing();

                            if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                                Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                // The event type depends on the ISFAVORITE flag of the
                                // search-result entry, not of the detail response.
                                leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                                leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(responseData, "LEADBOOSTER_DATA"));
                                if (HashMapHelper.getBoolean(listings.get(listingIndex),"ISFAVORITE")) {
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedSavedListing");
                                } else {
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListing");
                                }
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
                            }

                            // The newly fetched listing is shown from the top.
                            reloadData(); //reload data in table



                        } else {
                            // The alert includes the listing's L_CD_MLS from the search result.
                            DialogHelper.showAlert(getActivity(), "Apologies, we're having some issues retrieving that listing. (ID: " + HashMapHelper.getString(listings.get(listingIndex), "L_CD_MLS") + ")", null);
                        }
                    }
                }
            });
        }
        
    }

    private void doPostGetListing() {

        VPLog.d(_TAG, "--- Start doPostGetListing ---");

        // Called after every fetch and on every resume with a cached listing. It must therefore
        // cope with sections already changed by a previous call.
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");

        // The calculator is seeded with the TAXES and PRICE strings; its totalPaymentString
        // replaces the <MORT_REPLACEME> placeholder below.
        MortgageCalculator mortgageCalculator = new MortgageCalculator(getActivity());
        mortgageCalculator.setPropertyTaxesString(HashMapHelper.getString(listingInfo, "TAXES"));
        mortgageCalculator.setPurchasePriceString(HashMapHelper.getString(listingInfo, "PRICE"));


        //check for any async csv cells to be revealed
        for(final HashMap<String, Object> section : sections) {
            // Each section flagged ASYNC that has a URL starts its own GET. Its cells are filled
            // in later, without waiting for the others.
            boolean async = HashMapHelper.getBoolean(section,"ASYNC");
            final HashMap<String, Object> listingAtRequest = listingInfo;   //we want to pull the pointer value onto the stack, before the async request is made so that we can determine if this listing is still the same when the response finally comes in.
            if (async && StringHelper.isStringValid(HashMapHelper.getString(section,"URL"))) {
                VPPublicApiClient.getInstance().get(getActivity(), HashMapHelper.getString(section,"URL"), new VPCallback() {
                    @Override
                    public void onPostExecute(Object results) {
                        HashMap<String, Object> response = (HashMap<String, Object>)results;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            // Comparing object identity drops the response when listingInfo has
                            // been replaced by another fetch or by setListingInfo since the
                            // request.
                            if (listingAtRequest == listingInfo) {   //the listing has not changed since the request

                                //reinsert the cell
                                section.putAll(responseData);


                                // The response has already been merged into the section, so its
                                // CELLS and COLLAPSED now describe the section's rows.
                                ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(responseData,"CELLS");

                                // Finds the placeholder row whose ID equals the section's ID,
                                // which is the section map reloadData added. ASYNC is removed so
                                // later reloads and restyles neither add a placeholder nor fetch
                                // again. The placeholder is then replaced in place by the new
                                // cells. For example, placeholder 7 with 3 expanded cells gives
                                // rows 7, 8 and 9, with counter 3.
                                for (int i = 0; i < flattenedCells.size(); i++) {
                                    if (HashMapHelper.getString(flattenedCells.get(i), "ID").equals(HashMapHelper.getString(section,"ID"))) {
                                        section.remove("ASYNC");
                                        flattenedCells.remove(i);
                                        mAdapter.notifyItemRemoved(i);
                                        int counter = 0;
                                        boolean isCollapsed = HashMapHelper.getBoolean(responseData,"COLLAPSED");
                                        for (int y = 0; y < cells.size(); y++) {
                                            // A collapsed section inserts only its first cell,
                                            // which keeps the rule reloadData follows.
                                            if (y != 0 && isCollapsed) {
                                                continue;
                                            }
                                            flattenedCells.add(i + y, cells.get(y));
                                            counter += 1;
                                        }
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemRangeInserted(i, counter);
                                        } else {
                                            VPLog.w(_TAG, "mAdapter is null");
                                        }
                                        break;
                                    }
                                }

                            }
                        }
                        
                    }
                });

            }
            
            // Substitutes the mortgage payment into any of V1 to V6 on cells flagged HAS_MORTGAGE.
            // On a later call the placeholder is already gone, so replace leaves the text as it
            // is.
            ArrayList<HashMap<String,Object>> cells = HashMapHelper.getArrayList(section,"CELLS");
            for (HashMap<String, Object> cell : cells) {

                boolean hasMortgage = HashMapHelper.getBoolean(cell, "HAS_MORTGAGE");

                if (hasMortgage) {

                    if (cell.containsKey("V1")) {
                        cell.put("V1", HashMapHelper.getString(cell, "V1").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }

                    if (cell.containsKey("V2")) {
                        cell.put("V2", HashMapHelper.getString(cell, "V2").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }

                    if (cell.containsKey("V3")) {
                        cell.put("V3", HashMapHelper.getString(cell, "V3").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }

                    if (cell.containsKey("V4")) {
                        cell.put("V4", HashMapHelper.getString(cell, "V4").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }

                    if (cell.containsKey("V5")) {
                        cell.put("V5", HashMapHelper.getString(cell, "V5").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }

                    if (cell.containsKey("V6")) {
                        cell.put("V6", HashMapHelper.getString(cell, "V6").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                }
            }
            
            
        }







        //contact label color
        String color = HashMapHelper.getString(listingInfo, "CBFC");
        // CBFC sets the contact text colour; white is used when it is absent or invalid.
        int textColor = Color.WHITE;
        if (StringHelper.isStringValid(color)) {
            textColor = ColorHelper.parseColor(color);
        }

        //Listing Header Bar and contact button Colors
        int contactButtonBGColor = Color.BLACK;

        // BG sets the header background and the contact border colour, with black as the default
        // given to parseColor. Without BG, the header keeps its layout colour while the border
        // stays black.
        if (listingInfo.containsKey("HEADER_CONTAINER_STYLE")) {
            HashMap<String, Object> headerStyle = HashMapHelper.getHashMap(listingInfo, "HEADER_CONTAINER_STYLE");

            if (headerStyle.containsKey("BG")) {
                contactButtonBGColor = ColorHelper.parseColor(HashMapHelper.getString(headerStyle, "BG"), Color.BLACK);
                headerContainer.setBackgroundColor(contactButtonBGColor);

            }
            // ICT tints the close and share icons, replacing the white set in onCreateView.
            if (headerStyle.containsKey("ICT")) {
                closeButton.setColorFilter(ColorHelper.parseColor(HashMapHelper.getString(headerStyle, "ICT")));
                shareButton.setColorFilter(ColorHelper.parseColor(HashMapHelper.getString(headerStyle, "ICT")));
            }
        }

        headerContainer.setVisibility(View.VISIBLE);

        contactLabel.setTextColor(textColor);
        String buttonLabel = HashMapHelper.getString(listingInfo, "CONTACT");
        contactLabel.setText(buttonLabel);

        // The resource is set before the Runnable runs, so that getBackground returns the
        // GradientDrawable that the Runnable casts to.
        contactContainer.setBackgroundResource(R.drawable.listing_detail_contact_border);

        final int finalContactButtonBGColor = contactButtonBGColor;
        // Posted so the container has a measured height; half of it as the corner radius gives
        // rounded ends. For example, a height of 49 px gives 24 with integer division.
        contactContainer.post(new Runnable() {
            @Override
            public void run() {

                GradientDrawable background = (GradientDrawable)contactContainer.getBackground();
                background.setCornerRadius(contactContainer.getHeight()/2);
                // The fill is the app's tint colour, and the border, dp1 pixels wide, uses the
                // header BG colour.
                background.setColor(tintColor);
                background.setStroke(dp1, finalContactButtonBGColor);
            }
        });

        // HEADER_PHOTO is cropped to a circle; without one, the small image is hidden.
        if (listingInfo.containsKey("HEADER_PHOTO")) {
            Picasso.with(getContext()).load(HashMapHelper.getString(listingInfo, "HEADER_PHOTO")).transform(new CropCircleTransformation()).into(smallBrandedImage);
        } else {

            smallBrandedImage.setVisibility(View.GONE);
        }

        // This default text is shown unless the listing supplies CONTACT_BUTTON_SUBHEADER.
        String subHeader = "For Information or a Showing";
        if (listingInfo.containsKey("CONTACT_BUTTON_SUBHEADER")) {
            subHeader = HashMapHelper.getString(listingInfo, "CONTACT_BUTTON_SUBHEADER");
        }

        contactButtonDescription.setText(subHeader);

    }

    private void reloadSections(int start, int end) {

        VPLog.d(_TAG, "--- Start reloadSections ---");

        // Tells the adapter that the row at start moved to end, without re-binding the rows in
        // between.
        cellList.getAdapter().notifyItemMoved(start, end);
    }

    private void reloadData() {

        // Rebuilds the list and scrolls to the very top with no offset.
        reloadData(0, 0f);
    }

    private void reloadData(int firstVisiblePos, float topOffset) {

        VPLog.d(_TAG, "--- Start reloadData ---");

        // Without a non-empty listing, nothing is rebuilt and the current adapter stays in place.
        if (listingInfo != null && listingInfo.size() > 0) {
            if (flattenedCells == null) {
                flattenedCells = new ArrayList<>();
            } else {
                // The same list object is reused and cleared, then filled again below.
                flattenedCells.clear();
            }

            ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
            for (HashMap<String, Object> s : sections) {

                boolean isCollapsed = HashMapHelper.getBoolean(s, "COLLAPSED");

                // An ASYNC section adds its own map as a placeholder row ahead of its cells; the
                // async callback in doPostGetListing later finds this row by ID.
                if (s.containsKey("ASYNC")) {
                    flattenedCells.add(s);
                }
                ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(s, "CELLS");

                for (int i = 0; i < cells.size(); i++) {
                    HashMap<String, Object> cell = cells.get(i);

                    //insert cell_index for later grabbing of cell path.
                    cell.put("CELL_INDEX",flattenedCells.size());

                    // CELL_INDEX is written before the collapsed check. Hidden cells therefore get
                    // the index the next shown row will take: a collapsed first section of 3 cells
                    // gives 0, then 1 and 1.
                    if (i != 0 && isCollapsed) {
                        continue;
                    }
                    flattenedCells.add(cell);
                }
            }

            //create new Cell Adapter
            mAdapter = new CellAdapter(getActivity(), ListingDetailFragment.this, flattenedCells);
            // A new adapter is built on every reload rather than notifying the old one, and the
            // list is then placed at the requested row and pixel offset.
            cellList.setAdapter(mAdapter);
            ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(firstVisiblePos, (int) topOffset);


        } else {
            VPLog.d(_TAG, "listingInfo is null or empty");
        }
    }

    /**
     * When the user has tapped the add to calendar button on the listing information page,
     * bring up the Android calendar
     */
    public void didRequestAddToCalendar(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start didRequestAddToCalendar ---");

        // Parses START and FINISH as month/day/year followed by 12-hour time and an AM/PM marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);

        if (values.containsKey("START")) {
            // An unparsable or missing time is logged, and the event is created without that begin
            // or end time.
            try {
                Date startDate = simpleDateFormat.parse(HashMapHelper.getString(values,"START"));
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
            } catch (Exception e) {
                VPLog.w(_TAG, "Could not parse START: " + e.toString());
            }
        }

        if (values.containsKey("FINISH")) {
            try {
                Date endDate = simpleDateFormat.parse(HashMapHelper.getString(values,"FINISH"));
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
            } catch (Exception e) {
                VPLog.w(_TAG, "Could not parse FINISH: " + e.toString());
            }
        }

        // The listing's share link is appended to the notes after a blank line.
        String urlString = shareURL();
        intent.setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, HashMapHelper.getString(values,"TITLE"))
                .putExtra(CalendarContract.Events.DESCRIPTION, HashMapHelper.getString(values,"NOTES") + (StringHelper.isStringValid(urlString) ? "\n\n" + urlString : ""))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, HashMapHelper.getString(values,"LOCATION"));


        try  {
            // Any exception from starting the chooser is logged and reported to the user in an
            // alert.
            startActivity(Intent.createChooser(intent, "Add to Calendar"));
        } catch (Exception e) {
            VPLog.w(_TAG, "Warn: could not create intent chooser: " + e.toString());
            DialogHelper.showAlert(getActivity(), "There are no applications found to add to calendar.", null);
        }
        
    }
    
    public void toggleSectionCollapse(HashMap<String, Object> values) {


        VPLog.d(_TAG, "--- Start toggleSectionCollapse ---");

        //get the first cell values on tap of the section
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        // The path from indexOfCellValues gives the section index as its first element; firstIndex
        // is the tapped row's position in flattenedCells.
        int[] path = VPUtil.indexOfCellValues(values, sections);
        int firstIndex = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);

        if (path != null) {
                HashMap<String, Object> section = sections.get(path[0]);
                boolean isCollapsed = HashMapHelper.getBoolean(section, "COLLAPSED");
                if (isCollapsed) {  //section is collapsed and we want the section to open

                    // The section and its first cell are both flagged NO, because other code such
                    // as jumpToFinanceForm reads the first cell's flag.
                    section.put("COLLAPSED", "NO");
                    ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");
                    if (cells.size() > 0) {
                        cells.get(0).put("COLLAPSED", "NO");    //mark the iCellFirst as not collapsed
                        // Cells 1 to n-1 go right after the first row: for firstIndex 10 and 4
                        // cells, positions 11, 12 and 13. That is one inserted range of n-1 rows
                        // starting at 11.
                        for (int h = 1; h < cells.size(); h++) {
                            HashMap<String, Object> cell = cells.get(h);
                            flattenedCells.add(firstIndex + h, cell);
                        }

                        mAdapter.notifyItemRangeInserted(firstIndex + 1, cells.size() - 1);
                        // The first row is re-bound so it can redraw its collapsed or expanded
                        // state.
                        mAdapter.notifyItemChanged(firstIndex);
                    }

                } else { //section is expanded, user wants the section to collapse - remove all the other rows after this one





                    section.put("COLLAPSED", "YES");
                    ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");
                    if (cells.size() > 0) {



                        cells.get(0).put("COLLAPSED", "YES");   //mark the iCellFirst as collapsed

                        // The loop runs once per cell after the first and always removes at
                        // firstIndex + 1, because each removal shifts the rest left. For
                        // firstIndex 10 and 4 cells, h runs from 11 to 13 and removes position 11
                        // three times. This relies on an expanded section's rows being contiguous
                        // in flattenedCells.
                        for (int h = firstIndex + 1; h < cells.size() + firstIndex; h++) {
                            flattenedCells.remove(firstIndex + 1);
                        }


                        mAdapter.notifyItemRangeRemoved(firstIndex + 1, cells.size() - 1);
                        mAdapter.notifyItemChanged(firstIndex);
                    }
                }
        } else {
            VPLog.w(_TAG, "path is null");
        }


    }
    
    /**
     * values is the tapped row, and poi supplies the EXPANDABLE_CELLS to show beneath it.
     */
    public void didTapCollapsableSubSectionCell(HashMap<String, Object> values, HashMap<String, Object> poi) {

        VPLog.d(_TAG, "--- Start didTapCollapsableSubSectionCell ---");

        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        int[] path = VPUtil.indexOfCellValues(values, sections);
        if (path != null) {

            // Changes go both to the section's CELLS and to flattenedCells, so
            // toggleSectionCollapse later removes the added cells along with the rest.
            HashMap<String, Object> section = sections.get(path[0]);

            ArrayList<HashMap<String, Object>> allSectionCells = HashMapHelper.getArrayList(section,"CELLS");
            //grab number of cells already inserted
            int alreadyInserted = HashMapHelper.getInt(section, "NUM_EXPANDABLE_CELLS_ADDED");
            // The position is found before any removal, and the tapped row comes before its added
            // cells, so the position stays valid.
            int firstInsertionPoint = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells) + 1;    //the place to start removing/inserting cells is AFTER index of the cell just tapped
            ArrayList<HashMap<String, Object>> expandableCells = HashMapHelper.getArrayList(poi, "EXPANDABLE_CELLS");    //grab new cells to be inserted

            //remove existing dynamic cells from data model and flattenedCell array
            if (section.containsKey("NUM_EXPANDABLE_CELLS_ADDED")) {

                // Previously added cells sit at the end of CELLS and directly after the tapped
                // row. For example, 2 earlier cells with the tapped row at 5 means position 6 is
                // removed twice.
                for (int y = 0; y < alreadyInserted; y++) {
                    allSectionCells.remove(allSectionCells.size()-1);   //remove the last object from allSectionCells to reflect the same removal from flattenedCells
                    flattenedCells.remove(firstInsertionPoint);  //use the standard first insertion point because every iteration of the loop shifts every object to the left. yes, use firstInsertionPoint every time.
                }

                mAdapter.notifyItemRangeRemoved(firstInsertionPoint, alreadyInserted);

                section.remove("NUM_EXPANDABLE_CELLS_ADDED");
            }
            

            //add new cells to data model and flattenedCells array
            allSectionCells.addAll(expandableCells);
            // The count is recorded so the next tap on a sub-section cell in this section can
            // remove exactly these cells.
            section.put("NUM_EXPANDABLE_CELLS_ADDED", expandableCells.size());

            VPLog.d(_TAG, "Adding EXPANDABLE_CELLS at "+firstInsertionPoint);
            flattenedCells.addAll(firstInsertionPoint, expandableCells);
            mAdapter.notifyItemRangeInserted(firstInsertionPoint, expandableCells.size());

            // Scrolls five rows past the insertion point; a tapped row at 5 scrolls to position
            // 11.
            cellList.scrollToPosition(firstInsertionPoint+5); //scroll a few rows past the insertion point

        } else {
            VPLog.w(_TAG, "path is null");
        }
        
    }
    
    public void rowMenu(final HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start rowMenu ---");

        VPLog.d(_TAG, "values: "+values);

        // A row with place_id is looked up through the Places details URL from resources; every
        // other row uses its own AM action list.
        final String placeId = HashMapHelper.getString(values,"place_id");

        if (values.containsKey("place_id")) {
            VPPublicApiClient.getInstance().get(getActivity(), getResources().getString(R.string.google_places_details_url)+"?placeid="+placeId+"&key="+getResources().getString(R.string.google_unrestricted_api_key), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object results) {

                    HashMap<String, Object> response = (HashMap<String, Object>) results;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                        HashMap<String, Object> result = HashMapHelper.getHashMap(responseData, "result");

                        HashMap<String, Object> geometry = HashMapHelper.getHashMap(result, "geometry");
                        HashMap<String, Object> location = HashMapHelper.getHashMap(geometry, "location");
                        final String name = HashMapHelper.getString(result, "name");
                        final String formatted_address = HashMapHelper.getString(result, "formatted_address");

                        ArrayList<String> menuOptions = new ArrayList<>();
                        // Only options the place data supports are offered. Each label is also the
                        // case matched in the click handler, so the two strings must stay
                        // identical.
                        if (location.containsKey("lat") && location.containsKey("lng")) {
                            menuOptions.add("Directions");
                        }
                        final String website = HashMapHelper.getString(result, "website");
                        if (result.containsKey("website")) {
                            menuOptions.add("View Website");
                        }
                        final String formatted_phone_number = HashMapHelper.getString(result, "formatted_phone_number");
                        if (result.containsKey("formatted_phone_number")) {
                            menuOptions.add("Call");
                        }
                        DialogHelper.showAlert(getActivity(), new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, menuOptions), name, null, null, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                switch (menuOptions.get(which)) {
                                    case "Directions":

                                        // Starts turn-by-turn driving to the place's formatted
                                        // address in the Google Maps app.
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=d&q=" + Uri.encode(formatted_address)));
                                        intent.setPackage("com.google.android.apps.maps");
                                        startActivity(intent);
                                        break;
                                    case "View Website":

                                        intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(website));
                                        startActivity(Intent.createChooser(intent, "Choose browser..."));
                                        break;
                                    case "Call":
                                        // ACTION_DIAL only fills in the dialler, so no call
                                        // permission is needed.
                                        intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + formatted_phone_number));
                                        startActivity(intent);
                                        break;
                                }
                            }
                        }, null);
                    }
                }
            });
        } else {
            
            // Each AM entry supplies a label AL and a method name A; AMT is the menu title. An
            // empty list shows no menu.
            ArrayList<HashMap<String, Object>> options = HashMapHelper.getArrayList(values,"AM");
            String alertTitle = HashMapHelper.getString(values, "AMT");
            if (options.size() > 0) {

                ArrayList<String> menuLabels = new ArrayList<>();
                final ArrayList<String> actionListSelectors = new ArrayList<>();
                
                for (HashMap<String, Object> f : options) {
                    menuLabels.add(HashMapHelper.getString(f, "AL"));
                    actionListSelectors.add(HashMapHelper.getString(f, "A"));
                }

                DialogHelper.showAlert(getContext(), new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, menuLabels), alertTitle, null, null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String methodToCall = actionListSelectors.get(which);
                        try {

                            // getMethod finds only public methods with one HashMap parameter, so
                            // every action target here is public and takes the row's values. For
                            // example, "callAgent:" becomes callAgent and is invoked with the
                            // tapped row. Failures are logged, and exceptions thrown by the target
                            // arrive wrapped in InvocationTargetException.
                            methodToCall = methodToCall.replaceAll(":$","");             //method call may end with a colon, which is just to say that the method has an argument.  However, all methods in these fragments must take an HashMap<String, Object> object so we'll ignore the colon.
                            ListingDetailFragment.this.getClass().getMethod(methodToCall, HashMap.class).invoke(ListingDetailFragment.this, values);


                        } catch(NoSuchMethodException e) {
                            VPLog.w(_TAG, "Method " + methodToCall + " not found in class "+ListingDetailFragment.this.getClass().getName()+": " + e.toString());
                        } catch(IllegalAccessException e) {
                            VPLog.w(_TAG, "Method " + methodToCall + " in class "+ListingDetailFragment.this.getClass().getName()+": " + e.toString());
                        } catch(IllegalArgumentException e) {
                            VPLog.w(_TAG, "Method " + methodToCall + " in class "+ListingDetailFragment.this.getClass().getName()+": " + e.toString());
                        } catch (InvocationTargetException e) {
                            VPLog.w(_TAG, "Method " + methodToCall + " in class "+ListingDetailFragment.this.getClass().getName()+": " + e.toString());
                        }


                    }
                }, null);
            }
        }


        }


    /**
     * Creates an email intent with an agent's email address pre-populated.
     * @param values - information for the contacting agent
     */
    public void emailAgent(final HashMap<String, Object> values) {


        VPLog.d(_TAG, "--- Start emailAgent ---");

        // Opens an email chooser addressed only to the row's email value.
        ShareHelper.createEmailChooser(getContext(), new String[]{HashMapHelper.getString(values,"email")}, null, null);
    }

    /**
     * Calls a specified agent's phone number
     * @param values - information about the contacting agent
     */
    public void callAgent(final HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start callAgent ---");

        // Everything except digits, -, +, ( and ) is stripped, so "(12) 34-56 x" becomes
        // "(12)34-56".
        String cleanNumber = HashMapHelper.getString(values,"phone").replaceAll("[^0-9-+()]","");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cleanNumber));
        try {
            startActivity(intent);
        } catch(Exception e) {
            VPLog.d(_TAG, "Could not call: "+e.toString());

            // When no app can take the dial intent, a branded message is shown under the progress
            // bar view instead.
            UniversalActivity activity = (UniversalActivity)getActivity();
            activity.flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
        }
    }


    /**
     * Toggles the current listing as a user's favorite and flips the icon
     * @param cell - the tapped favorite cell
     * @param values - the values of the tapped cell
     */
    public void didTapFavorite(final VPTableViewCell cell, final HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start didTapFavorite ---");

        if (!isAdded()) {
            return;
        }

        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {      //user is logged in and wants to toggle this listing as a favorite

            // The current IS_FAVORITE value of the row decides whether the favourite is removed or
            // added.
            if (HashMapHelper.getBoolean(values,"IS_FAVORITE")) {    //boolean - currently has been favorited?

                //tell server we want to unfavorite
                VPPublicApiClient.getInstance().get(getActivity(), "favorites/removeFavorite?cd_MLS="+HashMapHelper.getString(listingInfo,"cd_MLS"), new VPCallback() {
                    // The response body is parsed but not used; only IS_SUCCESSFUL decides whether
                    // the icon changes.
                    @Override
                    public void onPostExecute(Object results) {
                        if (isAdded()) {
                            HashMap<String, Object> response = (HashMap<String, Object>) results;
                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                //nuke favorite on the server and make sure to swap the icons over appropriately
                                JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                                    Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.deletedSavedListing");
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
                                }

                                AnimationHelper.flipImageViewResource(getActivity(), (ImageView) cell.getView().findViewById(R.id.imgView), R.drawable.favorite_icon, new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object results) {
                                        values.put("IS_FAVORITE", "NO");
                                        values.put("I", values.get("INF"));

                                        //notify specific cell as changed.
                                        int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                        mAdapter.notifyItemChanged(path);
                                    }
                                });

                            }
                        }


                    }
                });

            } else {

                //tell server we want to favorite the listing
                VPPublicApiClient.getInstance().get(getActivity(), "favorites/addFavorite?cd_MLS="+HashMapHelper.getString(listingInfo,"cd_MLS"), new VPCallback() {
                    @Override
                    public void onPostExecute(Object results) {
                        HashMap<String, Object> response = (HashMap<String, Object>)results;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            //tell server to favorite and swap out icons
                            JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            if (isAdded()) {
                                if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                                    Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.savedListing");
                                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
                                }

                                AnimationHelper.flipImageViewResource(getActivity(), (ImageView) cell.getView().findViewById(R.id.imgView), R.drawable.favorite_icon_sel, new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object results) {
                                        values.put("IS_FAVORITE", "YES");
                                        values.put("I", values.get("IF"));

                                        //notify specific cell as changed.
                                        int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                        mAdapter.notifyItemChanged(path);
                                    }
                                });
                            }

                        }
                    }
                });
            }

            //update the browse view controller to show a new favorite after the user breaks out of the detail page and pops back to that controller.
            if (mListener != null) {
                // The host is told when the request is sent, without waiting for the server's
                // answer.
                mListener.didToggleAFavorite();
            }

        } else {

            // A logged-out user gets the login screen, and the row is remembered. successfulLogin
            // then reloads the listing without repeating the tapped action.
            currentlySelectedRow = values;
            FragmentManager fragmentManager = getFragmentManager();

            if (getParentFragment() != null) {
                fragmentManager = getParentFragment().getFragmentManager();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            fragmentTransaction.add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName()).addToBackStack(null).commit();

        }
    }

    /**
     * Called after the user has logged in; loads the listing again.
     */
    public void successfulLogin() {
        VPLog.d(_TAG, "--- Start successfulLogin ---");
        // Clears the forced-login flag before the new fetch; with a client id now set, getListing
        // goes on to request the detail.
        detailPageLogin = false;
        if (listings != null) {
            getListing();
        }
    }

    /**
     * Invoked when the login screen is cancelled.
     */
    public void loginCancel() {
        VPLog.d(_TAG, "--- Start loginCancel ---");

        // A forced login is cancelled by closing the detail, since the listing was never shown;
        // otherwise only the login screen is removed.
        if (detailPageLogin) {
            dismiss();
        } else {
            // The login was added to the parent's manager when this fragment is nested.
            (getParentFragment() != null ? getParentFragment().getFragmentManager() : getFragmentManager()).popBackStack();
        }

    }


    /**
    * Shows a dialog for adding, updating or removing the price tracker of the current listing.
    */
    public void setPriceTracker(final HashMap<String,Object> values) {

        VPLog.d(_TAG, "--- Start setPriceTracker ---");

        if (!isAdded()) {
            return;
        }

        // Price tracking also requires login, and the fallback is the same as for favourites.
        if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {

            currentlySelectedRow = values;
            FragmentManager fragmentManager = getFragmentManager();

            if (getParentFragment() != null) {
                fragmentManager = getParentFragment().getFragmentManager();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            fragmentTransaction.add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName()).addToBackStack(null).commit();


        } else {

            // Number-only input, padded by 10 dp on each side.
            final EditText mTrackerEditText = new EditText(getContext());
            int dp10 = VPUtil.dpToPx(10, getResources());
            mTrackerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mTrackerEditText.setPadding(dp10, dp10, dp10, dp10);

                //if this field has data, it means there's an existing tracker set and we want to show the clear button as well.
            if (values.containsKey("PT") && StringHelper.isStringValid(HashMapHelper.getString(values, "PT"))) {

                mTrackerEditText.setHint("Price");
                mTrackerEditText.setText(HashMapHelper.getString(values, "PT"));
                // The buttons map as the case comments show: Remove is the positive button, Cancel
                // the neutral one and Update the negative one. Both server calls send the entered
                // price and the row's LT_CD_KEY.
                DialogHelper.showAlert(getActivity(), mTrackerEditText, "Price Tracker", "Your current target price:", "Remove", "Cancel", "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:       //"Remove"

                                //remove the price tracker on the server
                                VPPublicApiClient.getInstance().get(getActivity(), "search/removePriceTracker?cd_MLS="+HashMapHelper.getString(listingInfo,"cd_MLS")+"&ltCdKey="+HashMapHelper.getString(values,"LT_CD_KEY") + "&price=" + mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object results) {

                                        if (isAdded()) {
                                            HashMap<String, Object> response = (HashMap<String, Object>)results;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                                HashMap<String,Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                // The row's position is found before the response is
                                                // merged into its values; then the row is re-bound.
                                                int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseData);
                                                mAdapter.notifyItemChanged(path);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }

                                    }
                                });
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:       //"Cancel" Dismiss it.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:       //"Update"

                                //update the price tracker on the server
                                VPPublicApiClient.getInstance().get(getActivity(), "search/setPriceTracker?cd_MLS="+HashMapHelper.getString(listingInfo,"cd_MLS")+"&ltCdKey="+HashMapHelper.getString(values,"LT_CD_KEY") + "&price=" + mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object results) {

                                        if (isAdded()) {
                                            HashMap<String, Object> response = (HashMap<String, Object>)results;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                                HashMap<String,Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseData);
                                                mAdapter.notifyItemChanged(path);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }

                                    }
                                });
                                break;
                        }
                    }
                });



            } else {

                // With no tracker yet, Add is the positive button. The default branch, which
                // covers Cancel and any other button, only hides the keyboard.
                DialogHelper.showAlert(getActivity(), mTrackerEditText, "Price Watch", "Set your target price:", "Add", null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:       //"Add"

                                VPPublicApiClient.getInstance().get(getActivity(), "search/setPriceTracker?cd_MLS="+HashMapHelper.getString(listingInfo, "cd_MLS")+"&price="+mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object results) {

                                        if (isAdded()) {
                                            // The keyboard is hidden once the response returns,
                                            // whether it succeeded or not.
                                            KeyboardHelper.hide(getActivity());

                                            HashMap<String, Object> response = (HashMap<String, Object>) results;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                                HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseData);

                                                mAdapter.notifyItemChanged(path);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }
                                    }
                                });
                                break;
                            default:
                                KeyboardHelper.hide(getActivity());
                                break;
                        }
                    }
                });

            }
        }
    }

    /**
     * Method for getting walking directions to the current listing.
     * @param values - used to look up the latitude and longitude of the subject property
     *               ** LL_RES_LAT (property latitude)
     *               ** LL_RES_LONG (property longitude)
     */
    public void walkDirectionsTap(HashMap<String,Object> values) {

        VPLog.d(_TAG, "--- Start walkDirectionsTap ---");

        // mode=w asks for walking directions; the latitude and longitude are joined as "lat,long"
        // and URL-encoded.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=w&q=" + Uri.encode(HashMapHelper.getString(values, "LL_RES_LAT") + "," + HashMapHelper.getString(values, "LL_RES_LONG"))));
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    public void driveDirectionsTap(HashMap<String,Object> values) {

        VPLog.d(_TAG, "--- Start driveDirectionsTap ---");

        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
            Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedDrivingDirections");
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
        }

        // Same as walkDirectionsTap but with mode=d for driving, after sending the
        // driving-directions event.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=d&q=" + Uri.encode(HashMapHelper.getString(values, "LL_RES_LAT") + "," + HashMapHelper.getString(values, "LL_RES_LONG"))));
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }
    
    public void viewMapTap(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start viewMapTap ---");

        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
            Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListingMap");
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
        }
        
        //layoutManager will be null if all the listing data has not been loaded yet.
        if (cellList != null && cellList.getLayoutManager() != null) {
            // Records the top row so that the list returns to it when this fragment resumes after
            // the map.
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        
        ArrayList<HashMap<String, Object>> mapOnlyObjects = new ArrayList<>();
        mapOnlyObjects.add(values);

        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        // SELECTED equal to 1 opens the map in satellite mode; anything else gives the normal map.
        if (values.containsKey("SELECTED") && HashMapHelper.getInt(values, "SELECTED") == 1) {  //if the PIN is selected, this is a satellite view
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
        }


        Intent intent = new Intent(getContext(), VPPresentedMapActivity.class);
        // The single row travels through VPPresentedMapActivityDataManager, and only the map type
        // goes in the intent.
        VPPresentedMapActivityDataManager.getInstance().setObjects(mapOnlyObjects);
        intent.putExtra("ARG_MAP_TYPE", mapType);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);

    }

    /**
     * For both submitting web lead requests to the server
     * @param values
     */
    public void submitWebleadForm(final HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start submitWebleadForm ---");

        // Hidden first, so alerts and messages below are not covered by the keyboard.
        KeyboardHelper.hide(getActivity());

        boolean pass = true;

        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        // The form is the section holding the tapped cell. Only that section's inputs are
        // collected into postObject.
        int[] path = VPUtil.indexOfCellValues(values, sections);
        final HashMap<String, Object> section = HashMapHelper.getHashMap(sections, path[0]);

        ArrayList<HashMap<String, Object>> aSection = new ArrayList<>();
        aSection.add(section);

        HashMap<String, Object> postObject = VPUtil.grabPostBackArgumentsFromSections(aSection, null);

        // The endpoint depends on whether a client id is set.
        String webLeadPath = "connect/notLoggedInWebLead";
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            webLeadPath = "connect/loggedInWebLead";
        }

        //make sure any information in the post object is provided
        HashMap<String, Object> requiredFields = HashMapHelper.getHashMap(section, "R");
        // R maps field keys to display names. The first empty one stops the check and shows
        // "<name> is required".
        if (requiredFields != null && requiredFields.size() > 0) {
            for (String key : requiredFields.keySet()) {

                if (!StringHelper.isStringValid(HashMapHelper.getString(postObject, key))) {
                    ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(requiredFields,key) + " is required");
                    pass = false;
                    break;
                }
            }
        }

        // This check runs even when a required field already failed, so both messages can appear.
        // It applies only to users without a client id.
        if (!StringHelper.isStringValid(DataManager.getInstance().getClientId()) && !VPUtil.validateEmail(HashMapHelper.getString(postObject, "CE_EMAIL"))) {

            DialogHelper.showAlert(getContext(), "You must provide a valid email.", null);

            pass = false;
        }

        VPLog.d(_TAG, "pass: " +pass);
        if (pass) {

            //if submitting the showing request form
            if (postObject.containsKey("IS_SHOWING") && HashMapHelper.getBoolean(postObject, "IS_SHOWING")) {
                // A showing request is sent with WL_ACTION 3 and other requests with 2. With
                // tracking on, both also broadcast the form's email, full name, phone and notes,
                // when present, with the tracked listing.
                if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                    HashMap<String, Object> leadBoosterData = new HashMap<>();
                    HashMap<String, Object> form = new HashMap<>();
                    if (HashMapHelper.getString(postObject, "CE_EMAIL").length() > 0) {
                        form.put("fromEmail", HashMapHelper.getString(postObject, "CE_EMAIL"));
                    }
                    if (HashMapHelper.getString(postObject, "CC_FIRSTNAME").length() > 0 && HashMapHelper.getString(postObject, "CC_LASTNAME").length() > 0) {
                        form.put("fromName", HashMapHelper.getString(postObject, "CC_FIRSTNAME") + " " + HashMapHelper.getString(postObject, "CC_LASTNAME"));
                    }
                    if (HashMapHelper.getString(postObject, "CPHONE_PHONENUM").length() > 0) {
                        HashMap<String, Object> formTelephone = new HashMap<>();
                        formTelephone.put("mobile", HashMapHelper.getString(postObject, "CPHONE_PHONENUM"));
                        form.put("fromTelephone", formTelephone);
                    }
                    if (HashMapHelper.getString(postObject, "CI_DS_NOTES").length() > 0) {
                        form.put("message", HashMapHelper.getString(postObject, "CI_DS_NOTES"));
                    }
                    form.put("relatedListing", HashMapHelper.getHashMap(HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"), "listing"));
                    leadBoosterData.put("form", form);
                    Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.requestedShowing");
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", leadBoosterData);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
                }
                postObject.put("WL_ACTION", "3");

            } else {
                postObject.put("WL_ACTION", "2");
                if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                    HashMap<String, Object> leadBoosterData = new HashMap<>();
                    HashMap<String, Object> form = new HashMap<>();
                    if (HashMapHelper.getString(postObject, "CE_EMAIL").length() > 0) {
                        form.put("fromEmail", HashMapHelper.getString(postObject, "CE_EMAIL"));
                    }
                    if (HashMapHelper.getString(postObject, "CC_FIRSTNAME").length() > 0 && HashMapHelper.getString(postObject, "CC_LASTNAME").length() > 0) {
                        form.put("fromName", HashMapHelper.getString(postObject, "CC_FIRSTNAME") + " " + HashMapHelper.getString(postObject, "CC_LASTNAME"));
                    }
                    if (HashMapHelper.getString(postObject, "CPHONE_PHONENUM").length() > 0) {
                        HashMap<String, Object> formTelephone = new HashMap<>();
                        formTelephone.put("mobile", HashMapHelper.getString(postObject, "CPHONE_PHONENUM"));
                        form.put("fromTelephone", formTelephone);
                    }
                    if (HashMapHelper.getString(postObject, "CI_DS_NOTES").length() > 0) {
                        form.put("message", HashMapHelper.getString(postObject, "CI_DS_NOTES"));
                    }
                    form.put("relatedListing", HashMapHelper.getHashMap(HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA"), "listing"));
                    leadBoosterData.put("form", form);
                    Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.requestedInfo");
                    leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", leadBoosterData);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
                }
            }

            // With no agent chosen, the agent from a previous branding is used.
            if (!postObject.containsKey("cd_Agent") || HashMapHelper.getString(postObject, "cd_Agent").equals("")) {   //no agent chosen - fall back to a previously branded agent
                postObject.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getContext()));
            }

            SharedPreferences mPrefs = getContext().getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
            String token = mPrefs.getString("cd_Agent", "");
            // A stored cd_Agent under PROMO_AGENT_CREDS marks the lead as promotional.
            if (token.length() > 0) {
                postObject.put("isPromo", "yes");
            }

            //if user exists add user data id and agent id to request
            if (StringHelper.isStringValid(DataManager.getInstance().getClientId()) && !StringHelper.strSafe(DataManager.getInstance().getClientId()).equals("")) {
                // For a logged-in user, the client id is added. A valid client agent then
                // overwrites any cd_Agent set above.
                postObject.put("cd_Contact", DataManager.getInstance().getClientId());
            }
            if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent()) && !StringHelper.strSafe(DataManager.getInstance().getClientAgent()).equals("")) {
                postObject.put("cd_Agent", DataManager.getInstance().getClientAgent());
            }

            // POSTs with the progress bar shown. On success, the form's rows are replaced by the
            // cells the server returns.
            VPPublicApiClient.getInstance().post(getActivity(), webLeadPath, postObject, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object results) {

                    if (isAdded()) {
                        HashMap<String, Object> response = (HashMap<String, Object>) results;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseData = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");
                            if (cells.size() > 0) {
                                // The old rows are removed starting at the first cell's position,
                                // one removal per old cell. The response is merged into the
                                // section, and the new cells are inserted at the same place, with
                                // a collapsed section showing only its first. For example, 5 rows
                                // at 20 replaced by 2 expanded cells gives rows 20 and 21.
                                int firstIndex = VPUtil.indexOfCellInFlattenedCells(cells.get(0), flattenedCells);

                                for (int j = 0; j < cells.size(); j++) {
                                    flattenedCells.remove(firstIndex);
                                }

                                mAdapter.notifyItemRangeRemoved(firstIndex, cells.size());

                                section.putAll(responseData);
                                boolean isCollapsed = HashMapHelper.getBoolean(section, "COLLAPSED");
                                cells = HashMapHelper.getArrayList(section, "CELLS");

                                int counter = 0;
                                for (int j = 0; j < cells.size(); j++) {
                                    HashMap<String, Object> cell = cells.get(j);

                                    //insert CELL_INDEX for removal later
                                    cell.put("CELL_INDEX",flattenedCells.size());

                                    if (j != 0 && isCollapsed) {
                                        continue;
                                    }

                                    flattenedCells.add(firstIndex + counter, cell);
                                    counter += 1;
                                }

                                mAdapter.notifyItemRangeInserted(firstIndex, counter);
                            }

                        } else {
                            DialogHelper.showAlert(getActivity(), "Issue submitting request", null);
                        }
                    }
                }
            });
        }
    }

    public void logPhotoView(HashMap<String, Object> values) {

        // Requires tracking and LEADBOOSTER_DATA on the listing. CUR indexes into the photo list
        // L, and an index past its end sends an empty URL.
        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null && listingInfo.containsKey("LEADBOOSTER_DATA")) {
            HashMap<String, Object> leadBoosterData = HashMapHelper.getHashMap(listingInfo, "LEADBOOSTER_DATA");
            int index = HashMapHelper.getInt(values, "CUR");
            ArrayList<String> frames = HashMapHelper.getArrayList(values, "L");
            leadBoosterData.put("viewedPhotoURL", index < frames.size() ? frames.get(index) : "");
            Intent leadBoosterIntent = new Intent(getString(R.string.leadbooster_broadcast_event));
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedListingPhoto");
            leadBoosterIntent.putExtra("EXTRA_LEADBOOSTER_DATA", leadBoosterData);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterIntent);
        }
    }

    public void toggleShowing(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggleShowing ---");
        // An absent or false CHECKED becomes YES, and a true one becomes NO; the row is then
        // re-bound.
        values.put("CHECKED", values.containsKey("CHECKED") && HashMapHelper.getBoolean(values, "CHECKED") ? "NO" : "YES");
        int path = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
        mAdapter.notifyItemChanged(path);
    }

    /**
     * Shows the photo gallery of the listing to the user.
     * @param values - the values of the tapped gallery cell
     */
    public void proceedToNextViewController(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start proceedToNextViewController ---");

        ArrayList<String> images = HashMapHelper.getArrayList(listingInfo, "IMAGES");

        // The blurred background already shown is passed on as a bitmap, or null if it has not
        // loaded yet.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) cellListContainer.getBackground();
        Bitmap background = null;
        if (bitmapDrawable != null) {
            background = bitmapDrawable.getBitmap();
        }

        Intent galleryIntent = new Intent(getContext(), VPGalleryActivity.class);
        galleryIntent.putExtra("address", HashMapHelper.getString(listingInfo, "HEADER"));


        // The bitmap and listing go through the gallery data manager, while the header text and
        // image list go in the intent.
        VPGalleryActivityDataManager.getInstance().setBackground(background);
        VPGalleryActivityDataManager.getInstance().setListingInfo(listingInfo);


        
        galleryIntent.putExtra("photos", images);
        startActivity(galleryIntent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
    }

    /**
     * Shows the agent picker for the "pick agent" row within the cell adapter
     * @param values - the values of the tapped row
     */
    public void pickAgent(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start pickAgent ---");

            // The row is remembered so pickedValue can write the chosen agent into it.
            currentlySelectedRow = values;

            if (agents != null && agents.size() > 0) {

                // The picker is shown only after loadActiveAgents has filled the list. It is added
                // on this fragment's own manager and lists A_FULLNAME.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom).add(R.id.activity_main_container, VPTablePickerFragment.newInstance(agents,"A_FULLNAME"), VPTablePickerFragment.class.getName()).addToBackStack(null).commit();

            }

    }

    /**
     * Callback method from VPTablePickerFragment
     */
    public void pickedValue(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start pickedValue ---");

        // When a login screen is open on the same manager, the picked value belongs to it and is
        // forwarded to it.
        PAAccountLoginFragment accountLoginFragment = (PAAccountLoginFragment) getFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());

        if (accountLoginFragment != null) {
            accountLoginFragment.pickedValue(values);
        } else {

            selectedAgent = values;
            // indexOf compares maps by content through HashMap.equals, so a restored copy of the
            // row still matches as long as it is looked up before V1 and V are changed; the
            // displayed row found is the one changed. A result of -1 falls back to a full reload.
            int path = flattenedCells.indexOf(currentlySelectedRow);
            if (path > -1) {
                currentlySelectedRow = flattenedCells.get(path);
            }


            // V1 takes the agent's cd_Agent and V the displayed name.
            currentlySelectedRow.put("V1", HashMapHelper.getString(selectedAgent, "cd_Agent"));
            currentlySelectedRow.put("V", HashMapHelper.getString(selectedAgent, "A_FULLNAME"));


            CellAdapter adapter = ((CellAdapter) cellList.getAdapter());
            if (adapter != null) {
                // A row found in flattenedCells is re-bound alone; otherwise the whole list is
                // rebuilt from the top.
                if (path > -1) {
                    adapter.notifyItemChanged(path);
                } else {
                    reloadData();
                }

            }
        }
    }

    public void pushAgentDetail(HashMap<String,Object> values) {
        // Only the agent's cd_Agent is passed, and the screen slides in from the bottom.
        Intent intent = new Intent(getContext(), PAAgentDetailActivity.class);
        intent.putExtra("ARG_CD_AGENT", HashMapHelper.getString(values,"cd_Agent"));
        startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.slide_in_from_bottom, R.anim.do_nothing).toBundle());
    }


    /**
     * Shows the user a popup screen with the given values.
     * @param values - the values of the tapped cell
     */
    public void showTextWithViewController(HashMap<String, Object> values) {
        // The row's values are handed over through the popup's data manager instead of the intent.
        Intent intent = new Intent(getContext(), VPListingInformationPopupActivity.class);
        VPListingInformationPopupActivityDataManager.getInstance().setValues(values);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);

    }

    /**
     * Opens the web link stored under "WL".
     * @param values - the values of the tapped cell
     */
    public void launchWebLink(HashMap<String, Object> values) {

        VPLog.d("launchWebLink", "---->Start launchWebLink");

        // Public and taking a single HashMap, the shape rowMenu's reflective lookup needs; the WL
        // value is opened with ACTION_VIEW.
        String link = HashMapHelper.getString(values, "WL");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Opens the listing media link stored under "L".
     * @param values - the values of the tapped cell
     */
    public void launchListingMedia(HashMap<String, Object> values) {

        VPLog.d(_TAG, "--- Start launchListingMedia ---");

        // Same as launchWebLink but reads the link from L.
        String link = HashMapHelper.getString(values, "L");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }



}

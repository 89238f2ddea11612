/*
 * Shows the listing updates of one saved-search notification on a map, as a list or as a gallery,
 * and opens listing details from a row or a marker. onMapReady stores the map and then calls
 * fetchSearchNotification, which rebuilds allListingCells from five server sections, each preceded
 * by a header row, and then places markers (addPinsToMap) and rebuilds the RecyclerView adapter
 * (reloadData). selectedViewType (0 map, 1 list, 2 gallery) and detailShowing are shared by the
 * tab handlers, updateListingTablePresence, hideDetailsTable and showDetailsTable to decide
 * whether the list and the detail pane are visible. Details open as a ListingDetailFragment beside
 * the list on tablets, or as a ListingDetailActivity on phones. onAttach sets defaults before
 * onCreateView restores saved values over them; the lists are saved through InstanceStateHelper
 * under a generated key rather than in the bundle itself.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.connect.activities.PASearchNotificationActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Fragment that displays the listing updates of a saved search notification on a map,
 * as a list or as a gallery.
 */
public class PASearchNotificationFragment extends Fragment implements OnMapReadyCallback, OnBackPressedListener, ListingDetailFragment.OnFragmentInteractionListener {

    /**
     * ***************************************************************************************
     *
     * Class Constants
     *
     **************************************************************************************
     */
    private static final String _TAG = PASearchNotificationFragment.class.getName();


    /**
     * ***************************************************************************************
     *
     * Class Variables
     *
     **************************************************************************************
     */

    private ArrayList<HashMap<String, Object>> allListingCells;
    /**
     * Per-section rows from the last successful fetch, each replaced wholesale by
     * fetchSearchNotification; allListingCells concatenates them, with a header row in front of
     * each section.
     */
    private ArrayList<HashMap<String, Object>> newListingCells;
    private ArrayList<HashMap<String, Object>> openListingCells;
    private ArrayList<HashMap<String, Object>> priceListingCells;
    private ArrayList<HashMap<String, Object>> statusListingCells;
    private ArrayList<HashMap<String, Object>> soldListingCells;
    /**
     * Root view inflated in onCreateView; it also supplies the progress bar handed to every API
     * call and to DrawSignTextTask, so those calls need onCreateView to have run.
     */
    private View mView;
    /**
     * L_CD_MLS of the listing to highlight; reloadData passes it to each new adapter, and
     * onBackPressed clears it.
     */
    private String selectedCdMls;
    /**
     * 0 is map, 1 is list, 2 is gallery; onAttach defaults it to 1 and restoreSavedInstanceState
     * may override it.
     */
    private int selectedViewType;
    /**
     * One MapPoint for each distinct coordinate placed by addPinsToMap; the marker click listener
     * searches it to map a tapped Marker back to its listings. It stays null until addPinsToMap
     * first runs.
     */
    private ArrayList<MapPoint> placedPoints;
    /**
     * Set in onMapReady; addPinsToMap only logs a warning while it is still null.
     */
    private GoogleMap map;
    /**
     * True while a ListingDetailFragment is on screen on a tablet; only showDetailsTable sets it,
     * and only on tablets, while hideDetailsTable and onBackPressed reset it.
     */
    private boolean detailShowing;
    /**
     * Text color of the unselected tabs, a fixed RGB value set in onAttach.
     */
    private int tabOffColor;
    /**
     * Text color of the selected tab, parsed from the app's DEFAULT_ICON_TINT value in onAttach.
     */
    private int tabOnColor;
    private TextView btnMap;
    private TextView btnList;
    private TextView btnGallery;
    private RecyclerView cellList;
    private TextView header;
    /**
     * A single instance is kept so that removeItemDecoration in reloadData finds the same object
     * that addItemDecoration added earlier.
     */
    private SimpleDividerItemDecoration divider;


    /**
     * ***************************************************************************************
     *
     * Initializers / Lifecycle Methods
     *
     **************************************************************************************
     */

    public static PASearchNotificationFragment newInstance() {
        return new PASearchNotificationFragment();
    }

    /**
     * Builds the view, wires the close button and the three tabs, colors the tabs from the
     * restored mode, and requests the map asynchronously.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before anything below reads selectedViewType, selectedCdMls or detailShowing,
        // so the tab colors and list visibility follow the saved state.
        restoreSavedInstanceState(savedInstanceState);

        //build our view
        mView = inflater.inflate(R.layout.fragment_pa_search_notification, container, false);

        View headerContainer = mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);
        btnMap = (TextView) mView.findViewById(R.id.btnMap);
        btnList = (TextView) mView.findViewById(R.id.btnList);
        btnGallery = (TextView) mView.findViewById(R.id.btnGallery);
        header = (TextView) mView.findViewById(R.id.header);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        // Phones in portrait give the list the full layout instead of the size set in the layout
        // file.
        if (!getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            cellList.setLayoutParams(p);
        }

        // Starting hidden lets updateListingTablePresence slide the list in, since it only
        // animates when the list is not already visible.
        cellList.setVisibility(View.GONE);

        //header style
        headerContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        //set click listeners

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapViewClicked();
            }
        });

        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listViewClicked();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryViewClicked();
            }
        });

        /**
         * Visual Selection State
         */

        switch (selectedViewType) {
            // Only one tab gets tabOnColor; any other value leaves the colors as the layout sets
            // them.
            case 0:
                btnMap.setTextColor(tabOnColor);
                btnList.setTextColor(tabOffColor);
                btnGallery.setTextColor(tabOffColor);
                break;
            case 1:
                btnMap.setTextColor(tabOffColor);
                btnList.setTextColor(tabOnColor);
                btnGallery.setTextColor(tabOffColor);
                break;
            case 2:
                btnMap.setTextColor(tabOffColor);
                btnList.setTextColor(tabOffColor);
                btnGallery.setTextColor(tabOnColor);
                break;
            default:
                break;
        }

        // With only onAttach's empty allListingCells and no fetch yet, this shows an empty list in
        // list or gallery mode or keeps it hidden in map mode.
        updateListingTablePresence();

        //initialize our google map
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later on this fragment and is the point where the first fetch starts.
        mapFragment.getMapAsync(this);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only this key goes into the bundle; the lists themselves are stored by
        // InstanceStateHelper under it, and restoreSavedInstanceState deletes them once read.
        final String instanceKey = InstanceStateHelper.generateInstanceKey();
        savedInstanceState.putString("INSTANCE_STATE_KEY", instanceKey);

        savedInstanceState.putInt("selectedViewType", selectedViewType);

        // An empty or null selection is left out, so after a restore selectedCdMls stays unset
        // rather than holding an empty value.
        if (StringHelper.isStringValid(selectedCdMls)) {
            savedInstanceState.putString("selectedCdMls", selectedCdMls);
        }

        savedInstanceState.putBoolean("detailShowing", detailShowing);

        // Array Lists
        if (allListingCells != null) {
            // Each list is saved only when non-null; a list never fetched is simply absent on
            // restore.
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "allListingCells", allListingCells);
        }

        if (soldListingCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "soldListingCells", soldListingCells);
        }

        if (newListingCells != null) {
            // Saved under "nListingCells", the same name restoreSavedInstanceState reads back; the
            // two names must stay equal.
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "nListingCells", newListingCells);
        }

        if (openListingCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "openListingCells", openListingCells);
        }

        if (priceListingCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "priceListingCells", priceListingCells);
        }

        if (statusListingCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "statusListingCells", statusListingCells);
        }

    }

    /**
     * Reads back the lists stored under INSTANCE_STATE_KEY and the plain values kept directly in
     * the bundle; it does nothing on first creation, when the bundle is null.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        // The key is removed after use, so a second call with the same bundle skips this block and
        // keeps the lists already restored.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {

            final String existingInstanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

            // Array Lists
            allListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "allListingCells");
            // Each list is read under the name used in onSaveInstanceState; allListingCells here
            // replaces the empty list made in onAttach.
            soldListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "soldListingCells");
            newListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "nListingCells");
            openListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "openListingCells");
            priceListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "priceListingCells");
            statusListingCells = InstanceStateHelper.restoreArrayList(getContext(), existingInstanceKey, "statusListingCells");

            // Delete Instances with Dump Key
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), existingInstanceKey);

            // Remove the dump key so it cannot be reused in case this bundle is passed around
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // The plain values are read whether or not the list key was present, each only if its own
        // key exists, so the onAttach defaults stand otherwise.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedViewType")) {
                selectedViewType = savedInstanceState.getInt("selectedViewType", 0);
            }
            if (savedInstanceState.containsKey("selectedCdMls")) {
                selectedCdMls = savedInstanceState.getString("selectedCdMls");
            }
            if (savedInstanceState.containsKey("detailShowing")) {
                detailShowing = savedInstanceState.getBoolean("detailShowing");
            }
        }
    }

    /**
     * Runs before onCreateView, so these defaults are in place before restoreSavedInstanceState
     * overwrites any of them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Starts as an empty list so reloadData and the fetch callback, which clears it in place,
        // can work before any data arrives.
        allListingCells = new ArrayList<>();
        // List mode is the default view.
        selectedViewType = 1;
        tabOnColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        tabOffColor = Color.rgb(0, 122, 255);
        divider = new SimpleDividerItemDecoration(getActivity());
    }

    /**
     * Only resets the detail state and re-runs updateListingTablePresence, which shows the list
     * again unless the map tab is active; it pops no fragment itself.
     */
    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");
        if (this.detailShowing) {
            this.selectedCdMls = null;
            this.detailShowing = false;
            this.updateListingTablePresence();
        }
    }

    /**
     * ***************************************************************************************
     *
     * Map View Methods
     *
     **************************************************************************************
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        VPLog.d(_TAG, "--- Start onMapReady ---");

        // Stored before the fetch starts, so addPinsToMap finds a map when the response arrives.
        map = googleMap;

        // when a marker is tapped, open the details of the listing(s) placed at that marker
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                // Both stay null when no placed point owns the tapped marker, which the null check
                // below reports.
                ArrayList<HashMap<String, Object>> listingsArray = null;
                String clickedCdMls = null;
                // The first point whose Marker equals the tapped one wins, and the loop stops
                // there.
                for (MapPoint point : placedPoints) {
                    if (point.getMarker().equals(marker)) {

                        VPLog.d(_TAG, point.getCD_MLS() + " clicked");

                        // A list size above 1 marks a merged point made by addPinsToMap for
                        // listings sharing one coordinate.
                        if (point.getList().size() > 1) {
                            listingsArray = point.getList();
                            clickedCdMls = HashMapHelper.getString(listingsArray.get(0), "L_CD_MLS");
                        } else {
                            // A single-listing marker opens the detail view over all listings,
                            // starting at the clicked listing; a multi-listing marker opens only
                            // the listings at that point, starting with the first.
                            listingsArray = allListingCells;
                            clickedCdMls = point.getCD_MLS();
                        }
                        break;
                    }
                }
                // Stored before reloadData so the new adapter highlights the tapped listing.
                selectedCdMls = clickedCdMls;

                if (listingsArray == null) {
                    VPLog.e(_TAG, "listingsArray is null, marker was not found in placedPoints, bailing...");
                    return true;
                } else {
                    // Rebuilds the adapter with the new selection before the detail view opens.
                    reloadData();
                    launchTabletWithListingsArray(listingsArray, clickedCdMls);

                    // On a tablet the list stays in view beside the detail, so the map tab is
                    // swapped for list mode and the list scrolls to the tapped listing.
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        if (selectedViewType == 0) {
                            //make sure we're in list mode
                            listViewClicked();
                        }

                        //we want to find the cdMls == clickedCdMls in our data set
                        int i = 0;
                        // Counts adapter rows including headers: for rows header, A, B, header, C,
                        // tapping C gives 4, while launchTabletWithListingsArray uses index 2 in
                        // its header-free list.
                        int rowToScroll = -1;
                        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
                        if (mAdapter != null) {
                            for (HashMap<String, Object> r : mAdapter.getObjects()) {
                                String cdMls = HashMapHelper.getString(r, "L_CD_MLS");
                                if (cdMls.equals(clickedCdMls)) {
                                    rowToScroll = i;
                                    break;
                                }
                                i++;
                            }
                        } else {
                            VPLog.w(_TAG, "mAdapter is null");
                        }

                        // Stays -1 when the listing is not in the adapter, and then no scroll
                        // happens.
                        if (rowToScroll > -1) {
                            cellList.getLayoutManager().scrollToPosition(rowToScroll);
                        }

                    }
                }
                // Returning true tells the map the click is handled, so its default behavior of
                // centering on the marker and opening its info window does not run.
                return true;
            }
        });
        // The first fetch starts here, so the map exists when pins are placed.
        fetchSearchNotification();
    }

    /**
     * ***************************************************************************************
     *
     * Interface Methods
     *
     **************************************************************************************
     */

    public void didSelectNotificationRowWithValues(HashMap<String, Object> valueHash) {
        // Marks the tapped row as selected and opens the detail view over the whole list.
        VPLog.d(_TAG, "--- Start didSelectNotificationRowWithValues ---");

        // Kept so that a later reloadData still highlights this row.
        this.selectedCdMls = HashMapHelper.getString(valueHash, "L_CD_MLS");

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        // On tablets the existing adapter is refreshed in place to show the highlight, because the
        // list stays visible beside the detail.
        if (mAdapter != null && getResources().getBoolean(R.bool.is_tablet)) {
            mAdapter.setSelectedItemCdMls(this.selectedCdMls);
            mAdapter.notifyDataSetChanged();
        }

        // The whole combined list is handed over, less its section headers, so the detail view can
        // page through every listing, starting at the tapped one.
        launchTabletWithListingsArray(allListingCells, HashMapHelper.getString(valueHash, "L_CD_MLS"));
    }


    /**
     * Removes the favorite for the row's data; the cell argument is not read here.
     */
    public void deleteFavoriteGR(VPTableViewCell cell, HashMap<String, Object> valueHash) {
        VPLog.d(_TAG, "--- Start deleteFavoriteGR ---");

        deleteFavorite(valueHash);

    }

    /**
     * Adds the favorite for the row's data; the cell argument is not read here.
     */
    public void addFavoriteGR(VPTableViewCell cell, HashMap<String, Object> valueHash) {
        VPLog.d(_TAG, "--- Start addFavoriteGR ---");

        addFavorite(valueHash);

    }


    /**
     * ***************************************************************************************
     *
     * Favorite Methods
     *
     **************************************************************************************
     */
    private void deleteFavorite(final HashMap<String, Object> rowData) {
        VPLog.d(_TAG, "--- Start deleteFavorite ---");

        // The listing id is sent under the row's "cd_MLS" key, which differs from the "L_CD_MLS"
        // key used for selection elsewhere in this class.
        VPPublicApiClient.getInstance().get(getActivity(), "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString(rowData, "cd_MLS"), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object object) {
                // The response can arrive after the fragment is detached; getString, getContext
                // and the refetch need it attached.
                if (isAdded()) {
                    HashMap<String, Object> callBackParams = (HashMap<String, Object>) object;
                    if (HashMapHelper.getBoolean(callBackParams, "IS_SUCCESSFUL")) {

                        JsonHelper.jsonObjectToHashMap((JSONObject) callBackParams.get("RESPONSE_JSON"));

                        // The tracking broadcast is sent only when the app has that tracking
                        // enabled and a context is still available.
                        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                            Intent i = new Intent(PASearchNotificationFragment.this.getString(R.string.leadbooster_broadcast_event));
                            i.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                            i.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.deletedSavedListing");
                            i.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(rowData, "LEADBOOSTER_DATA"));
                            LocalBroadcastManager.getInstance(PASearchNotificationFragment.this.getContext()).sendBroadcast(i);
                        }

                        // Refetches so that the lists and markers reflect the removed favorite.
                        PASearchNotificationFragment.this.fetchSearchNotification();
                    }
                }
            }
        });


    }

    private void addFavorite(final HashMap<String, Object> rowData) {
        VPLog.d(_TAG, "--- Start addFavorite ---");
        String url = "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString(rowData, "cd_MLS");

        VPPublicApiClient.getInstance().get(getActivity(), url, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object object) {
                // Here success is checked before isAdded, the reverse of the order in
                // deleteFavorite; either way nothing runs when the fragment is detached.
                HashMap<String, Object> callBackParams = (HashMap<String, Object>) object;
                if (HashMapHelper.getBoolean(callBackParams, "IS_SUCCESSFUL")) {
                    if (isAdded()) {
                        JsonHelper.jsonObjectToHashMap((JSONObject) callBackParams.get("RESPONSE_JSON"));

                        // Same broadcast as in deleteFavorite except for the event type, which
                        // marks a saved listing.
                        if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                            Intent i = new Intent(PASearchNotificationFragment.this.getString(R.string.leadbooster_broadcast_event));
                            i.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                            i.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.savedListing");
                            i.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(rowData, "LEADBOOSTER_DATA"));
                            LocalBroadcastManager.getInstance(PASearchNotificationFragment.this.getContext()).sendBroadcast(i);
                        }

                        // Assumes the host activity is a UniversalActivity, as the tab handlers
                        // also do.
                        UniversalActivity universalActivity = (UniversalActivity) getActivity();
                        // The message names the listing by its L_LISTINGADDR1 value, and the
                        // refetch runs only after the message finishes.
                        universalActivity.flashBrandedMessage(PASearchNotificationFragment.this.mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(rowData, "L_LISTINGADDR1") + " has been added to your favorites.", new VPCallback() {
                            @Override
                            public void onPostExecute(Object object) {
                                // The message ends 2 s later, when the fragment may have left.
                                if (isAdded()) {
                                    PASearchNotificationFragment.this.fetchSearchNotification();
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * ***************************************************************************************
     *
     * Private Methods
     *
     **************************************************************************************
     */

    private int launchTabletWithListingsArray(ArrayList<HashMap<String, Object>> clickedArray, String clickedCdMls) {
        VPLog.d(_TAG, "--- Start launchTabletWithListingsArray ---");

        // Section header rows are left out, so the detail view pages through listings only.
        ArrayList<HashMap<String, Object>> listings = new ArrayList<>();
        // Iterates the caller's list and fills a new one, so the caller's list keeps its header
        // rows.
        for (HashMap<String, Object> r : clickedArray) {
            if (!HashMapHelper.getString(r, "C").equals("PASearchNotificationHeaderCell")) {
                listings.add(r);
            }
        }
        clickedArray = listings;

        // Stays -1 when clickedCdMls is not among the listings; for header, A, B, header, C with C
        // tapped, the filtered list is A, B, C and the index is 2.
        int selectedIndex = -1;
        int index = 0;
        for (HashMap<String, Object> r : clickedArray) {
            String cdMls = HashMapHelper.getString(r, "L_CD_MLS");

            if (cdMls.equals(clickedCdMls)) {
                selectedIndex = index;
                break;
            }
            index++;
        }

        // Tablets show the detail in a container inside this layout; phones start a separate
        // activity.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            showDetailsTable();
            // In tablet portrait the list slides away to leave room for the detail.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && cellList.getVisibility() == View.VISIBLE) {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }

            ListingDetailFragment listingDetailFragment = ListingDetailFragment.newInstance(clickedArray, selectedIndex);

            // Removes any detail fragment already shown, so only one ListingDetailFragment is ever
            // on the back stack.
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // The tag and back stack name are both the class name, which is what this pop and the
            // one in hideDetailsTable look for.
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_left, 0, 0, R.anim.slide_out_to_left).replace(R.id.listing_detail_fragment_container, listingDetailFragment, ListingDetailFragment.class.getName()).addToBackStack(ListingDetailFragment.class.getName()).commit();

            //force the transaction to commit
            getFragmentManager().executePendingTransactions();

            // Called after executePendingTransactions has run, so the fragment has been added when
            // it begins loading.
            listingDetailFragment.doPreGetListing();
        } else {
            Intent i = new Intent(getContext(), ListingDetailActivity.class);
            //hand the listings over through the data manager instead of the intent
            ListingDetailActivityDataManager.getInstance().setListingsArray(clickedArray);
            // The index refers to the header-free list given to the data manager.
            i.putExtra("ARG_LISTING_INDEX", selectedIndex);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
        }
        // Returns the index in the filtered list, or -1 when the listing was not found.
        return selectedIndex;
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        // Clears the stored notification id, so a later fetch would send an empty
        // cd_SearchNotificationID.
        DataManager.getInstance().setSearchNotificationID("");

        // Inside its own notification activity, the activity's back handling closes the screen;
        // otherwise this fragment's back stack entry, named by its class, is popped.
        if (getActivity() instanceof PASearchNotificationActivity) {
            getActivity().onBackPressed();
        } else {
            getFragmentManager().popBackStack(PASearchNotificationFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Map mode hides both the detail and the list. Other modes show the list and reload it, except
     * when a detail is showing in portrait, where the list is left as it is.
     */
    private void updateListingTablePresence() {
        VPLog.d(_TAG, "--- Start updateListingTablePresence ---");
        if (selectedViewType == 0) {
            VPLog.d(_TAG, "selectedViewType is Map");
            // Runs before the list slides out, so any tablet detail fragment is popped in map
            // mode.
            hideDetailsTable();
            //hide table
            if (cellList.getVisibility() == View.VISIBLE) {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }
        } else if (!(detailShowing && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            //show table
            if (cellList.getVisibility() != View.VISIBLE) {
                AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
            }

            // Reloading here also converts each row's cell type to match the new list or gallery
            // mode.
            reloadData();
        }
    }

    /**
     * Pops the detail fragment only on a tablet and only when one is showing, but always clears
     * detailShowing.
     */
    private void hideDetailsTable() {
        VPLog.d(_TAG, "--- Start hideDetailsTable ---");

        if (getResources().getBoolean(R.bool.is_tablet) && detailShowing) {
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        detailShowing = false;
    }

    /**
     * Phones never set detailShowing, because they show details in a separate activity.
     */
    private void showDetailsTable() {
        VPLog.d(_TAG, "--- Start showDetailsTable ---");

        if (getResources().getBoolean(R.bool.is_tablet)) {
            detailShowing = true;
            // In tablet landscape the list and the detail are shown side by side, so a hidden list
            // slides back in.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && cellList.getVisibility() != View.VISIBLE) {
                AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
            }
        }
    }

    /**
     * The tap is tracked every time, but the state and colors change only when map mode was not
     * already selected.
     */
    private void mapViewClicked() {
        VPLog.d(_TAG, "--- Start mapViewClicked ---");

        UniversalActivity universalActivity = (UniversalActivity) getActivity();
        universalActivity.gaTrackEvent("Map Button Tap", "Map Button");

        if (selectedViewType != 0) {
            selectedViewType = 0;
            btnMap.setTextColor(tabOnColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOffColor);
            updateListingTablePresence();
        }
    }

    private void listViewClicked() {
        VPLog.d(_TAG, "--- Start listViewClicked ---");

        UniversalActivity universalActivity = (UniversalActivity) getActivity();
        universalActivity.gaTrackEvent("List Button Tap", "List Button");


        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);

        // Tapping the active list tab with no detail open toggles to map mode; otherwise list mode
        // is selected, and from a detail the list is shown again.
        if (selectedViewType == 1 && !detailShowing) {
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 1;
            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOnColor);
            btnGallery.setTextColor(tabOffColor);
            updateListingTablePresence();
        }
    }

    private void galleryViewClicked() {
        VPLog.d(_TAG, "--- Start galleryViewClicked ---");

        UniversalActivity universalActivity = (UniversalActivity) getActivity();
        universalActivity.gaTrackEvent("Gallery Button Tap", "Gallery Button");

        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);

        // Same toggle as the list tab, but the gallery branch below also closes any detail before
        // switching.
        if (selectedViewType == 2 && !detailShowing) {
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 2;
            hideDetailsTable();
            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOnColor);
            updateListingTablePresence();
        }
    }


    /**
     * Asks the server for the current notification's updates and rebuilds every list, the markers
     * and the adapter from the reply.
     */
    private void fetchSearchNotification() {
        VPLog.d(_TAG, "--- Start fetchSearchNotification ---");

        // get the listing updates of the current search notification
        String query = "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) + "&cd_SearchNotificationID=" + StringHelper.strSafe(DataManager.getInstance().getSearchNotificationId());

        // The query goes as the POST body; strSafe wraps both ids from DataManager.
        VPPublicApiClient.getInstance().post(getActivity(), "contact/fetchNotification", query, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object object) {
                if (isAdded()) {
                    HashMap<String, Object> callBackParams = (HashMap<String, Object>) object;
                    if (HashMapHelper.getBoolean(callBackParams, "IS_SUCCESSFUL")) {

                        HashMap<String, Object> response = JsonHelper.jsonObjectToHashMap((JSONObject) callBackParams.get("RESPONSE_JSON"));

                        // Cleared in place rather than replaced, so allListingCells keeps the same
                        // list object it had before the fetch.
                        allListingCells.clear();
                        newListingCells = HashMapHelper.getArrayList(response, "NEW_LISTINGS");
                        openListingCells = HashMapHelper.getArrayList(response, "OPEN_LISTINGS");
                        priceListingCells = HashMapHelper.getArrayList(response, "PRICE_LISTINGS");
                        statusListingCells = HashMapHelper.getArrayList(response, "STATUS_LISTINGS");
                        soldListingCells = HashMapHelper.getArrayList(response, "SOLD_LISTINGS");

                        // One placeholder is reused; each clone is a separate shallow copy, so
                        // every header row is its own map when reloadData writes "SA" into it.
                        HashMap<String, Object> placeholder = new HashMap<>();

                        placeholder.put("C", "PASearchNotificationHeaderCell");
                        placeholder.put("L", "New Listings");
                        allListingCells.add((HashMap<String, Object>) placeholder.clone());
                        allListingCells.addAll(newListingCells);

                        placeholder.put("C", "PASearchNotificationHeaderCell");
                        placeholder.put("L", "Open Houses");
                        allListingCells.add((HashMap<String, Object>) placeholder.clone());
                        allListingCells.addAll(openListingCells);

                        placeholder.put("C", "PASearchNotificationHeaderCell");
                        placeholder.put("L", "Price Changes");
                        allListingCells.add((HashMap<String, Object>) placeholder.clone());
                        allListingCells.addAll(priceListingCells);

                        placeholder.put("C", "PASearchNotificationHeaderCell");
                        placeholder.put("L", "Status Changes");
                        allListingCells.add((HashMap<String, Object>) placeholder.clone());
                        allListingCells.addAll(statusListingCells);

                        placeholder.put("C", "PASearchNotificationHeaderCell");
                        placeholder.put("L", "Sold Listings");
                        allListingCells.add((HashMap<String, Object>) placeholder.clone());
                        allListingCells.addAll(soldListingCells);


                        // The count includes the five header rows added above, so it is at least 5
                        // here and addPinsToMap is always called.
                        int numberOfResults = allListingCells.size();

                        // The title is the response's SEARCH_NAME followed by " Search Updates".
                        header.setText(HashMapHelper.getString(response, "SEARCH_NAME") + " Search Updates");

                        if (numberOfResults > 0) {
                            addPinsToMap();
                        }
                        reloadData();
                    }
                }
            }
        });
    }

    private void addPinsToMap() {
        VPLog.d(_TAG, "--- Start addPinsToMap ---");

        if (map != null) {
            // Removes all earlier markers before placedPoints is rebuilt, so old markers do not
            // linger.
            map.clear();
            if (allListingCells.size() > 0) {

                // The bounds start at the first row whose latitude and longitude are both nonzero;
                // the loop below then widens them with each placed coordinate.
                double minLat = 0;
                double maxLat = 0;
                double minLong = 0;
                double maxLong = 0;

                // start the bounds at the first listing with a usable coordinate
                boolean foundStart = false;
                // Header rows and rows without both coordinates nonzero are passed over here.
                for (HashMap<String, Object> r : allListingCells) {
                    minLat = HashMapHelper.getDouble(r, "LL_RES_LAT");
                    maxLat = minLat;
                    minLong = HashMapHelper.getDouble(r, "LL_RES_LONG");
                    maxLong = minLong;
                    if (minLat != 0 && minLong != 0) {
                        foundStart = true;
                        break;
                    }
                }
                // Without the reset, the values read from the last row would remain; zero bounds
                // make the camera fall back to the default bounds below.
                if (!foundStart) {
                    minLat = 0;
                    maxLat = 0;
                    minLong = 0;
                    maxLong = 0;
                }

                ArrayList<LatLng> placedValues = new ArrayList<LatLng>();
                if (placedPoints == null) {
                    placedPoints = new ArrayList<MapPoint>();
                } else {
                    placedPoints.clear();
                }

                // __GoogleMap__ Put All our Properties on the map __GoogleMap__
                for (int i = 0; i < allListingCells.size(); i++) {
                    HashMap<String, Object> r = allListingCells.get(i);

                    LatLng pl = new LatLng(HashMapHelper.getDouble(r, "LL_RES_LAT"), HashMapHelper.getDouble(r, "LL_RES_LONG"));
                    // Only rows with a latitude above zero are placed and counted in the bounds.
                    if (r != null && pl.latitude > 0) {
                        // Starting at (40.1, -75.3), a next point (40.5, -75.0) raises maxLat to
                        // 40.5 and maxLong to -75.0, while the minimums stay unchanged.
                        if (pl.latitude < minLat) {
                            minLat = pl.latitude;
                        }
                        if (pl.latitude > maxLat) {
                            maxLat = pl.latitude;
                        }
                        if (pl.longitude < minLong) {
                            minLong = pl.longitude;
                        }
                        if (pl.longitude > maxLong) {
                            maxLong = pl.longitude;
                        }

                        // LatLng compares by value, so a second listing at the same coordinate
                        // joins the existing point instead of getting a new marker.
                        if (placedValues.contains(pl)) {
                            for (int cnt = 0; cnt < placedPoints.size(); cnt++) {
                                MapPoint mPoint = placedPoints.get(cnt);
                                if (mPoint != null) {

                                    if (pl.latitude == mPoint.getCoordinate().latitude && pl.longitude == mPoint.getCoordinate().longitude) {
                                        // A merged point has no single listing id; its display
                                        // price becomes "+" followed by its list size, which the
                                        // marker click listener checks with size greater than 1.
                                        mPoint.setCD_MLS("");
                                        mPoint.setTitle("Multiple Properties...");
                                        mPoint.setListObject(r);
                                        mPoint.setDisplayPrice("+" + mPoint.getList().size());

                                        // A marker is added only if the point lacks one; points
                                        // made in the branch below already have one.
                                        if (mPoint.getMarker() == null) {
                                            mPoint.setMarker(map.addMarker(new MarkerOptions().position(mPoint.getCoordinate()).title(mPoint.getTitle()).snippet(mPoint.getSubtitle())));
                                        }

                                    }
                                }
                            }
                        } else {

                            MapPoint mPoint = new MapPoint(pl);
                            mPoint.setCD_MLS(HashMapHelper.getString(r, "L_CD_MLS"));
                            mPoint.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(r, "L_LISTING_PRICE_UNFORMATTED")));
                            mPoint.setTitle(HashMapHelper.getString(r, "MAP_TITLE"));
                            mPoint.setSubtitle(HashMapHelper.getString(r, "MAP_SUBTITLE"));
                            mPoint.setSign(HashMapHelper.getString(r, "sign"));
                            mPoint.setIsActive(true);

                            // Sold listings are shown as inactive and priced by their sale amount
                            // rather than the listing price.
                            if (HashMapHelper.getString(r, "L_LISTINGSTATUS").equals("Sold")) {
                                mPoint.setIsActive(false);
                                mPoint.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(r, "LSALE_AMT_SALE_PRICE_UNFORMATTED")));
                            }

                            mPoint.setListObject(r);
                            // Markers are added hidden; the placed points are then handed to
                            // DrawSignTextTask below.
                            mPoint.setMarker(map.addMarker(new MarkerOptions().position(mPoint.getCoordinate()).title(mPoint.getTitle()).snippet(mPoint.getSubtitle()).visible(false)));

                            placedPoints.add(mPoint);

                            placedValues.add(pl);
                        }

                    }
                }
                DrawSignTextTask dstTask = new DrawSignTextTask(getActivity(), placedPoints, mView.findViewById(R.id.fragment_progress_bar));
                dstTask.execute();

                // A zero in any bound falls back to the app's default bounds; both cases fit the
                // camera to the display size with 60 dp of padding.
                if (maxLat != 0 && maxLong != 0 && minLat != 0 && minLong != 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLong), new LatLng(maxLat, maxLong)), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, VPUtil.dpToPx(60, getResources())));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(AppDefaults.getInstance().getDefaultBounds(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, VPUtil.dpToPx(60, getResources())));
                }
                reloadData();
            }
        } else {
            VPLog.w(_TAG, "map is null");
        }
    }

    /**
     * Sets each row's cell type for the current mode, then builds a fresh adapter, restores the
     * selection and scrolls to it.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        if (allListingCells != null) {

            //switch the cell types to match the selected view type
            for (HashMap<String, Object> r : allListingCells) {
                // "SA" is cleared on every row, header rows included.
                r.put("SA", "");
                // Only the two listing cell types are swapped; header rows and map mode leave "C"
                // as it is.
                if (selectedViewType == 1 && HashMapHelper.getString(r, "C").equals("GalleryTableViewCell")) {
                    r.put("C", "ListingTableViewCell");
                } else if (selectedViewType == 2 && HashMapHelper.getString(r, "C").equals("ListingTableViewCell")) {
                    r.put("C", "GalleryTableViewCell");
                }
            }

            cellList.setHasFixedSize(true);

            // use a linear layout manager
            cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

            CellAdapter mAdapter = new CellAdapter(getActivity(), this, this.allListingCells);
            if (selectedViewType == 1) {
                cellList.removeItemDecoration(divider); // so it is never added twice
                cellList.addItemDecoration(divider);
            } else {
                cellList.removeItemDecoration(divider);
            }
            // A selection by listing id is used when one exists; otherwise the adapter is told
            // that no row is selected.
            if (StringHelper.isStringValid(selectedCdMls)) {
                mAdapter.setSelectedItemCdMls(selectedCdMls);
            } else {
                mAdapter.setSelectedItemPosition(CellAdapter.NONE_SELECTED);
            }
            cellList.setAdapter(mAdapter);
            // A position above NONE_SELECTED means the adapter found the selected listing among
            // its rows.
            if (mAdapter.getSelectedItemPosition() > CellAdapter.NONE_SELECTED) {
                cellList.scrollToPosition(mAdapter.getSelectedItemPosition());
            }
        } else {
            VPLog.w(_TAG, "allListingCells is null");
        }
    }

    /**
     * Called when the detail view closes; clears detailShowing and pops the detail fragment on
     * tablets.
     */
    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");

        hideDetailsTable();
    }

    /**
     * Favorite changes made in the detail view cause no refresh here.
     */
    @Override
    public void didToggleAFavorite() {
    }
}

/*
 * Shows one set of saved listings, chosen by listingViewType 1 to 6, as map pins, a list or a
 * gallery, and opens listing detail when a pin or row is chosen. onCreateView asks for the map
 * asynchronously; onMapReady then calls fetchCells, which posts to the API, keeps the response in
 * listingCells and sets the header count, then calls addPinsToMap. addPinsToMap groups listings
 * that share a coordinate into MapPoints and ends in reloadData, which rebuilds the RecyclerView
 * adapter. The tab handlers and updateListingTablePresence share selectedViewType (0 map, 1 list,
 * 2 gallery) and slide the cell list in or out. On tablets the detail is a ListingDetailFragment
 * placed in a container beside the list and tracked by detailShowing; on phones it is a separate
 * activity, and public methods such as addFavorite or deletePriceTracker send a request and then
 * refetch the cells.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.MapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.common.views.GalleryTableViewCell;
import org.vp.android.apps.search.common.views.ListingTableViewCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Serves as the map-ready callback, as the listener for the detail fragment
 * (didCloseListingDetail, didToggleAFavorite) and as a back-press listener. The tab, done and
 * share handlers cast getActivity() to UniversalActivity, so the host must be one.
 */
public class PAListingsFragment extends Fragment implements OnMapReadyCallback, ListingDetailFragment.OnFragmentInteractionListener, OnBackPressedListener {

    private final static String _TAG = PAListingsFragment.class.getName();
    // the fragment initialization parameters
    private static final String ARG_CD_AGENT = "cd_Agent";
    /**
     * Optional argument; when it is absent, fetchCells sends the strSafe form of null.
     */
    private static final String ARG_SOLD_LISTINGS = "soldListings";
    public static final String ARG_LISTING_VIEW_TYPE = "listingViewType";
    /**
     * None of the newInstance overloads set this key, so a caller that wants a collection must put
     * it into the arguments itself; onCreate reads it, and a saved state value replaces it in
     * onCreateView.
     */
    public static final String ARG_CD_COLLECTION = "cd_Collection";
    /**
     * Both tab colours are set in onAttach, which runs before onCreateView paints the first tab.
     */
    private int tabOnColor;
    private int tabOffColor;

    /**
     * Stays null when the host does not implement the interface, and is cleared again in onDetach,
     * so every use checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    private View mView;

    /**
     * Fixed by the arguments; 1 favorites, 2 price trackers, 3 agent listings, 4 notifications, 5
     * seller listings, 6 collection. It selects the endpoint, the header wording and the analytics
     * prefix.
     */
    private int listingViewType;
    /**
     * 0 map, 1 list, 2 gallery. It is reset to 0 in onAttach and saved across recreation.
     */
    private int selectedViewType;
    private String cd_Agent;
    private String soldListings;
    /**
     * Endpoint name built from listingViewType in onCreateView; fetchCells appends it to the
     * controller path, for example "contact/favoritesCells".
     */
    private String listingType;
    /**
     * L_CD_MLS of the listing shown in detail; reloadData uses it to highlight and scroll to that
     * row.
     */
    private String selectedCdMls;
    private String cd_Collection;

    /**
     * True on tablets while a ListingDetailFragment is shown beside the list; phones open an
     * activity and never set it.
     */
    private boolean detailShowing;
    /**
     * Guards the default tab choice so it runs once per attach; it is saved so a recreated view
     * does not switch tabs again.
     */
    private boolean loaded;

    private TextView header;
    private TextView btnMap;
    private TextView btnList;
    private TextView btnGallery;
    private RecyclerView cellList;
    /**
     * The "LISTINGS" map from the last successful fetch; other methods read its "CELLS" list and
     * its "FOUNDPROPERTY" flag. It is null until the first response arrives.
     */
    private HashMap<String, Object> listingCells;
    /**
     * Listings the adapter shows instead of the full CELLS list: a stack of listings at one pin
     * after a multi-listing marker tap, otherwise the full list again.
     */
    private ArrayList<HashMap<String,Object>> selectedPileOfListings;
    private SimpleDividerItemDecoration divider;
    private GoogleMap map;
    /**
     * One MapPoint per distinct coordinate, rebuilt by addPinsToMap; the marker click handler
     * scans it to find the tapped marker.
     */
    private ArrayList<MapPoint> placedPoints;
    /**
     * Set by a tap on a marker that holds more than one listing, so the next addPinsToMap keeps
     * showing that stack rather than every cell.
     */
    private boolean multiPinSelection;
    private SupportMapFragment mapFragment;

    public static PAListingsFragment newInstance( int listingViewType ) {
        return newInstance( listingViewType, null );
    }

    public static PAListingsFragment newInstance( int listingViewType, String cdAgent ) {
        return newInstance( listingViewType, cdAgent, null );
    }

    /**
     * Only non-null strings go into the bundle, so onCreate reads absent keys back as null rather
     * than as empty strings.
     */
    public static PAListingsFragment newInstance( int listingViewType, String cdAgent, String soldListings ) {
        PAListingsFragment fragment = new PAListingsFragment();
        Bundle args = new Bundle();
        args.putInt( ARG_LISTING_VIEW_TYPE, listingViewType );
        if ( cdAgent != null ) args.putString( ARG_CD_AGENT, cdAgent );
        if ( soldListings != null ) args.putString( ARG_SOLD_LISTINGS, soldListings );
        fragment.setArguments( args );
        return fragment;
    }

    public PAListingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Without arguments listingViewType stays 0, which gives an empty listingType and an empty
        // analytics prefix.
        if ( getArguments() != null ) {
            listingViewType = getArguments().getInt( ARG_LISTING_VIEW_TYPE );
            cd_Agent = getArguments().getString( ARG_CD_AGENT );
            soldListings = getArguments().getString( ARG_SOLD_LISTINGS );
            cd_Collection = getArguments().getString( ARG_CD_COLLECTION );
        }

        // Built once per fragment so reloadData can remove and add the same instance and never
        // stack two dividers.
        divider = new SimpleDividerItemDecoration( getActivity() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // The layout must hold the header views, the cell_list RecyclerView, a map fragment with
        // id map, the progress bar and, on tablets, listing_detail_fragment_container.
        mView = inflater.inflate( R.layout.fragment_pa_listings, container, false );

        View headerContainer = mView.findViewById( R.id.header_container );
        ImageButton closeButton = (ImageButton)mView.findViewById( R.id.close_button );
        header = (TextView)mView.findViewById( R.id.header );
        btnMap = (TextView)mView.findViewById( R.id.btnMap );
        btnList = (TextView)mView.findViewById( R.id.btnList );
        btnGallery = (TextView)mView.findViewById( R.id.btnGallery );
        cellList = (RecyclerView)mView.findViewById( R.id.cell_list );
        // On phones in portrait the cell list is given full width and height with LinearLayout
        // params, so when it is shown it covers the map rather than sitting beside it.
        if ( !getResources().getBoolean( R.bool.is_tablet ) ) {//phone layout
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                cellList.setLayoutParams( params );
            }
        }
        // Starts hidden; the slide helpers reveal it when a list or gallery tab is chosen.
        cellList.setVisibility( View.GONE );

        // The header colour comes from the app value NAVBAR_COLOR, read when the view is created.
        headerContainer.setBackgroundColor( ColorHelper.parseColor( AppDefaults.getInstance().getAppValueAsString( "NAVBAR_COLOR" ) ) );

        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                done();
            }
        } );

        btnMap.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mapViewClicked();
            }
        } );
        btnList.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                listViewClicked();
            }
        } );
        btnGallery.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                galleryViewClicked();
            }
        } );

        // Map is the starting tab because onAttach sets selectedViewType to 0; the branches below
        // recolour the tabs when another tab applies.
        btnMap.setTextColor( tabOnColor );

        // Each restored value is read only when its key exists, because onSaveInstanceState skips
        // strings that are not valid.
        if ( savedInstanceState != null && savedInstanceState.containsKey( "detailShowing" ) ) {
            detailShowing = savedInstanceState.getBoolean( "detailShowing" );
            VPLog.d( _TAG, "detailShowing recovered from savedInstanceState: " + detailShowing );
        }

        if ( savedInstanceState != null && savedInstanceState.containsKey( "loaded" ) ) {
            loaded = savedInstanceState.getBoolean( "loaded" );
        }

        if ( savedInstanceState != null && savedInstanceState.containsKey( "selectedCdMls" ) ) {
            selectedCdMls = savedInstanceState.getString( "selectedCdMls" );
        }

        if ( savedInstanceState != null && savedInstanceState.containsKey( "cd_Collection" ) ) {
            cd_Collection = savedInstanceState.getString( "cd_Collection" );
        }

        // Restoring needs both keys; onSaveInstanceState always writes the pair, so after a
        // rotation this branch runs and the default tab choice below is skipped.
        if ( savedInstanceState != null && savedInstanceState.containsKey( "selectedViewType" ) && savedInstanceState.containsKey( "listingType" ) ) {
            selectedViewType = savedInstanceState.getInt( "selectedViewType" );
            VPLog.d( _TAG, "selectedViewType recovered from savedInstanceState" );
            listingType = savedInstanceState.getString( "listingType" );
            VPLog.d( _TAG, "listingType recovered from savedInstanceState" );

            // Shows a fixed title for agent listings until fetchCells replaces it with the count,
            // such as "4 Listings".
            if ( listingType.equals( "agentListingsCells") )
            {
                header.setText( "My Listings" );
            }

            // List and gallery only recolour the tabs and refresh the list here, because
            // mapViewClicked would also log an analytics event and hide the detail.
            switch ( selectedViewType ) {
                case 0: //map
                    selectedViewType = -1;//cast this to -1 temporarily so that the mapViewClicked method will run and not bail out
                    mapViewClicked();
                    break;
                case 1: //list
                    btnMap.setTextColor( tabOffColor );
                    btnList.setTextColor( tabOnColor );
                    btnGallery.setTextColor( tabOffColor );
                    updateListingTablePresence();
                    break;
                case 2: //gallery
                    btnMap.setTextColor( tabOffColor );
                    btnList.setTextColor( tabOffColor );
                    btnGallery.setTextColor( tabOnColor );
                    updateListingTablePresence();
                    break;
            }

        } else {

            // First display: sets the endpoint name, and for favorites, price trackers and
            // collections switches once to their default tab. Types 3, 4 and 5 stay on the map
            // tab.
            switch ( listingViewType ) {
                case 1:
                    listingType = "favoritesCells";
                    if ( !loaded ) {
                        galleryViewClicked();//gallery view is the default for Favorites
                        loaded = true;
                    }
                    break;
                case 2:
                    listingType = "priceTrackerCells";
                    if ( !loaded ) {
                        galleryViewClicked();//gallery view is the default for PriceTracker
                        loaded = true;
                    }
                    break;
                case 3:
                    listingType = "agentListingsCells";

                    header.setText( "My Listings" );
                    break;
                case 4:
                    listingType = "notificationsCells";
                    break;
                case 5:
                    listingType = "sellerListingsCells";
                    break;
                case 6:
                    listingType = "collectionListingsCells";
                    if ( !loaded ) {
                        listViewClicked();  //list view is the default for Collections
                        loaded = true;
                    }
                    break;
                // An unknown view type leaves listingType empty, so fetchCells would post to
                // "contact/".
                default:
                    listingType = "";
                    break;
            }

        }

        // Runs in every case, so the list visibility matches selectedViewType even when no tab
        // handler ran; before the first fetch reloadData only logs that listingCells is null.
        updateListingTablePresence();

        // The map arrives later in onMapReady, which starts the first fetch, so no listing data
        // exists until the map is ready.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById( R.id.map );
        mapFragment.getMapAsync( this );

        return mView;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Both values are written every time, which makes the restore branch in onCreateView run
        // on recreation.
        outState.putInt( "selectedViewType", selectedViewType );
        outState.putString( "listingType", listingType );
        outState.putBoolean( "detailShowing", detailShowing );
        outState.putBoolean( "loaded", loaded );

        // Null or invalid strings are left out, and the restore side checks containsKey to match.
        if ( StringHelper.isStringValid( selectedCdMls ) )
        {
            outState.putString( "selectedCdMls", selectedCdMls );
        }

        if ( StringHelper.isStringValid( cd_Collection ) )
        {
            outState.putString( "cd_Collection", cd_Collection );
        }
    }

    /* INTERFACES & callbacks */

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFavoriteDeleted();
        public void onPriceTrackerDeleted();
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        try {
            // When the host does not implement the interface the cast fails, mListener stays null
            // and the delete callbacks skip the notification.
            mListener = (OnFragmentInteractionListener)context;
        } catch ( ClassCastException e ) {
            VPLog.w( _TAG, context.toString() + " doesn't implement OnFragmentInteractionListener" );
        }

        // These defaults are set before onCreateView, which may then overwrite them from the saved
        // state.
        selectedViewType = 0;

        tabOnColor = Color.WHITE;
        // Replaces the white set just above with the app value DEFAULT_ICON_TINT; the off colour
        // is a fixed blue.
        tabOnColor = ColorHelper.parseColor( AppDefaults.getInstance().getAppValueAsString( "DEFAULT_ICON_TINT" ) );  //sets the publisher's color based on the server data
        tabOffColor = Color.rgb( 0, 122, 255 );

        loaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only closes the detail state; it clears the selection and redraws the list. When no detail
     * is shown it does nothing.
     */
    public void onBackPressed() {

        VPLog.d( _TAG, "--- Start onBackPressed ---" );

        if ( detailShowing )
        {
            selectedCdMls = null;
            detailShowing = false;
            updateListingTablePresence();
        }
    }

    /* Listing detail callbacks (do not change the method titles) */
    public void didCloseListingDetail() {
        VPLog.d( _TAG, "--- Start didCloseListingDetail ---" );
        // hideDetailsTable also resets the tablet pile to every cell, so the list stops showing a
        // single pin's stack.
        hideDetailsTable();
    }

    public void didToggleAFavorite() {
        VPLog.d( _TAG, "--- Start didToggleAFavorite ---" );
        // Refetches the current endpoint so the favourite flags shown in the rows match the server
        // after the detail changed one.
        fetchCells( listingType );  //reload everything
    }

    /* MAPS CODE */
    @Override
    public void onMapReady( GoogleMap googleMap ) {
        VPLog.d( _TAG, "--- Start onMapReady ---" );

        // fetchCells and addPinsToMap rely on this field; addPinsToMap does nothing but log while
        // it is null.
        map = googleMap;
        // Starts on the app's default bounds until addPinsToMap fits the camera to the loaded
        // pins.
        map.moveCamera( MapHelper.buildLatLngBoundsForMap( getActivity(), VPUtil.getDefaultBounds() ) );

        // The handler uses placedPoints, so it can only match markers made by the last
        // addPinsToMap run.
        map.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick( Marker marker ) {
                String cdMls = null;
                ArrayList<HashMap<String,Object>> listingsArray = null;

                for ( MapPoint placedPoint : placedPoints ) {
                    if ( placedPoint.getMarker().equals( marker ) ) {
                        VPLog.d( _TAG, placedPoint.getCD_MLS() + " clicked" );
                        // A point holding several listings at one coordinate opens that stack,
                        // starting at its first listing, and sets multiPinSelection so a later pin
                        // rebuild keeps the stack.
                        if ( placedPoint.getList().size() > 1 ) {
                            listingsArray = placedPoint.getList();
                            HashMap<String,Object> listing = listingsArray.get( 0 );
                            cdMls = HashMapHelper.getString( listing, "L_CD_MLS" );
                            multiPinSelection = true;
                        } else {
                            // A single-listing point opens the detail with the full cell list and
                            // this listing's L_CD_MLS, so the index found later points into every
                            // cell.
                            listingsArray = HashMapHelper.getArrayList( listingCells, "CELLS" );
                            cdMls = placedPoint.getCD_MLS();
                            multiPinSelection = false;
                        }
                        break;
                    }
                }

                // No point matched the marker; returning true still consumes the tap so the map
                // shows no info window.
                if ( listingsArray == null ) {
                    VPLog.e( _TAG, "listingsArray is null, marker was not found in placedPoints, bailing..." );
                    return true; //cancel processing the default action
                }

                // The pile and selection are set before reloadData so the rebuilt adapter shows
                // the stack and highlights the chosen row.
                selectedPileOfListings = listingsArray;
                selectedCdMls = cdMls;
                reloadData();
                launchTabletWithListingsArray( listingsArray, cdMls );

                // On tablets a tap from the map tab moves to the list tab so the chosen row can be
                // scrolled into view beside the detail.
                if ( getResources().getBoolean( R.bool.is_tablet ) ) {
                    /* scroll to that position */
                    if ( selectedViewType == 0 ) {
                        listViewClicked();
                    }

                    // Looks the listing up in the adapter's current objects, which may be the
                    // stack rather than every cell; -1 means it is absent and no scroll happens.
                    int index = -1;

                    CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
                    if ( mAdapter != null ) {
                        int position = 0;
                        for ( HashMap<String,Object> listing : mAdapter.getObjects() ) {
                            if ( HashMapHelper.getString( listing, "L_CD_MLS" ).equals( cdMls ) ) {
                                index = position;
                                break;
                            }
                            position++;
                        }
                    } else {
                        VPLog.w( _TAG, "mAdapter is null" );
                    }

                    if ( index > -1 ) {
                        LinearLayoutManager mLayoutManager = (LinearLayoutManager)cellList.getLayoutManager();
                        mLayoutManager.scrollToPosition( index );
                    }
                }

                // Consuming the event stops the map from centring on the marker and opening its
                // info window.
                return true; //consume the event so that the default action doesn't happen
            }
        } );

        fetchCells( listingType );
    }

    /**
     * Finds the position of cd_MLS in listingsArray, for example 2 when it is the third entry and
     * -1 when it is absent, then opens the detail with that index and returns it.
     */
    private int launchTabletWithListingsArray( ArrayList<HashMap<String,Object>> listingsArray, String cd_MLS ) {
        VPLog.d( _TAG, "--- Start launchTabletWithListingsArray ---" );
        //set selectedIndex (-1 when the listing isn't found)
        int selectedIndex = -1;
        int position = 0;

        // Compares with equals on the L_CD_MLS string of each entry, so every entry is expected to
        // carry that key.
        for ( HashMap<String,Object> listing : listingsArray ) {
            if ( HashMapHelper.getString( listing, "L_CD_MLS" ).equals( cd_MLS ) ) {
                selectedIndex = position;
                break;
            }

            position++;
        }

        // Tablets show the detail in this screen's container; phones start ListingDetailActivity.
        if ( getResources().getBoolean( R.bool.is_tablet ) ) {
            showDetailsTable();

            // hide the cell list
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    cellList.getVisibility() == View.VISIBLE ) {
                AnimationHelper.slideViewOutToLeft( getActivity(), cellList );
            }

            // The detail gets the whole array and the index so it can show the chosen listing
            // within that set.
            ListingDetailFragment mListingDetailFragment = ListingDetailFragment.newInstance( listingsArray, selectedIndex );

            //insert the listing detail
            getFragmentManager().popBackStack( ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE );
            // Any earlier detail entry was popped above, so one detail entry at most sits on the
            // back stack under the class name tag.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations( R.anim.slide_in_from_left, 0, 0, R.anim.slide_out_to_left )
                    .replace( R.id.listing_detail_fragment_container, mListingDetailFragment, ListingDetailFragment.class.getName() )
                    .addToBackStack( ListingDetailFragment.class.getName() )
                    .commit();

            // Runs the transaction now so the new fragment is attached before doPreGetListing is
            // called on it.
            getFragmentManager().executePendingTransactions();

            mListingDetailFragment.doPreGetListing();
        } else {
            Intent intent = new Intent( getContext(), ListingDetailActivity.class );
            // The array goes to the data manager singleton and only the index travels in the
            // intent, so the singleton must be filled before the activity starts.
            ListingDetailActivityDataManager.getInstance().setListingsArray( listingsArray );
            intent.putExtra( "ARG_LISTING_INDEX", selectedIndex );
            startActivity( intent );
            getActivity().overridePendingTransition( R.anim.slide_in_from_bottom, R.anim.do_nothing );
        }

        // selectedIndex stays -1 when cd_MLS is not in the array, and that -1 is also what the
        // detail receives.
        return selectedIndex;
    }

    /**
     * On tablets marks the detail as shown and, in landscape only, slides the cell list in so it
     * sits beside the detail; phones are left unchanged.
     */
    private void showDetailsTable() {
        VPLog.d( _TAG, "--- Start showDetailsTable ---" );

        if ( getResources().getBoolean( R.bool.is_tablet ) ) {
            detailShowing = true;

            //show the cell list
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    cellList.getVisibility() != View.VISIBLE ) {
                AnimationHelper.slideViewInFromLeft( getActivity(), cellList );
            }
        }
    }

    /* event handlers */
    private void mapViewClicked() {

        // Each tab handler first logs an analytics event named from currentListingType, for
        // example "Favorites Map Button Tap".
        VPLog.d( _TAG, "--- Start mapViewClicked ---" );

        ( (UniversalActivity)getActivity() ).gaTrackEvent( currentListingType() + " Map Button Tap", "Map Button" );

        if ( selectedViewType != 0 )  //don't allow 2 swipes if the user is already in map view
        {
            selectedViewType = 0;

            hideDetailsTable();

            // toggle buttons
            btnMap.setTextColor( tabOnColor );
            btnList.setTextColor( tabOffColor );
            btnGallery.setTextColor( tabOffColor );

            updateListingTablePresence();
        }
    }

    /**
     * Switches to the list tab; a second tap on it while no detail is shown returns to the map
     * instead.
     */
    private void listViewClicked() {
        VPLog.d( _TAG, "--- Start listViewClicked ---" );

        ( (UniversalActivity)getActivity() ).gaTrackEvent( currentListingType() + " List Button Tap", "List Button" );

        VPLog.d( _TAG, "selectedViewTye: " + selectedViewType );
        VPLog.d( _TAG, "detailShowing: " + detailShowing );

        if ( selectedViewType == 1 && !detailShowing )  //only if this is true should we swipe back to the map view
        {
            // mapViewClicked already hides the detail and slides the list out; the
            // hideDetailsTable call after it then only resets the tablet pile.
            mapViewClicked();

            hideDetailsTable();
        } else {
            // Choosing the list from map or gallery, or tapping it while a detail is open, keeps
            // or sets the list tab and refreshes the rows.
            selectedViewType = 1;

            // toggle buttons
            btnMap.setTextColor( tabOffColor );
            btnList.setTextColor( tabOnColor );
            btnGallery.setTextColor( tabOffColor );

            updateListingTablePresence();
        }
    }

    /**
     * Works like listViewClicked with the gallery tab: a repeated tap with no detail shown returns
     * to the map, otherwise the gallery becomes active.
     */
    private void galleryViewClicked() {
        VPLog.d( _TAG, "--- Start galleryViewClicked ---" );

        ( (UniversalActivity)getActivity() ).gaTrackEvent( currentListingType() + " Gallery Button Tap", "Gallery Button" );

        VPLog.d( _TAG, "selectedViewTye: " + selectedViewType );
        VPLog.d( _TAG, "detailShowing: " + detailShowing );

        // With detail open, a repeated tap only refreshes the gallery instead of leaving for the
        // map.
        if ( selectedViewType == 2 && !detailShowing )  //only if this is true should we swipe back to the map view
        {
            mapViewClicked();

            hideDetailsTable();
        } else {
            selectedViewType = 2;

            // toggle buttons
            btnMap.setTextColor( tabOffColor );
            btnList.setTextColor( tabOffColor );
            btnGallery.setTextColor( tabOnColor );

            updateListingTablePresence();
        }
    }

    /**
     * Prefix for analytics event names; any view type outside 1 to 6 gives an empty string, so the
     * event becomes " Map Button Tap".
     */
    private String currentListingType() {
        String ret = "";

        switch ( listingViewType ) {
            case 1:
                ret = "Favorites";
                break;
            case 2:
                ret = "Price Trackers";
                break;
            case 3:
                ret = "Agent Listings";
                break;
            case 4:
                ret = "Notification Listings";
                break;
            case 5:
                ret = "Seller Listings";
                break;
            case 6:
                ret = "Collection Listings";
                break;
        }

        return ret;
    }

    /**
     * Matches the cell list to the tab: hidden on the map, left alone when a portrait detail
     * covers it, otherwise shown and refilled.
     */
    private void updateListingTablePresence() {

        VPLog.d( _TAG, "--- Start updateListingTablePresence ---" );
        VPLog.d( _TAG, "detailShowing: " + detailShowing );
        VPLog.d( _TAG, "orientation (1 = PORTRAIT): " + getResources().getConfiguration().orientation );

        // Entering the map tab also closes any tablet detail so the map is not covered.
        if ( selectedViewType == 0 ) {
            VPLog.d( _TAG, "selectedViewType is Map" );

            hideDetailsTable();

            if ( cellList.getVisibility() == View.VISIBLE ) {
                AnimationHelper.slideViewOutToLeft( getActivity(), cellList );
            }
        } else if ( ( detailShowing && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) ) {
            // the detail covers the cell list in portrait, so leave it as it is
        } else {
            //show the cell list
            if ( cellList.getVisibility() != View.VISIBLE ) {
                AnimationHelper.slideViewInFromLeft( getActivity(), cellList );
            }

            // The list and gallery tabs differ only in the cell type and divider that reloadData
            // chooses, so switching between them needs a rebuild.
            reloadData();
        }

    }

    /**
     * Public so the detail callback can close the panel; on tablets with detail shown it asks the
     * activity to handle back, which is expected to pop the detail entry.
     */
    public void hideDetailsTable() {
        VPLog.d( _TAG, "--- Start hideDetailsTable ---" );

        if ( getResources().getBoolean( R.bool.is_tablet ) && detailShowing ) {
            getActivity().onBackPressed();
        }

        // The flag is cleared even on phones and when nothing was shown, so a later tab tap sees
        // no detail.
        detailShowing = false;

        // Tablets always restore the full cell list as the pile here, ending any single-pin stack
        // selection.
        if ( getResources().getBoolean( R.bool.is_tablet ) ) {
            selectedPileOfListings = HashMapHelper.getArrayList( listingCells, "CELLS" );
        }
    }

    /**
     * type is the endpoint name, so callers may pass a fixed name such as "priceTrackerCells"
     * instead of the current listingType.
     */
    private void fetchCells( String type ) {
        VPLog.d( _TAG, "--- Start fetchCells ---" );
        String controller = "contact"; //almost all requests are made to the contact controller
        if ( type.equals( "agentListingsCells" ) ) { //except if the current listing view is an agent's list of listings, and then it's connect
            controller = "connect";
        }

        // Every request sends all five parameters; strSafe is used for the optional ones, and only
        // the contact id is sent without it.
        HashMap<String, Object> parameters = new HashMap<String, Object>();

        parameters.put( "cd_Contact", DataManager.getInstance().getClientId() );
        parameters.put( "cd_Agent", StringHelper.strSafe( cd_Agent ) );
        parameters.put( "SoldListings", StringHelper.strSafe( soldListings ) );
        parameters.put( "cd_SearchNotificationID", StringHelper.strSafe( DataManager.getInstance().getSearchNotificationId() ) );
        parameters.put( "MSC_CD_COLLECTION", StringHelper.strSafe( cd_Collection ) );

        // The progress bar view is passed to the client, which the error and success paths share;
        // the callback does nothing on failure, keeping the old data.
        VPPublicApiClient.getInstance().post( getActivity(), controller + "/" + type, parameters, mView.findViewById( R.id.fragment_progress_bar ), null, new VPCallback() {
            @Override
            public void onPostExecute( Object result ) {
                // Responses that arrive after the fragment was removed are dropped, since the
                // header and map views would no longer be in use.
                if ( isAdded() ) {
                    HashMap<String, Object> httpResultMap = (HashMap<String, Object>)result;
                    boolean isSuccessful = HashMapHelper.getBoolean( httpResultMap, "IS_SUCCESSFUL" );
                    if ( isSuccessful ) {

                        JSONObject jsonObject = (JSONObject)httpResultMap.get( "RESPONSE_JSON" );
                        HashMap<String, Object> jsonHashMap = JsonHelper.jsonObjectToHashMap( jsonObject );

                        // listingCells is replaced before any UI update, so the pin and list code
                        // below read the new data.
                        listingCells = HashMapHelper.getHashMap( jsonHashMap, "LISTINGS" );

                        // A "No" flag shows a zero header for each type; collections show the
                        // collection name whatever the count.
                        if ( HashMapHelper.getString( listingCells, "FOUNDPROPERTY" ).equals( "No" ) ) {

                            switch ( listingViewType ) {
                                case 1:
                                    header.setText( "0 Favorites" );
                                    break;
                                case 2:
                                    header.setText( "0 Price Trackers" );
                                    break;
                                case 4:
                                    header.setText( "0 Notifications" );
                                    break;
                                case 3:
                                    header.setText( "0 Listings" );
                                    break;
                                case 5:
                                    header.setText( "0 Listings" );
                                    break;
                                case 6:
                                    header.setText( HashMapHelper.getString( jsonHashMap, "MSC_NM_COLLECTION" ) );
                                    break;
                            }
                        } else {
                            // Counts the CELLS entries and picks singular or plural, for example 1
                            // gives "1 Favorite" and 3 gives "3 Favorites".
                            int count = HashMapHelper.getArrayList( listingCells, "CELLS" ).size();

                            switch ( listingViewType ) {
                                case 1:
                                    header.setText( count + " Favorite" + ( count == 1 ? "" : "s" ) );
                                    break;
                                case 2:
                                    header.setText( count + " Price Tracker" + ( count == 1 ? "" : "s" ) );
                                    break;
                                case 4:
                                    header.setText( count + " Notification" + ( count == 1 ? "" : "s" ) );
                                    break;
                                case 3:
                                    header.setText( count + " Listing" + ( count == 1 ? "" : "s" ) );
                                    break;
                                case 5:
                                    header.setText( count + " Listing" + ( count == 1 ? "" : "s" ) );
                                    break;
                                case 6:
                                    header.setText( HashMapHelper.getString( jsonHashMap, "MSC_NM_COLLECTION" ) );
                                    break;
                            }
                        }

                        //LOAD MAP WITH CELLS RCVD
                        addPinsToMap();
                    }
                }
            }
        } );
    }

    /**
     * Clears the map, places one marker per distinct coordinate, groups listings that share a
     * coordinate, fits the camera and then refreshes the list through reloadData.
     */
    private void addPinsToMap() {
        VPLog.d( _TAG, "--- Start addPinsToMap ---" );

        // Without a map nothing is cleared or reloaded, so the list keeps its previous content.
        if ( map != null ) {

            // Old markers are removed first; placedPoints is rebuilt below so marker taps match
            // only new markers.
            map.clear();
            ArrayList<HashMap<String,Object>> newListingsArray = HashMapHelper.getArrayList( listingCells, "CELLS" );
            ArrayList<HashMap<String,Object>> listingsArray = newListingsArray;

            // An empty CELLS list leaves the map blank, the camera unmoved and the list not
            // reloaded.
            if ( listingsArray.size() > 0 ) {
                double minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;

                //determine starting values
                for ( HashMap<String,Object> listing : listingsArray ) {
                    // Seeds the bounds from the first listing with a non-zero latitude and
                    // longitude, so the min and max checks below start from a real point and not
                    // from 0.
                    double tempLat = HashMapHelper.getDouble( listing, "LL_RES_LAT" );
                    double tempLon = HashMapHelper.getDouble( listing, "LL_RES_LONG" );

                    // A listing with either value at 0 is skipped as a seed.
                    if ( tempLat != 0 && tempLon != 0 ) {
                        minLat = tempLat;
                        maxLat = tempLat;
                        minLon = tempLon;
                        maxLon = tempLon;
                        break;
                    }
                }

                // Coordinates that already have a MapPoint; LatLng equality lets contains spot a
                // second listing at the same spot.
                ArrayList<LatLng> latLongArray = new ArrayList<LatLng>();

                // The list object is reused across fetches so the marker handler keeps its
                // reference.
                if ( placedPoints == null ) {
                    placedPoints = new ArrayList<MapPoint>();
                } else {
                    placedPoints.clear();
                }

                // Add markers for each point and calculate the boundries
                for ( int i = 0; i < listingsArray.size(); i++ ) {
                    // Only listings with latitude above 0 are placed and counted in the bounds;
                    // others get no pin.
                    HashMap<String, Object> listing = listingsArray.get( i );
                    LatLng temp = new LatLng( HashMapHelper.getDouble( listing, "LL_RES_LAT" ), HashMapHelper.getDouble( listing, "LL_RES_LONG" ) );
                    // Bounds grow with every placed listing, for example pins at 40.1,-75.2 and
                    // 40.3,-75.0 give lat 40.1 to 40.3 and lon -75.2 to -75.0.
                    if ( listing != null && temp.latitude > 0 ) {
                        //check limits
                        if ( temp.latitude < minLat ) {
                            minLat = temp.latitude;
                        }
                        if ( temp.latitude > maxLat ) {
                            maxLat = temp.latitude;
                        }
                        if ( temp.longitude < minLon ) {
                            minLon = temp.longitude;
                        }
                        if ( temp.longitude > maxLon ) {
                            maxLon = temp.longitude;
                        }

                        // A second listing at a known coordinate is merged into the existing point
                        // instead of getting its own marker.
                        if ( latLongArray.contains( temp ) ) {
                            // Find existing marker and add this listing to the list
                            for ( int j = 0; j < placedPoints.size(); j++ ) {
                                // Matches the point by exact latitude and longitude, the same test
                                // the contains check used.
                                MapPoint pt = placedPoints.get( j );
                                if ( pt != null &&
                                        ( temp.latitude == pt.getCoordinate().latitude && temp.longitude == pt.getCoordinate().longitude ) ) {
                                    // When the user had opened a stack and that stack's first
                                    // listing sits at this point, the pile is switched to this
                                    // point's rebuilt list so the stack stays selected after a
                                    // refetch.
                                    if ( multiPinSelection ) {
                                        if ( selectedPileOfListings != null && selectedPileOfListings.size() > 0 ) {
                                            LatLng latLng = new LatLng( VPUtil.formatThis( HashMapHelper.getString( selectedPileOfListings.get( 0 ), "LL_RES_LAT" ) ), VPUtil.formatThis( HashMapHelper.getString( selectedPileOfListings.get( 0 ), "LL_RES_LONG" ) ) );
                                            if ( temp.latitude == latLng.latitude && temp.longitude == latLng.longitude ) {
                                                newListingsArray = pt.getList();
                                            }
                                        }
                                    }

                                    // A grouped point drops its single cd_MLS and shows a generic
                                    // title, which is how the marker handler tells it apart
                                    // through getList().size() above 1.
                                    pt.setCD_MLS( "" );
                                    pt.setTitle( "Multiple Properties..." );
                                    pt.setListObject( listing );
                                    // Price label becomes "+" and the point's list size after this
                                    // listing is added, for example "+3" for three listings.
                                    pt.setDisplayPrice( "+" + pt.getList().size() );

                                    // Points made in the else branch already carry a marker, so
                                    // this only adds one for a point that lacks it.
                                    if ( pt.getMarker() == null ) {
                                        pt.setMarker(
                                                map.addMarker( new MarkerOptions()
                                                        .position( pt.getCoordinate() )
                                                        .title( pt.getTitle() )
                                                        .snippet( pt.getSubtitle() ) ) );
                                    }
                                }
                            }
                        } else {
                            // A new coordinate gets a point labelled with this listing's price,
                            // titles and sign.
                            MapPoint mapPoint = new MapPoint( temp );
                            mapPoint.setCD_MLS( HashMapHelper.getString( listing, "L_CD_MLS" ) );
                            mapPoint.setDisplayPrice( VPUtil.SIFormat( HashMapHelper.getString( listing, "L_LISTING_PRICE_UNFORMATTED" ) ) );
                            mapPoint.setTitle( HashMapHelper.getString( listing, "MAP_TITLE" ) );
                            mapPoint.setSubtitle( HashMapHelper.getString( listing, "MAP_SUBTITLE" ) );
                            mapPoint.setSign( HashMapHelper.getString( listing, "sign" ) );
                            mapPoint.setIsActive( true ); //default to true
                            // Sold listings are marked inactive and show the sale price instead of
                            // the listing price.
                            if ( HashMapHelper.getString( listing, "L_LISTINGSTATUS" ).equals( "Sold" ) ) {
                                mapPoint.setIsActive( false ); //athough it defaults to true, this is a Sold listing
                                mapPoint.setDisplayPrice( VPUtil.SIFormat( HashMapHelper.getString( listing, "LSALE_AMT_SALE_PRICE_UNFORMATTED" ) ) );
                            }

                            //we  set the pin properties first, next we add it to the array, then get it later and update it
                            mapPoint.setListObject( listing );

                            // The marker is added hidden and stored on the point; DrawSignTextTask
                            // receives every placed point after the loop.
                            Marker marker = map.addMarker( new MarkerOptions().position( mapPoint.getCoordinate() )
                                    .title( mapPoint.getTitle() )
                                    .snippet( mapPoint.getSubtitle() )
                                    .visible( false ) );
                            mapPoint.setMarker( marker );

                            placedPoints.add( mapPoint );
                            latLongArray.add( temp );
                        }
                    }
                }

                // Runs after all points and groups are built, so it sees the final lists and price
                // labels.
                DrawSignTextTask overlay = new DrawSignTextTask( getActivity(), placedPoints, mView.findViewById( R.id.fragment_progress_bar ) );
                overlay.execute();

                //ZOOM
                if ( maxLat != 0 && maxLon != 0 && minLat != 0 && minLon != 0 ) {
                    // All four bounds must be non-zero to fit the pins, using the screen size and
                    // 60dp padding; otherwise the camera falls back to the app's default bounds.
                    map.moveCamera( CameraUpdateFactory.newLatLngBounds( new LatLngBounds( new LatLng( minLat, minLon ), new LatLng( maxLat, maxLon ) ), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, VPUtil.dpToPx( 60, getResources() ) ) );
                } else {
                    map.moveCamera( CameraUpdateFactory.newLatLngBounds( AppDefaults.getInstance().getDefaultBounds(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, VPUtil.dpToPx( 60, getResources() ) ) );
                }

                // The pile becomes every cell, or the selected stack when the multi-pin check
                // above matched.
                selectedPileOfListings = newListingsArray;
                reloadData();
            }
        } else {
            VPLog.w( _TAG, "map is null" );
        }
    }

    /**
     * Rebuilds the adapter from listingCells and the pile, picks the cell type for the tab, and
     * keeps either the selected row or the previous scroll position.
     */
    private void reloadData() {
        VPLog.d( _TAG, "--- Start reloadData ---" );
        // Nothing happens before the first fetch completes.
        if ( listingCells != null ) {
            //SET CELL DATA BY CUSTOM TYPE
            if ( listingViewType == 2 ) {
                // Price tracker cells get the key UTA set to the name of this fragment's
                // showPriceTrackerUpdateDialog method; agent listing cells get SA set to an empty
                // string.
                for ( HashMap<String, Object> cell : (ArrayList<HashMap<String, Object>>) HashMapHelper.getArrayList( listingCells, "CELLS" ) ) {
                    //cells call showPriceTrackerUpdateDialog
                    cell.put( "UTA", "showPriceTrackerUpdateDialog" );
                }
            } else if ( listingViewType == 3 ) {
                for ( HashMap<String, Object> cell : (ArrayList<HashMap<String, Object>>) HashMapHelper.getArrayList( listingCells, "CELLS" ) ) {
                    cell.put( "SA", "" );
                }
            }

            //remember the scroll position
            int firstVisiblePosition = 0, offset = 0;

            // Reads the first visible row and its top offset from the old layout manager before it
            // is replaced, so the scroll can be restored.
            if ( cellList.getLayoutManager() != null ) {
                firstVisiblePosition = ( (LinearLayoutManager)cellList.getLayoutManager() ).findFirstVisibleItemPosition();
                View v = ( (LinearLayoutManager)cellList.getLayoutManager() ).getChildAt( 0 );
                if ( v != null ) {
                    offset = v.getTop();
                }
            }

            cellList.setHasFixedSize( true );
            // A new layout manager each time resets the scroll, which is why the position was
            // saved first.
            cellList.setLayoutManager( new LinearLayoutManager( getActivity() ) );

            // Only the list tab shows dividers; the divider is removed first so it is never added
            // twice.
            if ( selectedViewType == 1 ) {
                cellList.removeItemDecoration( divider ); // so it is never added twice
                cellList.addItemDecoration( divider );
            } else {
                cellList.removeItemDecoration( divider );
            }

            // The adapter starts with every cell and is switched to the pile when the pile has
            // entries.
            CellAdapter mAdapter = new CellAdapter( getActivity(), this, HashMapHelper.getArrayList( listingCells, "CELLS" ) );

            if ( selectedPileOfListings != null && selectedPileOfListings.size() > 0 ) {
                mAdapter.setObjects( selectedPileOfListings );
            }

            // When the server found nothing the adapter picks cell types from the C key of each
            // cell; otherwise the tab decides.
            if ( HashMapHelper.getString( listingCells, "FOUNDPROPERTY" ).equals( "No" ) ) {
                mAdapter.setCellTypeKey( "C" );
            } else {
                // Types 0 and 1 both use list cells, so the map tab also builds list cells behind
                // the map.
                if ( selectedViewType < 2 ) {
                    mAdapter.setExplicitCellType( ListingTableViewCell.class.getSimpleName() );
                } else {
                    mAdapter.setExplicitCellType( GalleryTableViewCell.class.getSimpleName() );
                }
            }

            // Stays NONE_SELECTED when nothing matches.
            int selectedItemPosition = CellAdapter.NONE_SELECTED;

            // The selected row is looked up in the pile only when the list was at the top, then
            // scrolled to; when the user had scrolled down, the old position wins.
            if ( StringHelper.isStringValid( selectedCdMls ) && firstVisiblePosition == 0 ) //firstVisiblePosition will show the selectedView only if it's already showing at the topmost position
            {
                for ( int i = 0; i < selectedPileOfListings.size(); i++ ) {
                    if ( HashMapHelper.getString( selectedPileOfListings.get( i ), "L_CD_MLS" ).equals( selectedCdMls ) ) {
                        selectedItemPosition = i;
                        break;
                    }
                }

                mAdapter.setSelectedItemPosition( selectedItemPosition );

                cellList.setAdapter( mAdapter );

                if ( selectedItemPosition > 0 ) {
                    cellList.scrollToPosition( selectedItemPosition );
                }
            } else {
                // Here the adapter finds the row by its L_CD_MLS, and the saved position is
                // restored, for example row 5 with offset -30 puts row 5 back 30 pixels above the
                // top edge.
                mAdapter.setSelectedItemCdMls( selectedCdMls );

                cellList.setAdapter( mAdapter );

                LinearLayoutManager mLayoutManager = (LinearLayoutManager)cellList.getLayoutManager();
                mLayoutManager.scrollToPositionWithOffset( firstVisiblePosition, offset );
            }
        } else {
            VPLog.d( _TAG, "listingCells is null" );
        }
    }

    /* event handlers - btnDone click */
    private void done() {
        // Logs a Done event named from the listing type before leaving.
        VPLog.d( _TAG, "--- Start done ---" );
        ( (UniversalActivity)getActivity() ).gaTrackEvent( currentListingType() + " Done Button Tap", "Done Button" );
        // Inclusive, so this fragment's own back stack entry is removed along with anything above
        // it; it must have been added under its class name.
        getFragmentManager().popBackStack( PAListingsFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE );
    }

    /* row handlers */

    private void showListingDetail( HashMap<String, Object> listing ) {
        // Opens the detail for a tapped row within the current pile, so a stacked pile opens only
        // that stack.
        VPLog.d( _TAG, "--- Start showListingDetail ---" );

        selectedCdMls = HashMapHelper.getString( listing, "L_CD_MLS" );

        // On tablets the row is highlighted at once, since the list stays visible beside the
        // detail.
        if ( getResources().getBoolean( R.bool.is_tablet ) ) {
            CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
            if ( mAdapter != null ) {
                mAdapter.setSelectedItemCdMls( selectedCdMls );
                mAdapter.notifyDataSetChanged();
            } else {
                VPLog.w( _TAG, "mAdapter is null" );
            }
        }

        // The pile is expected to be set by addPinsToMap or a marker tap before rows can be
        // tapped.
        launchTabletWithListingsArray( selectedPileOfListings, HashMapHelper.getString( listing, "L_CD_MLS" ) );
    }

    /**
     * Removes a favourite by the listing's cd_MLS key; on success it sends a tracking broadcast,
     * flips the heart icon, and after the flip tells the host and refetches.
     */
    public void deleteFavorite( final VPTableViewCell cell, final HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start deleteFavorite ---" );
        VPPublicApiClient.getInstance().get( getActivity(), "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString( listing, "cd_MLS" ), mView.findViewById( R.id.fragment_progress_bar ), null, new VPCallback() {
            @Override
            public void onPostExecute( Object result ) {
                HashMap<String, Object> httpResultMap = (HashMap<String, Object>)result;
                boolean isSuccessful = HashMapHelper.getBoolean( httpResultMap, "IS_SUCCESSFUL" );
                if ( isSuccessful ) {
                    // Success is checked first and then attachment, so a reply after removal
                    // changes nothing.
                    if ( isAdded() ) {
                        JSONObject jsonObject = (JSONObject)httpResultMap.get( "RESPONSE_JSON" );
                        JsonHelper.jsonObjectToHashMap( jsonObject );

                        // The broadcast is sent only when the app uses that tracking and a context
                        // exists; its action comes from a string resource and its extras carry the
                        // listing's LEADBOOSTER_DATA map.
                        if ( AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null ) {
                            Intent intent = new Intent( getString( R.string.leadbooster_broadcast_event ) );
                            intent.putExtra( "EXTRA_LEADBOOSTER_EVENT", 3 );
                            intent.putExtra( "EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.deletedSavedListing" );
                            intent.putExtra( "EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap( listing, "LEADBOOSTER_DATA" ) );
                            LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( intent );
                        }

                        //flip the heart
                        AnimationHelper.flipImageViewResource( getActivity(), (ImageView)cell.getView().findViewById( R.id.favoriteIcon ), R.drawable.favorite_icon, new VPCallback() {
                            @Override
                            public void onPostExecute( Object result ) {
                                // This runs when the flip finishes, so the list refresh waits for
                                // the animation to end.
                                if ( mListener != null ) {
                                    mListener.onFavoriteDeleted();
                                }

                                fetchCells( listingType );  //reload everything
                            }
                        } );
                    }
                }
            }
        } );
    }

    /**
     * Mirrors deleteFavorite for adding, but refetches at once and shows a banner with the
     * listing's L_LISTINGADDR1 instead of waiting for the flip.
     */
    public void addFavorite( final VPTableViewCell cell, final HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start addFavorite ---" );
        VPPublicApiClient.getInstance().get( getActivity(), "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString( listing, "cd_MLS" ), mView.findViewById( R.id.fragment_progress_bar ), null, new VPCallback() {
            @Override
            public void onPostExecute( Object result ) {
                HashMap<String, Object> httpResultMap = (HashMap<String, Object>)result;
                boolean isSuccessful = HashMapHelper.getBoolean( httpResultMap, "IS_SUCCESSFUL" );
                if ( isSuccessful ) {
                    if ( isAdded() ) {
                        JSONObject jsonObject = (JSONObject)httpResultMap.get( "RESPONSE_JSON" );
                        JsonHelper.jsonObjectToHashMap( jsonObject );

                        if ( AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null ) {
                            Intent intent = new Intent( getString( R.string.leadbooster_broadcast_event ) );
                            intent.putExtra( "EXTRA_LEADBOOSTER_EVENT", 3 );
                            intent.putExtra( "EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.savedListing" );
                            intent.putExtra( "EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap( listing, "LEADBOOSTER_DATA" ) );
                            LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( intent );
                        }

                        //flip the heart
                        AnimationHelper.flipImageViewResource( getActivity(), (ImageView)cell.getView().findViewById( R.id.favoriteIcon ), R.drawable.favorite_icon_sel, null );

                        ( (UniversalActivity)getActivity() ).flashBrandedMessage( mView.findViewById( R.id.fragment_progress_bar ), HashMapHelper.getString( listing, "L_LISTINGADDR1" ) + " has been added to your favorites." );

                        // The refetch starts while the flip may still be running, and it rebuilds
                        // the rows.
                        fetchCells( listingType );  //reload everything
                    }
                }
            }
        } );
    }

    public void toggledTrackerHistory( HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start toggledTrackerHistory ---" );
    }

    public void didSelectFavoriteRowWithValues( HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start didSelectFavoriteRowWithValues ---" );
        showListingDetail( listing );
    }

    public void didSelectPriceTrackerRowWithValues( HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start didSelectPriceTrackerRowWithValues ---" );
        showListingDetail( listing );
    }

    public void addGeneralComment( HashMap<String, Object> listing ) {

    }

    /**
     * Same request and follow-up as deleteFavorite for the same cell and listing; addFavoriteGR
     * below passes through to addFavorite in the same way.
     */
    public void deleteFavoriteGR( final VPTableViewCell cell, final HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start deleteFavoriteGR ---" );
        deleteFavorite( cell, listing );
    }

    public void addFavoriteGR( VPTableViewCell cell, HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start addFavoriteGR ---" );
        addFavorite( cell, listing );
    }

    /**
     * Removes a price tracker by L_CD_MLS and the current contact id, then notifies the host and
     * reloads the price tracker endpoint.
     */
    public void deletePriceTracker( VPTableViewCell cell, HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start deletePriceTracker ---" );
        // The callback reloads the price tracker cells whatever listingType is shown.
        VPPublicApiClient.getInstance().get( getActivity(), "favorites/removePriceTracker?cd_MLS=" + HashMapHelper.getString( listing, "L_CD_MLS" ) + "&cd_Contact=" + DataManager.getInstance().getClientId(), mView.findViewById( R.id.fragment_progress_bar ), null, new VPCallback() {
            @Override
            public void onPostExecute( Object result ) {
                HashMap<String, Object> httpResultMap = (HashMap<String, Object>)result;
                boolean isSuccessful = HashMapHelper.getBoolean( httpResultMap, "IS_SUCCESSFUL" );
                // Both a successful reply and an attached fragment are needed before the host is
                // told and the cells reload.
                if ( isSuccessful && isAdded() ) {
                    if ( mListener != null ) {
                        mListener.onPriceTrackerDeleted();
                    }
                    fetchCells( "priceTrackerCells" );  //just reload
                }
            }
        } );
    }

    /**
     * Asks for a new target price in a numeric field and sends it only when OK is pressed; Cancel
     * does nothing.
     */
    public void showPriceTrackerUpdateDialog( VPTableViewCell cell, final HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start showPriceTrackerUpdateDialog ---" );
        //show the update dialog
        final EditText mTrackerEditText = new EditText( getContext() );
        int padding = VPUtil.dpToPx( 10, getResources() );
        // Number input limits the keyboard to digits, and the text is sent as typed, so an empty
        // field sends an empty LT_TARGETPRICE.
        mTrackerEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
        mTrackerEditText.setPadding( padding, padding, padding, padding );

        DialogHelper.showAlert( getActivity(), mTrackerEditText, null, "Enter new price tracker target", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // Other buttons, including Cancel, close the dialog without a request.
                if ( DialogInterface.BUTTON_POSITIVE == which ) {
                    updatePriceTracker( listing, mTrackerEditText.getText().toString() );
                }
            }
        } );
    }

    /**
     * Sends the new target for the tracker named by LT_CD_KEY, then reloads price tracker cells,
     * after a server message when one is returned.
     */
    private void updatePriceTracker( final HashMap<String, Object> listing, String price ) {
        VPLog.d( _TAG, "--- Start updatePriceTracker ---" );
        VPPublicApiClient.getInstance().get( getActivity(), "favorites/updatePriceTracker?LT_CD_KEY=" + HashMapHelper.getString( listing, "LT_CD_KEY" ) + "&LT_TARGETPRICE=" + price, mView.findViewById( R.id.fragment_progress_bar ), null, new VPCallback() {
            @Override
            public void onPostExecute( Object result ) {
                HashMap<String, Object> httpResultMap = (HashMap<String, Object>)result;
                boolean isSuccessful = HashMapHelper.getBoolean( httpResultMap, "IS_SUCCESSFUL" );
                // On failure or after detach nothing is shown and nothing reloads.
                if ( isSuccessful && isAdded() ) {
                    JSONObject jsonObject = (JSONObject)httpResultMap.get( "RESPONSE_JSON" );
                    HashMap<String, Object> jsonHashMap = JsonHelper.jsonObjectToHashMap( jsonObject );

                    String message = HashMapHelper.getString( jsonHashMap, "message" );

                    //if the message isn't null, show it and when the OK button is pressed, fetchCells again
                    if ( StringHelper.isStringValid( message ) ) {
                        // With a message the reload waits for the dialog's button, so the user
                        // reads it before the list changes.
                        DialogHelper.showAlert( getActivity(), message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                fetchCells( "priceTrackerCells" );  //just reload
                            }
                        } );
                    } else {
                        fetchCells( "priceTrackerCells" );  //just reload
                    }
                }
            }
        } );
    }

    /**
     * Builds a share URL for the listing and hands it to the system share chooser as plain text.
     */
    public void shareListing( HashMap<String, Object> listing ) {
        VPLog.d( _TAG, "--- Start shareListing ---" );

        String productionFlag = "";

        // t is "Y" when a test-versus-production display value is set and empty otherwise.
        if ( StringHelper.isStringValid( AppDefaults.getInstance().getTestVSProductionDisplay() ) ) {
            productionFlag = "Y";
        }

        String urlScheme = getResources().getString( R.string.url_scheme );
        // The root comes from the app value AD_SHARE_ROOT_DOMAIN or a built-in default, and
        // carries enc_site, the listing's cd_MLS, the flag, the app's URL scheme and the client
        // agent as query values.
        String sharedUrl = ( StringHelper.isStringValid( AppDefaults.getInstance().getAppValue( "AD_SHARE_ROOT_DOMAIN" ) ) ? AppDefaults.getInstance().getAppValue( "AD_SHARE_ROOT_DOMAIN" ) : "https://share.example" ) + "/pa6/?s=" + HashMapHelper.getString( listing, "enc_site" ) + "&lid=" + HashMapHelper.getString( listing, "cd_MLS" ) + "&t=" + productionFlag + "&u=" + urlScheme + "&pa=" + DataManager.getInstance().getClientAgent();

        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.putExtra( Intent.EXTRA_TEXT, sharedUrl );
        sendIntent.setType( "text/plain" );
        // The chooser lets the user pick a target app every time rather than using a default.
        startActivity( Intent.createChooser( sendIntent, "Share via..." ) );
    }
}

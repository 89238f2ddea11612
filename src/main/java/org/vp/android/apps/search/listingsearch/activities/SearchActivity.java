/*
 * Runs a listing search against the configured search URL using the criteria held in its
 * VPCriteriaMenu, pins the results on a Google map and opens the listing detail screen when a pin
 * is tapped. The criteria, map type and locating flag outlive recreation through the Bundle and
 * InstanceStateHelper. Overlays (criteria, map options, save form, login sheet) are added over the
 * map with back stack entries, and the activity answers their listener calls by searching again,
 * changing the map, locating the device or saving. Searching waits for the map: search() returns
 * until onMapReady has set it, and onMapReady starts the first search. A save by a client who is
 * not logged in is parked until a login succeeds.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.MapHelper;
import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.LocateMeOptionsFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPSavedSearchFragment;
import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * The main search screen: the listings matching the criteria as price signs on a map, with
 * controls that open the criteria, the map options and the save-search form. Opened with
 * EXTRA_CD_SEARCH_ID it runs (and saves over) that saved search. Back at its root sends the task
 * to the background unless EXTRA_ALLOW_BACK_PRESS is set.
 */
public class SearchActivity extends UniversalActivity implements
        OnMapReadyCallback,
        MapConfigFragment.OnFragmentInteractionListener,
        LocateMeOptionsFragment.OnFragmentInteractionListener,
        VPSavedSearchFragment.OnFragmentInteractionListener,
        PAListingsFragment.OnFragmentInteractionListener,
        ListingDetailFragment.OnFragmentInteractionListener,
        VPTablePickerFragment.OnFragmentInteractionListener,
        PAAccountLoginFragment.OnFragmentInteractionListener {

    private static final String _TAG = SearchActivity.class.getName();
    /**
     * The request code that onRequestPermissionsResult matches before retrying locateMe.
     */
    private static final int REQUEST_CODE_LOCATION = 11;

    // Built with the activity, so restored fragments find it when they build their views.
    private final VPCriteriaMenu criteriaMenu = new VPCriteriaMenu();
    /**
     * Map type and continuous-locating flag, read by the map options overlay and written to the
     * Bundle on save.
     */
    private final MapOptions mapOptions = new MapOptions();
    /**
     * One entry per distinct coordinate now on the map; the marker click handler scans it to find
     * the tapped pin's listings.
     */
    private final ArrayList<MapPoint> placedPoints = new ArrayList<MapPoint>();
    /**
     * The cells of the latest successful search, replaced as a whole each time.
     */
    private ArrayList<HashMap<String, Object>> listings = new ArrayList<HashMap<String, Object>>();
    /**
     * Set only when the intent carries a positive EXTRA_CD_SEARCH_ID; its id is added to every
     * search and passed to the save form.
     */
    private VPSavedSearch existingSearch;
    private boolean allowBackPress;
    private boolean forceOpenHouses;
    /**
     * FOUNDPROPERTY from the last search; it can differ from the number of pins, because listings
     * without a coordinate and listings sharing one do not add pins.
     */
    private int resultCount;
    // The server's description of the last search, offered as the saved search's name.
    private String searchDescription;
    /**
     * Null until onMapReady; search and setMapType check it before using the map.
     */
    private GoogleMap map;
    private TextView countView;
    // A save waiting for the login sheet.
    private HashMap<String, Object> pendingSaveOptions;
    /**
     * The save form's callback, kept together with pendingSaveOptions until a login finishes or is
     * cancelled.
     */
    private VPCallback pendingSaveCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        // A missing extra reads as 0, so 0 and negative ids both mean a fresh, unsaved search.
        int cdSearchId = intent.getIntExtra("EXTRA_CD_SEARCH_ID", 0);
        if (cdSearchId > 0) {
            existingSearch = new VPSavedSearch(cdSearchId);
        }
        allowBackPress = intent.getBooleanExtra("EXTRA_ALLOW_BACK_PRESS", false);
        // Only the exact string "yes" turns this on; any other value or a missing extra leaves it
        // off.
        forceOpenHouses = "yes".equals(intent.getStringExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH"));

        countView = (TextView) findViewById(R.id.search_count);
        findViewById(R.id.criteria_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The criteria overlay starts with the count text currently shown over the map.
                showOverlay(MapConfigFragment.newInstance(countView.getText().toString()));
            }
        });
        findViewById(R.id.map_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay(LocateMeOptionsFragment.newInstance(mapOptions.getMapType(), mapOptions.isContinuousLocating()));
            }
        });
        findViewById(R.id.save_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app's maximum result setting is read as a number and cast to int, dropping
                // any fraction.
                int maxResults = (int) StringHelper.doubleValue(AppDefaults.getInstance().getAppValue(AppDefaults._AD_MAX_RESULTS));
                // Until a search has returned a description, the form offers the default name.
                String name = StringHelper.isStringValid(searchDescription) ? searchDescription : getString(R.string.search_default_name);
                showOverlay(VPSavedSearchFragment.newInstance(name, maxResults, resultCount, existingSearch));
            }
        });

        // A fresh start acts on the intent's extras; a recreation restores the saved state
        // instead.
        if (savedInstanceState == null) {
            // After a recreation the fragment manager restores the pushed list itself.
            if (intent.getBooleanExtra("EXTRA_SHOULD_PUSH_PA_LISTINGS_FRAGMENT", false)) {
                // The collection argument is put into the bundle that newInstance set up, after
                // the fragment is built.
                PAListingsFragment fragment = PAListingsFragment.newInstance(intent.getIntExtra(PAListingsFragment.ARG_LISTING_VIEW_TYPE, 0));
                fragment.getArguments().putString(PAListingsFragment.ARG_CD_COLLECTION, intent.getStringExtra(PAListingsFragment.ARG_CD_COLLECTION));
                // PAListingsFragment.done pops the back stack by its class name.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment, PAListingsFragment.class.getName())
                        .addToBackStack(PAListingsFragment.class.getName()).commit();
            }
        } else {
            // The criteria come back from helper storage under the saved key, and that stored copy
            // is deleted right after reading.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                criteriaMenu.setParameters(InstanceStateHelper.restoreHashMap(this, instanceKey, "criteria"));
                InstanceStateHelper.deleteWithInstanceStateKey(this, instanceKey);
            }
            // A missing map type keeps the current one; a missing locating flag reads as false.
            mapOptions.setMapType(savedInstanceState.getInt("mapType", mapOptions.getMapType()));
            mapOptions.setContinuousLocating(savedInstanceState.getBoolean("continuousLocating"));
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each save writes the criteria under a new key, so the Bundle itself only carries the
        // key, the map type and the flag.
        String instanceKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceKey);
        InstanceStateHelper.saveHashMap(this, instanceKey, "criteria", criteriaMenu.getParameters());
        outState.putInt("mapType", mapOptions.getMapType());
        outState.putBoolean("continuousLocating", mapOptions.isContinuousLocating());
    }

    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");

        // At the root, Back sends the task to the background and keeps the search as it is.
        if (!allowBackPress && !hasOverlay()) {
            // moveTaskToBack(true) keeps this activity and its map as they are rather than
            // finishing it.
            moveTaskToBack(true);
            return;
        }
        // The default handling pops the top back stack entry or closes the activity when
        // allowBackPress is set.
        super.onBackPressed();

        // Afterwards each attached fragment that implements OnBackPressedListener is told; null
        // entries in the list fail instanceof and are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OnBackPressedListener) {
                ((OnBackPressedListener) fragment).onBackPressed();
            }
        }
    }

    /**
     * True while a back stack entry or a visible app fragment is over the map.
     */
    private boolean hasOverlay() {
        // Any back stack entry counts as an overlay, whatever it holds.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return true;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // With no back stack entry, a visible fragment counts only if its class name contains
            // "org.vp", so the Google map fragment never does.
            if (fragment != null && fragment.isVisible() && fragment.getClass().getName().contains("org.vp")) {
                return true;
            }
        }
        return false;
    }

    private void showOverlay(Fragment fragment) {
        // Overlays are added rather than replacing, so the map stays underneath; each is tagged by
        // its class name, which is how search later finds MapConfigFragment.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                .add(R.id.fragment_container, fragment, fragment.getClass().getName())
                .addToBackStack(null).commit();
    }

    /* Map */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        VPLog.d(_TAG, "--- Start onMapReady ---");
        map = googleMap;
        // The map type may come from the restored options; the camera starts on the default
        // bounds.
        map.setMapType(mapOptions.getMapType());
        map.moveCamera(MapHelper.buildLatLngBoundsForMap(this, VPUtil.getDefaultBounds()));
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tapped marker is matched by a linear scan of the pins placed by the last
                // addPinsToMap.
                for (MapPoint point : placedPoints) {
                    if (marker.equals(point.getMarker())) {
                        // A pile opens only its own listings; a single pin pages through them all.
                        ArrayList<HashMap<String, Object>> browse = point.getList().size() > 1 ? point.getList() : listings;
                        // The list travels through the data manager singleton; the intent carries
                        // only the start index.
                        ListingDetailActivityDataManager.getInstance().setListingsArray(browse);
                        Intent intent = new Intent(SearchActivity.this, ListingDetailActivity.class);
                        // indexOf compares maps by equals, so of two identical listings the first
                        // one's index is used.
                        intent.putExtra("ARG_LISTING_INDEX", browse.indexOf(point.getList().get(0)));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
                        break;
                    }
                }
                // Returning true consumes every marker click, even one no pin matched, so the
                // map's own marker handling does not run.
                return true;
            }
        });
        // The first search runs only now, because search() does nothing while map is null.
        search();
    }

    /**
     * Pins every listing with a coordinate; listings at the very same coordinate share one pin,
     * whose sign shows "+" and their number.
     */
    private void addPinsToMap() {
        VPLog.d(_TAG, "--- Start addPinsToMap ---");
        // Old pins and points are cleared first, so each search fully replaces what the map shows.
        map.clear();
        placedPoints.clear();
        // LatLng keys compare exactly, so only listings at identical coordinates share a pin;
        // nearby ones each get their own.
        HashMap<LatLng, MapPoint> pointsByCoordinate = new HashMap<LatLng, MapPoint>();
        for (HashMap<String, Object> listing : listings) {
            LatLng coordinate = new LatLng(HashMapHelper.getDouble(listing, "LL_RES_LAT"), HashMapHelper.getDouble(listing, "LL_RES_LONG"));
            // A latitude or longitude of exactly 0 drops the listing from the map, though it still
            // counts in resultCount.
            if (coordinate.latitude == 0 || coordinate.longitude == 0) {
                continue;
            }
            MapPoint point = pointsByCoordinate.get(coordinate);
            if (point == null) {
                point = new MapPoint(coordinate);
                // Only an exact "Sold" status marks the pin inactive and shows the sale price; any
                // other status shows the list price, both passed through SIFormat.
                boolean sold = HashMapHelper.getString(listing, "L_LISTINGSTATUS").equals("Sold");
                point.setCD_MLS(HashMapHelper.getString(listing, "L_CD_MLS"));
                point.setTitle(HashMapHelper.getString(listing, "MAP_TITLE"));
                point.setSubtitle(HashMapHelper.getString(listing, "MAP_SUBTITLE"));
                point.setSign(HashMapHelper.getString(listing, "sign"));
                point.setIsActive(!sold);
                point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, sold ? "LSALE_AMT_SALE_PRICE_UNFORMATTED" : "L_LISTING_PRICE_UNFORMATTED")));
                pointsByCoordinate.put(coordinate, point);
                placedPoints.add(point);
            } else {
                // A further listing at a coordinate turns its pin into a pile: the MLS id is
                // cleared and the count taken before the listing joins, so a pin already holding
                // two shows "+3"; the sign and active state keep the first listing's values.
                point.setCD_MLS("");
                point.setTitle(getString(R.string.search_pile_title));
                point.setDisplayPrice("+" + (point.getList().size() + 1));
            }
            point.setListObject(listing);
        }
        // Hands all placed points, together with the progress bar, to MapHelper to draw.
        MapHelper.showPoints(this, map, placedPoints, findViewById(R.id.fragment_progress_bar));
    }

    /* MapConfigFragment.OnFragmentInteractionListener */

    @Override
    public VPCriteriaMenu getVPCriteriaMenu() {
        // The single criteria menu that the criteria overlay reads and edits.
        return criteriaMenu;
    }

    @Override
    public MapOptions getMapOptions() {
        return mapOptions;
    }

    /**
     * Asks SEARCH_URL for the listings matching the criteria (and the saved search, and open
     * houses when forced), then shows their count and pins. Waits for the map: onMapReady
     * searches.
     */
    @Override
    public void search() {
        VPLog.d(_TAG, "--- Start search ---");
        // Without a map there is nothing to draw, so the call is dropped; onMapReady searches once
        // the map exists.
        if (map == null) {
            return;
        }
        HashMap<String, Object> parameters = criteriaMenu.getParameters();
        if (existingSearch != null) {
            // The saved search's id is sent under cd_SearchID along with the criteria.
            parameters.put("cd_SearchID", existingSearch.MS_CD_SEARCHID());
        }
        if (forceOpenHouses) {
            parameters.put("openHouses", "yes");
        }
        String searchUrl = AppDefaults.getInstance().getAppValueAsString(AppDefaults._AD_SEARCH_URL);
        // Each key and value is URL-encoded and followed by '&', so {beds=3} gives
        // "SEARCH_URL?beds=3&" with a trailing '&'; a null value is sent as the text "null".
        StringBuilder path = new StringBuilder(searchUrl).append('?');
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            path.append(URLHelper.encode(parameter.getKey())).append('=').append(URLHelper.encode(String.valueOf(parameter.getValue()))).append('&');
        }

        // Only the newest search may draw its results.
        VPPublicApiClient.getInstance().cancelAllHttpOperations("GET", searchUrl);
        // Runs after every pending GET to the search URL has been cancelled, so the only answer
        // drawn is the one for this call.
        VPPublicApiClient.getInstance().get(this, path.toString(), findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                // The answer is ignored if the activity is finishing; a failed request leaves the
                // earlier count and pins on screen.
                if (!isFinishing() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> json = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    // LISTINGS.CELLS are the listings, FOUNDPROPERTY the total found and
                    // "criteria" the text later offered as the saved search name.
                    listings = HashMapHelper.getArrayList(HashMapHelper.getHashMap(json, "LISTINGS"), "CELLS");
                    resultCount = HashMapHelper.getInt(json, "FOUNDPROPERTY");
                    searchDescription = HashMapHelper.getString(json, "criteria");

                    // resultCount picks the plural form and is also put into the text.
                    String count = getResources().getQuantityString(R.plurals.search_count, resultCount, resultCount);
                    countView.setText(count);
                    countView.setVisibility(View.VISIBLE);
                    // When the criteria overlay is open it is found by its class-name tag and
                    // flashes the same count.
                    MapConfigFragment mapConfigFragment = (MapConfigFragment) getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName());
                    if (mapConfigFragment != null) {
                        mapConfigFragment.flashCount(count);
                    }
                    addPinsToMap();
                }
            }
        });
    }

    @Override
    public void refreshStats() {
        // Only logs; it refreshes nothing.
        VPLog.d(_TAG, "--- Start refreshStats ---");
    }

    /* LocateMeOptionsFragment.OnFragmentInteractionListener */

    @Override
    public void setMapType(int mapType) {
        // Stored even before the map exists, so onMapReady can apply it later.
        mapOptions.setMapType(mapType);
        if (map != null) {
            map.setMapType(mapType);
        }
    }

    @Override
    public void startContinuousLocating() {
        // Sets the flag and locates once; this method schedules no repeat.
        mapOptions.setContinuousLocating(true);
        locateMe();
    }

    @Override
    public void stopContinuousLocating() {
        // Only the flag is cleared; nothing else is stopped here.
        mapOptions.setContinuousLocating(false);
    }

    /**
     * Centres the map on the device's last location fix, once the person has let the app use it.
     */
    @Override
    public void locateMe() {
        VPLog.d(_TAG, "--- Start locateMe ---");
        // Without permission it asks and returns; a grant brings onRequestPermissionsResult back
        // here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            return;
        }
        // Only the last GPS fix is read and no new fix is requested; a fix is stored in
        // DataManager when present.
        Location fix = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix != null) {
            DataManager.getInstance().setLastKnownLocation(fix);
        }
        // The map is centred from DataManager's stored coordinates, so an earlier stored fix is
        // still used when GPS has none now.
        Double lat = DataManager.getInstance().getLastKnownLatitude();
        Double lon = DataManager.getInstance().getLastKnownLongitude();
        if (map != null && lat != null && lon != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        } else {
            VPLog.w(_TAG, "No known location");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only one permission is requested.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locateMe();
        }
    }

    /* VPSavedSearchFragment.OnFragmentInteractionListener */

    /**
     * Posts the criteria with the form's values to savedSearch/saveSearch; a client who is not
     * logged in gets the login sheet first, and the save goes on after a login.
     */
    @Override
    public void saveSearchWithOptions(HashMap<String, Object> newOptions, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start saveSearchWithOptions ---");
        // Without a client id the save is parked and the login sheet shown; loginSuccess retries
        // it and loginCancel drops it.
        if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            pendingSaveOptions = newOptions;
            pendingSaveCallback = callback;
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                    .add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName())
                    .addToBackStack(null).commit();
            return;
        }

        HashMap<String, Object> parameters = criteriaMenu.getParameters();
        // As in search(), an empty criterion keeps that of the search being edited.
        parameters.values().removeAll(Collections.singleton(""));
        // The form's options are added last, so they overwrite any criterion with the same key.
        parameters.putAll(newOptions);
        VPPublicApiClient.getInstance().post(this, "savedSearch/saveSearch", parameters, findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                // The form's callback runs only on success; a failed save gets no call.
                if (HashMapHelper.getBoolean((HashMap<String, Object>) result, "IS_SUCCESSFUL")) {
                    callback.onPostExecute(result);
                }
            }
        });
    }

    /* PAAccountLoginFragment.OnFragmentInteractionListener */

    @Override
    public void loginSuccess() {
        VPLog.d(_TAG, "--- Start loginSuccess ---");
        // An open listing detail also learns of the login.
        ListingDetailFragment detail = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        if (detail != null) {
            detail.successfulLogin();
        }
        if (pendingSaveOptions != null) {
            // The login sheet has removed itself; drop its back stack entry too.
            getSupportFragmentManager().popBackStack();
            // Cleared before the retry, which, now finding a client id, posts at once; if the id
            // is still empty it parks the save and shows the login again.
            HashMap<String, Object> options = pendingSaveOptions;
            pendingSaveOptions = null;
            saveSearchWithOptions(options, pendingSaveCallback);
        }
    }

    @Override
    public void loginCancel() {
        // With no parked save, an open detail handles the cancel; otherwise, or with no detail at
        // all, the parked save is dropped and the top back stack entry is popped.
        VPLog.d(_TAG, "--- Start loginCancel ---");
        ListingDetailFragment detail = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        if (pendingSaveOptions == null && detail != null) {
            detail.loginCancel();
        } else {
            pendingSaveOptions = null;
            getSupportFragmentManager().popBackStack();
        }
    }

    /* VPTablePickerFragment.OnFragmentInteractionListener */

    @Override
    public void pickedValue(HashMap<String, Object> value) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        // The login sheet gets the picked value first; a detail gets it only when no login sheet
        // is present.
        PAAccountLoginFragment login = (PAAccountLoginFragment) getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        ListingDetailFragment detail = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        if (login != null) {
            login.pickedValue(value);
        } else if (detail != null) {
            detail.pickedValue(value);
        }
    }

    /* PAListingsFragment.OnFragmentInteractionListener: no fragment here listens for these. */

    @Override
    public void onFavoriteDeleted() {
        // Only logs.
        VPLog.d(_TAG, "--- Start onFavoriteDeleted ---");
    }

    @Override
    public void onPriceTrackerDeleted() {
        // Only logs.
        VPLog.d(_TAG, "--- Start onPriceTrackerDeleted ---");
    }

    /* ListingDetailFragment.OnFragmentInteractionListener: relayed to the fragments that listen. */

    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        // Every attached fragment that implements the listener interface is told in turn.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListingDetailFragment.OnFragmentInteractionListener) {
                ((ListingDetailFragment.OnFragmentInteractionListener) fragment).didCloseListingDetail();
            }
        }
    }

    @Override
    public void didToggleAFavorite() {
        VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
        // Relayed in the same way as didCloseListingDetail.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListingDetailFragment.OnFragmentInteractionListener) {
                ((ListingDetailFragment.OnFragmentInteractionListener) fragment).didToggleAFavorite();
            }
        }
    }
}

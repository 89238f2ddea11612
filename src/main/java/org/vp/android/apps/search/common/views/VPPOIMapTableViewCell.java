/*
 * Shows a static map around a row's coordinates above a swipeable strip of points of interest, and
 * fetches nearby places for a point when it is tapped. configureCellForValues binds the POIS list
 * to a POIAdapter that reports taps back through poiSelected, restores and records the page
 * position in the row's values, and loads the map once the image has its size. A tap goes to
 * checkPOIWithIndex, which either forwards straight to the delegate or runs a Google Places nearby
 * search followed by a POST of the found places to the search service, storing the returned cells
 * on the point before forwarding. The isSearching flag and the POI_SEARCHED keys in the row's
 * values decide between the two paths.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.listingsearch.adapters.POIAdapter;

public class VPPOIMapTableViewCell extends VPTableViewCell implements POIAdapter.POIInteractionListener{

    private static final String _TAG = VPPOIMapTableViewCell.class.getName();

    private ImageView mapImage;
    /**
     * Points of interest from the row's POIS key; positions reported by the adapter are used as
     * indexes into this list.
     */
    private ArrayList<HashMap<String, Object>> POIS;
    /**
     * The row map this cell last configured; page positions and POI_SEARCHED markers are written
     * into it rather than kept in the cell.
     */
    private HashMap<String, Object> values;
    /**
     * True while a search started by checkPOIWithIndex is running; it is cleared when the search
     * completes or fails, or when a tap arrives while it is set.
     */
    private boolean isSearching;
    private String LL_RES_LAT;
    private String LL_RES_LONG;

    public VPPOIMapTableViewCell(Object delegate, ViewGroup parentView) {
        super(delegate, parentView);
        mView = LayoutInflater.from(ctx)
                .inflate(R.layout.vp_poi_map_table_view_cell, parentView, false);
    }

    @Override
    public void configureCellForValues(final Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        this.values = values;
        POIS = HashMapHelper.getArrayList(values, "POIS");
        LL_RES_LAT = HashMapHelper.getString(values, "LL_RES_LAT");
        LL_RES_LONG = HashMapHelper.getString(values, "LL_RES_LONG");
        int POI_COLLECTION_VIEW_POSITION = HashMapHelper.getInt(values, "POI_COLLECTION_VIEW_POSITION");

        mapImage = (ImageView)mView.findViewById(R.id.mapImage);
        ViewPager poiCollectionView = (ViewPager)mView.findViewById(R.id.poiCollectionView);
        // A reused cell drops the listener of the row it showed before, which would write this
        // row's page into that row's values.
        poiCollectionView.clearOnPageChangeListeners();
        // The adapter gets this cell as its listener, so taps on a page call poiSelected.
        poiCollectionView.setAdapter(new POIAdapter(POIS, this));

        // The saved page is restored before the listener is added, so restoring it does not write
        // the position back.
        if(values.containsKey("POI_COLLECTION_VIEW_POSITION")) {
            poiCollectionView.setCurrentItem(POI_COLLECTION_VIEW_POSITION);
        }
        poiCollectionView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page in the row's values so a later configuration of this row opens
                // the same page.
                values.put("POI_COLLECTION_VIEW_POSITION", position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Same non-zero check on both coordinates as in the plain map cell; zero or missing
        // coordinates only colour the background.
        if(HashMapHelper.getDouble(values, "LL_RES_LAT") != 0  && HashMapHelper.getDouble(values, "LL_RES_LONG") != 0) {

            // Posted so the width and height are read after the image has been laid out. The size
            // is a quarter of the view's pixels because scale 4 multiplies it back; for example, a
            // 1080x600 view asks for 270x150.
            mapImage.post(new Runnable() {
                @Override
                public void run() {
                    String urlString = "https://maps.googleapis.com/maps/api/staticmap?center=" + LL_RES_LAT + ","
                            + LL_RES_LONG
                            + "&zoom=" + 16 + "&scale=4" + "&key=" + ctx.getString(R.string.google_maps_key) + "&size="
                            + (mapImage.getWidth() / 4) + "x" + (mapImage.getHeight() / 4);

                    Picasso.with(mView.getContext())
                            .load(urlString)
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.download_error)
                            .into(mapImage);
                }
            });
        }else{
            mapImage.setBackgroundColor(ctx.getResources().getColor(R.color.colorAccent));
        }
    }


    @Override
    public void poiSelected(int position) {
        VPLog.d(_TAG, "--- Start poiSelected "+position+" ---");
        checkPOIWithIndex(position);
    }
    
    private void checkPOIWithIndex(final int index) {
        VPLog.d(_TAG, "--- Start checkPOIWithIndex "+index+" ---");
        final HashMap<String, Object> poi = HashMapHelper.getHashMap(POIS, index);

        // A POI whose POI_SEARCHED key exists, such as POI_SEARCHED2 for index 2, already has its
        // EXPANDABLE_CELLS and is forwarded without a request. A tap while isSearching is true
        // also forwards at once and clears the flag instead of starting a second search.
        if(values.containsKey("POI_SEARCHED" + index) || HashMapHelper.getBoolean(values, "POI_SEARCHED" + index) || isSearching) {
            isSearching = false;
            didTapCollapsableSubSectionCell(poi);
            return;
        }
        // Set before the request so that a second tap during the request takes the branch above.
        isSearching = true;

        // Searches for places within a radius of 1610 meters around the row's coordinates,
        // filtered by the POI's TC value as the types parameter; the location and the type are
        // URL-encoded.
        String urlString = mView.getResources().getString(R.string.google_places_nearbysearch_url)
                + "?location=" + Uri.encode(LL_RES_LAT + "," + LL_RES_LONG)
                + "&radius=1610"
                + "&types=" + Uri.encode(HashMapHelper.getString(poi, "TC"))
                + "&key=";

        // The API key is appended after logging so it never reaches the log
        VPLog.d(_TAG, "googlePlacesApiRequest: " + urlString);
        urlString += mView.getResources().getString(R.string.google_unrestricted_api_key);

        VPPublicApiClient.getInstance().get(ctx, urlString, mView.findViewById(R.id.vp_poi_map_table_view_cell_progress_bar), null,
                new VPCallback(){
                    @Override
                    public void onPostExecute(Object result) {
                        HashMap<String, Object> hm = (HashMap<String, Object>) result;
                        if (HashMapHelper.getBoolean(hm, "IS_SUCCESSFUL")) {
                            JSONObject rjson = (JSONObject) hm.get("RESPONSE_JSON");
                            HashMap<String, Object> response = JsonHelper.jsonObjectToHashMap(rjson);
                            ArrayList<HashMap<String, Object>> results = HashMapHelper.getArrayList(response, "results");
                            // An empty results list builds a placeholder row locally and skips the
                            // call to the search service.
                            if (results.size() > 0) {

                                JSONObject params = generatePropertyJSONFromResults(results);

                                // The places are sent to search/getPOICellsFromMapItems as the
                                // form field jsonParms. Whatever the outcome, the POI gets a cell
                                // list, which is empty on failure, and is marked as searched, so
                                // the next tap does not repeat the requests.
                                VPPublicApiClient.getInstance().post(ctx, "search/getPOICellsFromMapItems", "jsonParms=" + params.toString(), mView.findViewById(R.id.vp_poi_map_table_view_cell_progress_bar), null,
                                        new VPCallback() {
                                            @Override
                                            public void onPostExecute(Object result) {
                                                HashMap<String, Object> hm = (HashMap<String, Object>) result;
                                                if (HashMapHelper.getBoolean(hm, "IS_SUCCESSFUL")) {
                                                    JSONObject rjson = (JSONObject) hm.get("RESPONSE_JSON");
                                                    HashMap<String, Object> response = JsonHelper.jsonObjectToHashMap(rjson);
                                                    ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(response, "CELLS");
                                                    poi.put("EXPANDABLE_CELLS", cells);
                                                } else {
                                                    poi.put("EXPANDABLE_CELLS", new ArrayList<HashMap<String, Object>>());
                                                }
                                                // Only the key's presence is needed, since
                                                // containsKey is checked first.
                                                values.put("POI_SEARCHED" + index, "YES");
                                                isSearching = false;
                                                didTapCollapsableSubSectionCell(poi);
                                            }
                                        });

                            } else {

                                // Builds one VPOneColumnTableViewCell row in the markup that cell
                                // parses, reading "No <T> found.", or "No results found." when the
                                // POI has no valid T, on a white background with action rowMenu.
                                ArrayList<HashMap<String, Object>> cells = new ArrayList<>();
                                HashMap<String, Object> cell = new HashMap<String, Object>();
                                cell.put("N", "VPOneColumnTableViewCell");
                                cell.put("BG", "#FFFFFF");
                                cell.put("V1",
                                        "{font:HelveticaNeue,12pt|No "
                                                + (StringHelper.isStringValid(HashMapHelper.getString(poi, "T")) ? HashMapHelper
                                                .getString(poi, "T") : "results") + " found.}");
                                cell.put("A1", "0");
                                cell.put("A", "rowMenu");
                                cells.add(cell);
                                poi.put("EXPANDABLE_CELLS", cells);
                                values.put("POI_SEARCHED" + index, "YES");
                                isSearching = false;
                                didTapCollapsableSubSectionCell(poi);
                            }
                        } else {
                            // A failed places request leaves the POI unsearched, so the next tap
                            // searches again.
                            isSearching = false;
                        }
                    }
                });
    }
    
    /**
     * Calls the delegate's public didTapCollapsableSubSectionCell(HashMap, HashMap) by reflection
     * with the row's values and the POI, so any delegate class that declares it works without a
     * shared interface. A missing method, an access or argument error, and an exception thrown
     * inside the delegate's method are each caught and only logged as warnings.
     */
    private void didTapCollapsableSubSectionCell(HashMap<String, Object> poi) {
        VPLog.d(_TAG, "--- Start didTapCollapsableSubSectionCell ---");
        try {
            Method method = delegate.getClass().getMethod("didTapCollapsableSubSectionCell", HashMap.class, HashMap.class);
            method.invoke(delegate, values, poi);
        } catch (NoSuchMethodException e) {
            VPLog.w(_TAG, "Method didTapCollapsableSubSectionCell not found in class " + delegate.getClass().getName()
                    + ": " + e.toString());
        } catch (IllegalAccessException e) {
            VPLog.w(_TAG, "Method didTapCollapsableSubSectionCell in class " + delegate.getClass().getName()
                    + ": " + e.toString());
        } catch (IllegalArgumentException e) {
            VPLog.w(_TAG, "Method didTapCollapsableSubSectionCell in class " + delegate.getClass().getName()
                    + ": " + e.toString());
        } catch (InvocationTargetException e) {
            VPLog.w(_TAG, "Method didTapCollapsableSubSectionCell in class " + delegate.getClass().getName()
                    + ": " + e.toString());
        }
    }

    /**
     * Turns Places results into {"mapItems":[...]}. Each item holds the URL-encoded name and
     * vicinity (as address), the place_id, lat and long as strings, and the distance from the
     * row's coordinates in miles.
     */
    private JSONObject generatePropertyJSONFromResults(ArrayList<HashMap<String, Object>> results) {
        VPLog.d(_TAG, "--- Start generatePropertyJSONFromResults ---");

        JSONObject params = new JSONObject();
        JSONArray properties = new JSONArray();
        for(HashMap<String, Object> result : results) {

            JSONObject property = new JSONObject();
            HashMap<String, Object> geometry = HashMapHelper.getHashMap(result, "geometry");
            HashMap<String, Object> location = HashMapHelper.getHashMap(geometry, "location");

            double lat = HashMapHelper.getDouble(location, "lat");
            double lng = HashMapHelper.getDouble(location, "lng");
            double distance;

            // A JSONException on one result skips only that result, since the property is added to
            // the array last.
            try {
                property.put("name", Uri.encode(HashMapHelper.getString(result, "name")));
                property.put("place_id", HashMapHelper.getString(result, "place_id"));
                property.put("address", Uri.encode(HashMapHelper.getString(result, "vicinity")));
                property.put("lat", "" + lat);
                property.put("long", "" + lng);

                float[] distanceResult = new float[1];
                Location.distanceBetween(
                        StringHelper.doubleValue(LL_RES_LAT), StringHelper.doubleValue(LL_RES_LONG),
                        lat, lng, distanceResult);
                // Location.distanceBetween writes meters into the first element; the division
                // below turns, for example, 3218.68 m into 2.0 miles.
                distance = distanceResult[0];

                // meters to miles
                distance = distance / 1609.34;
                property.put("distance", "" + distance);

                properties.put(property);
            } catch (JSONException e) {
                VPLog.w(_TAG, "Could not parse JSON: " + e.toString());
            }
        }
        try {
            // Runs even when every item failed, so an empty mapItems array is sent rather than no
            // field.
            params.put("mapItems", properties);
        } catch (JSONException e) {
            VPLog.w(_TAG, "Could not parse JSON: " + e.toString());
        }

        return params;
    }
}

/*
 * Shows the account home screen: a list of cells fetched for the current client by a POST to
 * contact/refreshContactSimpleRiver and drawn through a CellAdapter that is handed this fragment.
 * The public handlers ending in Clicked each log an analytics event through the host
 * UniversalActivity and replace fragment_container with the matching screen, sliding it in from
 * the right. Each callback of the four child listener interfaces refetches the cells. The server
 * map is carried across recreation by InstanceStateHelper under a key kept in the Bundle, and a
 * failed fetch with code 512 opens the login screen over the whole activity.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

public class PASimpleConnectionsFragment extends Fragment implements PAFavoriteNotificationsFragment.OnFragmentInteractionListener, PASearchNotificationsFragment.OnFragmentInteractionListener, PASavedSearchFragment.OnFragmentInteractionListener, PAListingsFragment.OnFragmentInteractionListener {

    private final static String _TAG = PASimpleConnectionsFragment.class.getName();

    /**
     * Map the server returns as CONNECTIONCELLS; reloadData reads its CELLS list, and the whole
     * map is what gets saved and restored.
     */
    private HashMap<String, Object> connectionCells;

    private View mView;
    /**
     * Cached in onCreateView; reloadData needs cellList already set, and pb is handed to the API
     * client on each fetch.
     */
    private RecyclerView cellList;
    private View pb;

    public PASimpleConnectionsFragment() {}

    public static PASimpleConnectionsFragment newInstance() {
        VPLog.d(_TAG, "--- Start newInstance ---");
        return new PASimpleConnectionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cellList and pb are cached before state is restored, so reloadData can already run from
        // this method.
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // inflate layout
        mView = inflater.inflate(R.layout.fragment_pasimple_connections, container, false);

        // header stuff
        View header_container = mView.findViewById(R.id.header_container);
        TextView header = (TextView)mView.findViewById(R.id.header);
        cellList = (RecyclerView)mView.findViewById(R.id.cell_list);
        pb = mView.findViewById(R.id.fragment_progress_bar);

        // set header color
        header_container.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));
        header.setText("My Account");

        // restore saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceState = savedInstanceState.getString("INSTANCE_STATE_KEY");
            connectionCells = InstanceStateHelper.restoreHashMap(getContext(), instanceState, "connectionCells");
            // Deleted as soon as it is read, so a saved key is restored only once.
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceState);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // reload data or get data
        if (savedInstanceState != null && connectionCells != null && connectionCells.size() > 0) {
            // size counts keys of the server map, not rows, so a restored map whose CELLS list is
            // empty still skips the fetch; a null or empty map goes to the server.
            reloadData();
        } else {
            fetchConnectionCells();
        }

        // return view
        return mView;
    }

    @Override
    public void onPause() {
        VPLog.d(_TAG, "--- Start onPause ---");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(outState);
        // A fresh key is made on every save and always put in the Bundle; with a null
        // connectionCells nothing is stored under it.
        String instanceState = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceState);
        // save hashmap
        if (connectionCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceState, "connectionCells", connectionCells);
        }
    }

    // handle when a favorite notification is removed in the PAFavoriteNotificationsFragment
    @Override
    public void onFavoriteNotificationRemoved() {
        // Like the four callbacks below, this ignores what changed and refetches every cell from
        // the server.
        VPLog.d(_TAG, "--- Start onFavoriteNotificationRemoved ---");
        fetchConnectionCells();
    }

    // handle when a search notification is removed in the PASearchNotificationsFragment
    @Override
    public void onSearchNotificationRemoved() {
        VPLog.d(_TAG, "--- Start onSearchNotificationRemoved ---");
        fetchConnectionCells();
    }

    // handle when a search is removed in the PASavedSearchFragment
    @Override
    public void onSearchDeleted() {
        VPLog.d(_TAG, "--- Start onSearchDeleted ---");
        fetchConnectionCells();
    }

    // handle when a favorite is removed in PAListingsFragment
    @Override
    public void onFavoriteDeleted() {
        VPLog.d(_TAG, "--- Start onFavoriteDeleted ---");
        fetchConnectionCells();
    }

    // handle when a price tracker is removed in PAListingsFragment
    @Override
    public void onPriceTrackerDeleted() {
        VPLog.d(_TAG, "--- Start onPriceTrackerDeleted ---");
        fetchConnectionCells();
    }

    // handle when someone taps the saved searches cell
    public void searchesClicked(HashMap<String, Object> data)
    {
        // Each handler here casts the host to UniversalActivity for analytics, so any other host
        // activity throws ClassCastException.
        VPLog.d(_TAG, "--- Start searchesClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Saved Searches Cell Tap", "Saved Searches Cell");

        // Pushed with an unnamed back stack entry, so it can be popped by position but not by
        // name; settings and both notification screens do the same.
        PASavedSearchFragment fragment = PASavedSearchFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PASavedSearchFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }

    // handle when someone taps the favorites cell
    public void favoritesClicked(HashMap<String, Object> data)
    {
        VPLog.d(_TAG, "--- Start favoritesClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Favorites Cell Tap", "Favorites Cell");

        // The argument is 1 here and 2 in priceTrackersClicked; both screens share the
        // PAListingsFragment tag and back stack name.
        PAListingsFragment fragment = PAListingsFragment.newInstance(1);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName())
                .commit();
    }

    // handle when someone taps the collections cell
    public void collectionsClicked(HashMap<String, Object> data)
    {
        VPLog.d(_TAG, "--- Start collectionsClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Collections Tap", "Collections Cell");

        // Uses its class name as the back stack name, as the two listings screens do.
        PACollectionsFragment fragment = PACollectionsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PACollectionsFragment.class.getName())
                .addToBackStack(PACollectionsFragment.class.getName())
                .commit();
    }

    /**
     * Same flow as favoritesClicked but opens PAListingsFragment with argument 2.
     */
    public void priceTrackersClicked(HashMap<String, Object> data)
    {
        VPLog.d(_TAG, "--- Start priceTrackersClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Price Trackers Cell Tap", "Price Trackers Cell");

        PAListingsFragment fragment = PAListingsFragment.newInstance(2);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName())
                .commit();
    }

    // handle when someone taps the notifications cell
    public void notificationsClicked(HashMap<String, Object> data) {
        VPLog.d(_TAG, "--- Start notificationsClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Search Notifications Cell Tap", "Search Notifications Cell");

        // The opened screen reports removals to the activity it attaches to, through the cast in
        // its onAttach, not to this fragment.
        PASearchNotificationsFragment fragment = PASearchNotificationsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PASearchNotificationsFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }

    // handle when someone taps the favorite notifications cell
    public void favoriteNotificationsClicked(HashMap<String, Object> data) {
        VPLog.d(_TAG, "--- Start favoriteNotificationsClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Favorite Notifications Cell Tap", "Favorite Notifications Cell");

        PAFavoriteNotificationsFragment fragment = PAFavoriteNotificationsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PAFavoriteNotificationsFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }

    // handle when someone taps the settings cell
    public void settingsClicked(HashMap<String, Object> data) {
        VPLog.d(_TAG, "--- Start settingsClicked ---");

        // Google Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Settings Cell Tap", "Settings Cell");

        PAMyAccountFragment fragment = PAMyAccountFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, fragment, PAMyAccountFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }

    // fetch the connection cells from server
    public void fetchConnectionCells()
    {
        // The reply is dropped once the fragment has left its activity. A success replaces
        // connectionCells and redraws the list, a failure with code 512 opens the login screen,
        // and any other failure changes nothing.
        VPLog.d(_TAG, "--- Start fetchConnectionCells ---");

        // post request
        VPPublicApiClient.getInstance().post(getActivity(), "contact/refreshContactSimpleRiver",
                "cd_Contact=" + DataManager.getInstance().getClientId(),
                pb, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object result) {
                        // A reply that comes after the fragment has left its activity is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        HashMap<String, Object> response = (HashMap<String, Object>)result;
                        // IS_SUCCESSFUL is read from the client's wrapper map, and the server
                        // payload sits under RESPONSE_JSON as a JSONObject that is converted to a
                        // map.
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            // parse json
                            JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                            HashMap<String, Object> data = JsonHelper.jsonObjectToHashMap(json);

                            // get connection cells
                            connectionCells = (HashMap<String, Object>)data.get("CONNECTIONCELLS");

                            // reload data
                            reloadData();
                        } else {
                            // Only code 512 in C opens the login screen. It is added, not
                            // replaced, into activity_main_container with its own back stack
                            // entry, so this screen stays underneath and shows again when the
                            // login is popped.
                            if (HashMapHelper.getInt(response, "C") == 512) {
                                // show login screen
                                PAAccountLoginFragment fragment = PAAccountLoginFragment.newInstance(true);
                                getFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_up_from_bottom,0,0,R.anim.slide_down_to_bottom)
                                        .add(R.id.activity_main_container, fragment, PAAccountLoginFragment.class.getName())
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }
                    }
                });
    }


    /**
     * Relies on cellList being set in onCreateView. An adapter is created only when the list has
     * none, from the CELLS list, and later calls give the existing adapter the current CELLS list.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // set layout manager and adapter
        cellList.setHasFixedSize(true);
        // A new layout manager on every call drops the current scroll position.
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The count check stops each reload from adding another divider.
        if (cellList.getItemDecorationCount() == 0) {
            cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
        CellAdapter cellAdapter = (CellAdapter)cellList.getAdapter();
        if (cellAdapter == null) {
            cellAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(connectionCells, "CELLS"));
            cellList.setAdapter(cellAdapter);
        } else {
            cellAdapter.setObjects(HashMapHelper.getArrayList(connectionCells, "CELLS"));
        }
        // Needed in both branches, so every row rebinds to the current CELLS list.
        cellAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows the current client's active search notifications as a list under a count header, fetched
 * by a POST to contact/fetchActiveNotifications and drawn through a CellAdapter built from the
 * list of row maps. reloadData stamps each row map with a cell type and with the names of this
 * fragment's two public handlers, showSearchNotification and removeNotification, and hands the
 * adapter this fragment. A removal posts to the server, tells the host's listener, shows any
 * server message and refetches the whole list. The list is carried across recreation by
 * InstanceStateHelper under a key kept in the Bundle, and a restored non-empty list is shown
 * without going to the server.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

/**
 * Implements the listing detail listener so the single listing opened from a notification can
 * report back when it closes.
 */
public class PASearchNotificationsFragment extends Fragment implements ListingDetailFragment.OnFragmentInteractionListener {

    private final static String _TAG = PASearchNotificationsFragment.class.getName();

    /**
     * First fully visible row, recorded in showSearchNotification before navigating away and used
     * by reloadData to scroll back. The field outlives the view while this fragment sits on the
     * back stack, but it is not written to the Bundle, so a recreated fragment starts at 0.
     */
    private int lastScrolledPosition;
    // data
    private ArrayList<HashMap<String, Object>> searchNotifications;
    // key of the last save, whose stored list the next save deletes
    private String lastInstanceState;
    // views
    private View mView;
    private TextView header;     // header text view
    // listener for events
    private OnFragmentInteractionListener mListener;

    public PASearchNotificationsFragment() {
    }

    public static PASearchNotificationsFragment newInstance() {
        return new PASearchNotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // restore saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceState = savedInstanceState.getString("INSTANCE_STATE_KEY");
            searchNotifications = InstanceStateHelper.restoreArrayList(getContext(), instanceState, "searchNotifications");
            // The stored copy is deleted right after it is read, so a saved key is restored only
            // once.
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceState);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // inflate layout
        mView = inflater.inflate(R.layout.fragment_pa_search_notifications, container, false);

        // header stuff
        View headerContainer = mView.findViewById(R.id.header_container);
        header = (TextView)mView.findViewById(R.id.header);
        ImageButton closeButton = (ImageButton)mView.findViewById(R.id.close_button);

        // set header color
        headerContainer.setBackgroundColor(Color.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                done();
            }
        });

        // reload data or get data
        if (savedInstanceState != null && searchNotifications != null && searchNotifications.size() > 0) {
            // Only a restored list with at least one entry skips the network; a missing or empty
            // one, and every creation without saved state, goes to fetchActiveNotifications.
            reloadData();
        } else {
            fetchActiveNotifications();
        }

        // return view
        return mView;
    }

    /**
     * A new key is generated on every save and always put in the Bundle, even when there is no
     * list to store. The list stored under the previous save's key is deleted first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lastInstanceState = InstanceStateHelper.renewInstanceKey(getContext(), lastInstanceState);
        outState.putString("INSTANCE_STATE_KEY", lastInstanceState);
        // save arraylist
        if (searchNotifications != null) {
            // With a null list, such as when the first fetch has not returned yet, only the key
            // goes in the Bundle and nothing is stored under it.
            InstanceStateHelper.saveArrayList(getContext(), lastInstanceState, "searchNotifications", searchNotifications);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VPLog.d(_TAG, "--- Start onResume ---");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is expected to implement the listener; if it does not, only a
            // warning is logged and mListener stays null, so removals still refresh this list but
            // notify no one.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a removal reply that lands later does not reach the old activity; the removal
        // callback checks it for null.
        mListener = null;
    }

    // handle when done button is tapped
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        // Goes through the activity's back handling, which pops this fragment when it sits on the
        // back stack.
        getActivity().onBackPressed();
    }

    // handle when someone taps the search notification cell
    public void showSearchNotification(HashMap<String, Object> data)
    {
        // Chooses by MSSN_TOTALCOUNT: exactly 1 marks the notification viewed and opens that one
        // listing in detail, while any other count, 0 or 5 alike, stores the notification ID in
        // DataManager and opens PASearchNotificationFragment, which is created without arguments
        // of its own.
        VPLog.d(_TAG, "--- Start showSearchNotification ---");

        RecyclerView cellList = (RecyclerView)mView.findViewById(R.id.cell_list);
        CellAdapter cellAdapter = (CellAdapter)cellList.getAdapter();

        // remember scroll position
        if (cellList.getLayoutManager() != null) {
            // The cast holds because reloadData always installs a LinearLayoutManager; the guard
            // covers a list that reloadData never set up.
            lastScrolledPosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // get total count
        int totalCount = HashMapHelper.getInt(data, "MSSN_TOTALCOUNT");

        // depending on amount of listings in notification, do something different
        if (totalCount == 1) {
            // set to viewed
            VPNotificationHelper.setSearchNotificationViewed(getActivity(), HashMapHelper.getString(data, "MSSN_CD_SEARCHNOTIFICATIONID"));

            // get the cd_mls
            String cd_mls = HashMapHelper.getString(data, "MSSN_SINGLE_CD_MLS");

            // package the data into an a hash map
            HashMap<String, Object> listing = new HashMap<>();
            // The listing map holds only L_CD_MLS; the detail fragment receives a one-element list
            // and index 0.
            listing.put("L_CD_MLS", cd_mls);

            // create an arraylist to hold the single listing
            ArrayList<HashMap<String, Object>> listings = new ArrayList<>();
            listings.add(listing);

            // The inclusive named pop below removes an earlier ListingDetailFragment entry and
            // everything above it, so repeated taps do not stack detail screens.
            ListingDetailFragment fragment = ListingDetailFragment.newInstance(listings, 0);

            // pop to listing detail...simply
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom,0,0,R.anim.slide_down_to_bottom)
                    .replace(R.id.fragment_container, fragment, ListingDetailFragment.class.getName())
                    .addToBackStack(ListingDetailFragment.class.getName())
                    .commit();
            // Runs the commit at once so the new fragment is attached before doPreGetListing is
            // called on it.
            getFragmentManager().executePendingTransactions();
            fragment.doPreGetListing();

        } else {
            // remember the search notification ID
            DataManager.getInstance().setSearchNotificationID(HashMapHelper.getString(data, "MSSN_CD_SEARCHNOTIFICATIONID"));

            PASearchNotificationFragment fragment = PASearchNotificationFragment.newInstance();

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, fragment,  PASearchNotificationFragment.class.getName())
                    .addToBackStack(PASearchNotificationFragment.class.getName())
                    .commit();
        }
    }

    // handle removal of notification
    public void removeNotification(HashMap<String, Object> data) {
        // Sends the notification ID as an integer together with the client id, and hands the
        // client the progress bar view. A failed reply, or one arriving after the fragment has
        // left, does nothing, so the row stays until a later successful refetch.
        VPLog.d(_TAG, "--- Start removeNotification ---");

        // get search notification id
        int searchNotificationID = HashMapHelper.getInt(data, "MSSN_CD_SEARCHNOTIFICATIONID");

        // post request
        VPPublicApiClient.getInstance().post(getActivity(), "contact/removeActiveNotification",
                "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) +
                "&cd_SearchNotificationID=" + searchNotificationID,
                mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        HashMap<String, Object> responseMap = (HashMap<String, Object>)response;
                        // A reply that arrives after the fragment has left its activity is dropped.
                        if (isAdded() && HashMapHelper.getBoolean(responseMap, "IS_SUCCESSFUL")) {
                            // parse json
                            JSONObject json = (JSONObject)responseMap.get("RESPONSE_JSON");
                            HashMap<String, Object> data = JsonHelper.jsonObjectToHashMap(json);

                            // event listener
                            if (mListener != null) { mListener.onSearchNotificationRemoved(); }

                            // The server may include a msg; it is shown in an alert only when
                            // isStringValid accepts it, and the refetch runs either way.
                            String msg = HashMapHelper.getString(data, "msg");

                            // display alert
                            if (StringHelper.isStringValid(msg)) {
                                DialogHelper.showAlert(getActivity(), msg, null);
                            }

                            // refresh the list
                            fetchActiveNotifications();
                        }
                    }
                });

    }

    // fetch notifications from server
    private void fetchActiveNotifications()
    {
        // A failed reply leaves the current list and view as they were. Success is checked first,
        // and the toolbar and list are touched only while the fragment is still added, since both
        // need getActivity.
        VPLog.d(_TAG, "--- Start fetchActiveNotifications ---");

        VPPublicApiClient.getInstance().post(getActivity(), "contact/fetchActiveNotifications",
                "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()),
                mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object object) {
                        HashMap<String, Object> response = (HashMap<String, Object>) object;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            // parse json
                            JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                            HashMap<String, Object> data = JsonHelper.jsonObjectToHashMap(json);

                            // put the search notifications
                            if (isAdded()) {  //makes sure we're in the hierarchy
                                ((UniversalActivity) getActivity()).setToolBarItems(((UniversalActivity) getActivity()).getToolbarItems());
                                // The whole list is replaced, not merged, so rows gone on the
                                // server disappear here too.
                                searchNotifications = HashMapHelper.getArrayList(data, "searchNotifications");
                                reloadData();
                            }
                        }
                    }
                });
    }

    // notify the adapter that the data has changed
    private void reloadData() {
        // Rebuilds the screen from searchNotifications, which must be non-null. The header reads 1
        // Search Notification for one row and adds an s otherwise, so 0 rows give 0 Search
        // Notifications. Defaults are filled only for missing keys, so values sent by the server
        // win.
        VPLog.d(_TAG, "--- Start reloadData ---");
        // get current count of notifications
        int notificationCount = searchNotifications.size();

        // update count of notifications
        header.setText(notificationCount + " Search Notification" + ((notificationCount != 1) ? "s" : ""));

        // loop through search notifications and plug in default values
        for (HashMap<String, Object> map : searchNotifications) {
            // cell type
            if (!map.containsKey("C")) { map.put("C", "PASearchNotificationCell"); }
            // delete action
            if (!map.containsKey("DA")) { map.put("DA", "removeNotification"); }
            // view action
            if (!map.containsKey("VA")) { map.put("VA", "showSearchNotification"); }
        }

        // A new layout manager and adapter are installed on every call, which resets the list to
        // the top before the scroll below.
        RecyclerView cellRecyclerView = (RecyclerView)mView.findViewById(R.id.cell_list);
        cellRecyclerView.setHasFixedSize(true);
        cellRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The count check keeps repeated reloads from stacking another divider each time.
        if (cellRecyclerView.getItemDecorationCount() == 0)
            cellRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        // The adapter is given this fragment along with the row maps, whose VA and DA entries name
        // its handlers.
        cellRecyclerView.setAdapter(new CellAdapter(getActivity(), this, searchNotifications));

        // scroll to the last scrolled position
        VPLog.d(_TAG, "lastScrolledPosition: " + lastScrolledPosition);
        // Returns to the row recorded in showSearchNotification; it stays 0 until a row has been
        // tapped.
        cellRecyclerView.scrollToPosition(lastScrolledPosition);
    }

    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        // Pops the most recent back stack entry, which is the detail screen pushed by a
        // single-listing tap.
        getFragmentManager().popBackStack();
    }

    @Override
    public void didToggleAFavorite() {
        // Only logs; the notification list is not refetched when a favorite changes.
        VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
    }

    /**
     * Implemented by the activity this fragment attaches to, since onAttach casts the context;
     * called after a successful removal, before the list is refetched.
     */
    public interface OnFragmentInteractionListener {
        void onSearchNotificationRemoved();
    }
}

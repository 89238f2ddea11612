/*
 * Lists the signed-in contact's favorite notifications, loads them from the server, and lets the
 * user remove one or open its listing. fetchFavoriteNotifications fills the list. reloadData then
 * fills in default cell-type and action entries ("C", "DA", "VA") on each entry and binds the list
 * to a CellAdapter; the action values are the names of removeNotification and showListingDetail. A
 * removal posts to the server, notifies the host through OnFragmentInteractionListener, then
 * fetches again. Opening a listing marks its notification viewed and shows the detail in an
 * embedded fragment on tablets or in a separate activity otherwise.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.Intent;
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
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class PAFavoriteNotificationsFragment extends Fragment implements ListingDetailFragment.OnFragmentInteractionListener {

    private static final String _TAG = PAFavoriteNotificationsFragment.class.getName();

    private View mView;
    private TextView header;
    /**
     * The same list object is handed to the adapter and to the listing detail screens. It stays
     * null until a fetch or a restore fills it.
     */
    private ArrayList<HashMap<String, Object>> favoriteNotfications;

    /**
     * Optional host callback; it is null when the activity does not implement the interface, and
     * again after detach.
     */
    private OnFragmentInteractionListener mListener;

    public PAFavoriteNotificationsFragment() {
        // Required empty public constructor
    }


    public static PAFavoriteNotificationsFragment newInstance() {
        PAFavoriteNotificationsFragment fragment = new PAFavoriteNotificationsFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restore happens before inflation and follows the key-only bundle pattern: the stored
        // list is deleted once it has been read, and the key is removed so it is not reused.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String saveKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            favoriteNotfications = InstanceStateHelper.restoreArrayList(getContext(), saveKey, "favoriteNotfications");

            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), saveKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        mView = inflater.inflate(R.layout.fragment_pa_favorite_notifications, container, false);

        View headerContainerView = mView.findViewById(R.id.header_container);

        header = (TextView) mView.findViewById(R.id.header);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);

        // Set the color for the header
        headerContainerView.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // An empty restored list is treated like a missing one, so a contact with no notifications
        // is fetched again on every recreation.
        if (favoriteNotfications == null || favoriteNotfications.size() == 0) {
            fetchFavoriteNotifications();
        } else {
            reloadData();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each save gets a fresh key; when the list is null the key is still written, but nothing
        // is stored under it.
        String saveKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", saveKey);

        if (favoriteNotfications != null) {
            InstanceStateHelper.saveArrayList(getContext(), saveKey, "favoriteNotfications", favoriteNotfications);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is only logged, not rejected. mListener then stays null and
        // the removal callback is skipped.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString()
                    + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFavoriteNotificationRemoved();
    }

    /**
     * Part of ListingDetailFragment's listener: closing an embedded detail is routed to the
     * activity's back handling.
     */
    @Override
    public void didCloseListingDetail() {
        getActivity().onBackPressed();
    }

    @Override
    public void didToggleAFavorite() {

    }

    /**
     * The id is read as an int from the cell's tag map and sent form-encoded with the client id;
     * an id of 42 adds "&cd_FavoriteNotificationID=42". On success the host is notified, any
     * server msg is shown, and the whole list is fetched again rather than edited locally. A reply
     * that arrives after detach is ignored.
     */
    public void removeNotification(VPTableViewCell cell, HashMap<String,Object> tag) {
        VPLog.d(_TAG, "--- Start removeNotification ---");

        int cdFavoriteNotificationID = HashMapHelper.getInt(tag, "MSFN_CD_FAVORITENOTIFICATIONID");

        String params = "cd_Contact="+StringHelper.strSafe(DataManager.getInstance().getClientId());
        params += "&cd_FavoriteNotificationID=" + cdFavoriteNotificationID;

        VPPublicApiClient.getInstance().post(getActivity(), "contact/removeFavoriteNotification", params, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {

                HashMap<String, Object> returnObj = (HashMap<String, Object>)obj;
                // As in the fetch, a reply that arrives after the fragment is detached is dropped.
                if (isAdded() && HashMapHelper.getBoolean(returnObj, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> hashMap = JsonHelper.jsonObjectToHashMap((JSONObject) returnObj.get("RESPONSE_JSON"));

                    if (mListener != null)
                        mListener.onFavoriteNotificationRemoved();

                    String msg = HashMapHelper.getString(hashMap, "msg");
                    if (StringHelper.isStringValid(msg))
                      DialogHelper.showAlert(getActivity(), msg, null);

                    fetchFavoriteNotifications();
                }
            };
        });

    }

    public void showListingDetail(HashMap<String, Object> tag) {
        VPLog.d(_TAG, "--- Start showListingDetail ---");

        // The tapped entry is located by its L_CD_MLS value.
        String L_CD_MLS = HashMapHelper.getString(tag, "L_CD_MLS");

        // Find the L_CD_MLS in favoriteNotifications, falling back to the first one
        int favoriteNotfircationsIndex = 0;
        boolean found = false;

        for (HashMap<String,Object> favoriteNotfication : favoriteNotfications) {

            String currentL_CD_MLS = HashMapHelper.getString(favoriteNotfication, "L_CD_MLS");
            if (currentL_CD_MLS.equals(L_CD_MLS)) {
                found = true;
                break;
            }
            favoriteNotfircationsIndex++;
        }

        if (!found) {
            favoriteNotfircationsIndex = 0;
        }

        final HashMap<String,Object> fn = favoriteNotfications.get(favoriteNotfircationsIndex);

        // Set the favoriteNotfications viewed status to true
        final String MSFN_CD_FAVORITENOTIFICATIONID = HashMapHelper.getString(fn, "MSFN_CD_FAVORITENOTIFICATIONID");
        // Marks as viewed the chosen entry, which is the first entry when nothing matched.
        VPNotificationHelper.setFavoriteNotificationViewed(getActivity(), MSFN_CD_FAVORITENOTIFICATIONID);

        // The is_tablet resource decides between an embedded fragment and a separate activity.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            ListingDetailFragment listingDetailFragment = ListingDetailFragment.newInstance(favoriteNotfications, favoriteNotfircationsIndex);

            // Any earlier detail fragment is popped along with its own back-stack entry, and the
            // new one is added under the same name, so at most one detail entry is on the stack.
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                    .replace(R.id.pa_favorit_notifications_fragment_main_container, listingDetailFragment, ListingDetailFragment.class.getName())
                    .addToBackStack(ListingDetailFragment.class.getName())
                    .commit();
            // Runs the transaction immediately, so the detail fragment is already in place when
            // doPreGetListing is called.
            getFragmentManager().executePendingTransactions();

            listingDetailFragment.doPreGetListing();
        } else {
            Intent intent = new Intent(getContext(), ListingDetailActivity.class);

            // The full list is passed through the data-manager singleton rather than the intent;
            // only the index travels as an extra.
            ListingDetailActivityDataManager.getInstance().setListingsArray(favoriteNotfications);
            intent.putExtra("ARG_LISTING_INDEX", favoriteNotfircationsIndex);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
        }

    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");

        getActivity().onBackPressed();
    }

    /**
     * Loads the contact's favorite notifications from the server.
     */
    private void fetchFavoriteNotifications() {
        VPLog.d(_TAG, "--- Start fetchFavoriteNotification ---");

        String params = "cd_Contact="+StringHelper.strSafe(DataManager.getInstance().getClientId());
        VPPublicApiClient.getInstance().post(getActivity(), "contact/fetchFavoriteNotifications", params, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {

                HashMap<String, Object> returnObj = (HashMap<String, Object>)obj;
                // Unlike the removal callback, this one checks attachment only after parsing. The
                // toolbar refresh casts the host to UniversalActivity.
                if (HashMapHelper.getBoolean(returnObj, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> hashMap = JsonHelper.jsonObjectToHashMap((JSONObject) returnObj.get("RESPONSE_JSON"));

                    if ( isAdded() ) {

                        ((UniversalActivity) getActivity()).setToolBarItems(((UniversalActivity) getActivity()).getToolbarItems());

                        // Assigns a new list object; reloadData then passes it to an existing
                        // adapter through setObjects.
                        favoriteNotfications = HashMapHelper.getArrayList(hashMap, "favoriteNotifications");

                        reloadData();
                    }
                }
            };
        });

    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        // Set the header text
        int numberOfFavoritNotifications = favoriteNotfications.size();
        // One entry gives "1 Favorite Notification"; 0 or 3 entries give "0 Favorite
        // Notifications" and "3 Favorite Notifications".
        String headerText =  numberOfFavoritNotifications + " Favorite Notification" + (numberOfFavoritNotifications != 1 ? "s" : "");
        header.setText(headerText);

        // Defaults fill only missing keys, so any value already present is kept. The maps are
        // changed in place, so these entries are also written into saved state.
        for (HashMap<String,Object> hm : favoriteNotfications) {
            if (!hm.containsKey("C")) {
                hm.put("C", "FavoriteNotificationTableViewCell");
            }

            if (!hm.containsKey("DA")) {
                hm.put("DA", "removeNotification");
            }

            if (!hm.containsKey("VA")) {
                hm.put("VA", "showListingDetail");
            }

        }

		/*
		 *	TableView
		 */
        RecyclerView tableView = (RecyclerView) mView.findViewById(R.id.cell_list);

        // performance tweak
        tableView.setHasFixedSize(true);
        tableView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is created once. Later reloads swap in the current list through setObjects,
        // because a fetch replaces the field with a new list object.
        CellAdapter cellAdapter = (CellAdapter) tableView.getAdapter();

        // trying to save on heap allocations
        if (cellAdapter == null) {
            cellAdapter = new CellAdapter(getActivity(), this, favoriteNotfications);
            tableView.setAdapter(cellAdapter);
        } else {
            cellAdapter.setObjects(favoriteNotfications);
        }

        cellAdapter.notifyDataSetChanged();

    }
}

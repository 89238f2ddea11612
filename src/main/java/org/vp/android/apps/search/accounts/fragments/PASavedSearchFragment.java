/*
 * Shows the signed-in contact's saved searches as a list and offers per-search actions: run, edit,
 * open-house run, share, recent changes and delete. The list data is one map held in
 * savedSearchCells. It comes either from the "contact/savedSearchCells" endpoint or, after
 * recreation, from InstanceStateHelper. Both paths set the header count first and then, 400 ms
 * later, reloadData binds the map's "CELLS" list to a CellAdapter that is given this fragment.
 * Per-search counts are fetched lazily and cached in each row map under "counts". A successful
 * delete notifies the listener and fetches the whole list again.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.VPSavedSearchesCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.VPUpdatesFragment;

/**
 * The host activity must be a UniversalActivity, because the analytics calls and done() cast
 * getActivity() to it. Implementing OnFragmentInteractionListener is optional for the host.
 */
public class PASavedSearchFragment extends Fragment {

    // region Fields

    private static final String _TAG = PASavedSearchFragment.class.getName();

    /**
     * Kept so that network callbacks and delayed runnables can reach the header, the progress bar
     * and the list after onCreateView returns.
     */
    private View mView;
    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach, so it
     * can be null at any time and callers check it first.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The "SAVEDSEARCHES" response map, holding the "CELLS" row list and the "FOUNDSEARCH" flag.
     * It is null until it is fetched or restored, and it is written out in onSaveInstanceState.
     */
    private HashMap<String, Object> savedSearchCells;

    // endregion Fields

    // region Constructors

    public PASavedSearchFragment() {
    }

    /**
     * Takes no arguments and sets no arguments bundle; all data is loaded after the view is
     * created.
     */
    public static PASavedSearchFragment newInstance() {
        PASavedSearchFragment fragment = new PASavedSearchFragment();
        return fragment;
    }

    // endregion Constructors

    // region LifeCycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves the inflated view unattached; the fragment manager adds it to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_pasaved_search, container, false);

        View headerContainer = mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);

        // Set theme colors.
        headerContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        // Set button listeners.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // The bundle carries only a key, and the map is stored by InstanceStateHelper under that
        // key and "savedSearchCells". The stored copy is deleted right after reading, and the key
        // is removed from the bundle, so each saved copy is restored once.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            savedSearchCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "savedSearchCells");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // A restored, non-empty map skips the network. A null or empty map, as on first creation,
        // falls through to fetchSavedSearches.
        if (savedSearchCells != null && savedSearchCells.size() > 0) {
            // The header count is the size of the CELLS list; for example, 1 row gives "1 Search"
            // and 3 rows give "3 Searches".
            int searchCount = HashMapHelper.getArrayList(savedSearchCells, "CELLS").size();
            TextView headerView = (TextView) mView.findViewById(R.id.header);

            boolean foundSearch = HashMapHelper.getBoolean(savedSearchCells, "FOUNDSEARCH");

            // When FOUNDSEARCH is false, the header reads "0 Searches" whatever CELLS holds, and
            // the list is still reloaded from CELLS.
            if (foundSearch) {
                headerView.setText(String.valueOf(searchCount) + (searchCount == 1 ? " Search" : " Searches"));
            } else {
                headerView.setText("0 Searches");
            }

            // Reload the list after a short delay.
            Handler handler = new Handler();
            // Posted on the main thread after 400 ms; the list is filled only after the header is
            // set, and only if the fragment has not left its activity by then.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isAdded())
                        reloadData();
                }
            }, 400);
        } else {
            fetchSavedSearches();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A new key is made on every save and is always put in the bundle, but the map is stored
        // under it only when savedSearchCells is non-null.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        if (savedSearchCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "savedSearchCells", savedSearchCells);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Runs on every pause. The client is obtained through getInstance(), so its request map is
        // cleared for every user of that instance, not only for this fragment.
        VPPublicApiClient.getInstance().clearRequestMap();
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        // A host that does not implement the listener is only logged, and mListener stays null.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, activity.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        mListener = null;
    }

    // endregion LifeCycle

    public void didSelectSearchRowWithValues(final HashMap<String, Object> values) {
        // Shows a seven-item menu whose index picks the action. Run (0) and Edit (3) both call
        // runSearch with the same values, and Open Houses (2) sends no analytics event. Items 4 to
        // 6 request changes for 1, 7 and 30 days back, each with its own empty-result message for
        // showChanges. Cancel only records an analytics event.
        VPLog.d(_TAG, "--- Start didSelectSearchRowWithValues ---");

        CharSequence[] menuItems = {"Run Search", "Share Search", "Open Houses", "Edit", "24 Hour Changes", "7 Day Changes", "30 Day Changes"};
        DialogHelper.showAlert(getActivity(), menuItems, null, null, null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Read as an int once per tap; only the change requests use it directly.
                        final int cdSearchID = HashMapHelper.getInt(values, "cd_SearchID");

                        switch (i) {
                            case 0:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu Run Search Tap", "Menu Run Search");
                                runSearch(values);
                                break;
                            case 1:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu Share Search Button Tap", "Menu Share Search Button");
                                shareSearch(values);
                                break;
                            case 2:
                                runOpenHouseSearch(values);
                                break;
                            case 3:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu Edit Search Tap", "Menu Edit Search");
                                runSearch(values);
                                break;
                            case 4:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu 24 Hour Changes Button Tap", "Menu 24 Hour Changes Button");

                                // A GET that shows the fragment's progress bar. On success the
                                // JSON is converted and passed to showChanges; on failure nothing
                                // is shown to the user.
                                VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/changesSinceDaysBack?cd_SearchID=" + cdSearchID + "&daysBack=1", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

                                    @Override
                                    public void onPostExecute(Object resultObjectOrNull) {

                                        // The client's result is a map whose "IS_SUCCESSFUL" flag
                                        // gates use of the JSONObject held under "RESPONSE_JSON";
                                        // the 7- and 30-day branches below follow the same
                                        // pattern.
                                        HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                                        if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                                            JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");

                                            HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap(jResponseJson);
                                            showChanges(responseJson, "No changes in the last 24 hours.");
                                        }
                                    }
                                });

                                break;
                            case 5:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu 7 Day Changes Button Tap", "Menu 7 Day Changes Button");

                                VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/changesSinceDaysBack?cd_SearchID=" + cdSearchID + "&daysBack=7", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

                                    @Override
                                    public void onPostExecute(Object resultObjectOrNull) {

                                        HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                                        if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                                            JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");

                                            HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap(jResponseJson);
                                            showChanges(responseJson, "No changes in the last 7 days.");
                                        }
                                    }
                                });

                                break;
                            case 6:
                                ((UniversalActivity) getActivity()).gaTrackEvent("Menu 30 Day Changes Button Tap", "Menu 30 Day Changes Button");

                                VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/changesSinceDaysBack?cd_SearchID=" + cdSearchID + "&daysBack=30", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

                                    @Override
                                    public void onPostExecute(Object resultObjectOrNull) {

                                        HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                                        if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                                            JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");

                                            HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap(jResponseJson);
                                            showChanges(responseJson, "No changes in the last 30 days.");
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UniversalActivity) getActivity()).gaTrackEvent("Menu Cancel Button Tap", "Menu Cancel Button");
                    }
                }
        );
    }

    /**
     * With a non-empty "listingUpdates" list, each update map is marked "COLLAPSED" = "NO" in
     * place, and a VPUpdatesFragment with the response "title" replaces the content. With zero
     * updates, an alert shows the caller's message, for example "No changes in the last 7 days.".
     */
    private void showChanges(HashMap<String, Object> responseHashMap, String changesUnavailableString) {
        VPLog.d(_TAG, "--- Start showChanges ---");

        ArrayList<HashMap<String, Object>> listingUpdates = HashMapHelper.getArrayList(responseHashMap, "listingUpdates");
        int numberOfUpdates = listingUpdates.size();

        if (numberOfUpdates > 0) {
            for (HashMap<String, Object> listingUpdate : listingUpdates) {
                listingUpdate.put("COLLAPSED", "NO");
            }

            VPUpdatesFragment fragment = VPUpdatesFragment.newInstance(listingUpdates, HashMapHelper.getString(responseHashMap, "title"));

            // Replaces whatever is in the activity's fragment_container. addToBackStack lets Back
            // reverse the transaction with the slide-in-from-left and slide-out-to-right
            // animations.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_from_right,
                            R.anim.slide_out_to_left_slow,
                            R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, fragment, VPUpdatesFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        } else {
            DialogHelper.showAlert(getActivity(), changesUnavailableString, null);
        }
    }

    /**
     * Public entry point that takes a row map and reads cd_SearchID as an int before delegating.
     */
    public void runSearch(HashMap<String, Object> values) {
        int cdSearchID = HashMapHelper.getInt(values, "cd_SearchID");
        this.runSearch(cdSearchID);
    }

    private void runSearch(int cdSearchID) {
        VPLog.d(_TAG, "--- Start runSearch ---");

        // Starts SearchActivity on top of the current activity, which stays open, and lets the
        // search screen handle Back.
        Intent intent = new Intent(getContext(), SearchActivity.class);
        intent.putExtra("EXTRA_CD_SEARCH_ID", cdSearchID);
        intent.putExtra("EXTRA_ALLOW_BACK_PRESS", true);
        startActivity(intent);
    }

    /**
     * Unlike runSearch, this finishes the current activity. FLAG_ACTIVITY_CLEAR_TOP also removes
     * the activities above an existing SearchActivity in the task. The open-house extra is the
     * string "yes", not a boolean.
     */
    private void runOpenHouseSearch(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start runOpenHouseSearch ---");

        Intent intent = new Intent(getContext(), SearchActivity.class);
        intent.putExtra("EXTRA_CD_SEARCH_ID", HashMapHelper.getInt(values, "cd_SearchID"));
        intent.putExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH", "yes");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    public void shareSearch(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start shareSearch ---");

        // "Y" when the test-versus-production display value is a valid string; otherwise empty,
        // which leaves "t=" without a value.
        String isTestAccount = (StringHelper.isStringValid(AppDefaults.getInstance().getTestVSProductionDisplay()) ? "Y" : "");
        // Uses the AD_SHARE_ROOT_DOMAIN app value when it is a valid string; otherwise it falls
        // back to the literal domain.
        String rootDomain = StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN")) ? AppDefaults.getInstance().getAppValueAsString("AD_SHARE_ROOT_DOMAIN") : "https://share.example";
        String urlScheme = getResources().getString(R.string.url_scheme);
        // Built from the row's encoded site and encoded search id, the test flag, this app's URL
        // scheme and the client agent, giving the form root + "/pa6/?s=…&sid=…&t=…&u=…&pa=…".
        String shareURL = rootDomain + "/pa6/?s=" + HashMapHelper.getString(values, "enc_site") + "&sid=" + HashMapHelper.getString(values, "enc_cd_SearchID") + "&t=" + isTestAccount + "&u=" + urlScheme + "&pa=" + DataManager.getInstance().getClientAgent();
        String shareSubject = "Shared property search via the " + getResources().getString(R.string.app_name) + " App";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sendIntent.setType("text/plain");
        // Sends plain text with a subject through the system chooser, so the user picks the target
        // app every time.
        startActivity(Intent.createChooser(sendIntent, "Share via..."));
    }

    /**
     * Asks for confirmation first. Only the positive "Yes" button goes on to delete; "No" and any
     * neutral press do nothing.
     */
    public void deleteSearch(final HashMap<String, Object> searchHashMap) {
        VPLog.d(_TAG, "--- Start deleteSearch ---");

        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this search?", "Yes", null, "No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonPressed) {
                switch (buttonPressed) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onDeleteSearchConfirmed(searchHashMap);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        });
    }

    /**
     * Records the analytics event before the request is made, so the event is counted even if the
     * delete later fails.
     */
    private void onDeleteSearchConfirmed(final HashMap<String, Object> values) {
        ((UniversalActivity) getActivity()).gaTrackEvent("Delete Search Button Tap", "Delete Search Button");

        // Here cd_SearchID is read as a string for the form body, while runSearch reads the same
        // key as an int.
        String requestParametersString = "cd_SearchID=" + HashMapHelper.getString(values, "cd_SearchID");

        VPPublicApiClient.getInstance().post(getActivity(), "savedSearch/deleteSearch", requestParametersString, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object resultObjectOrNull) {

                // Returns early once the fragment is detached, because the code below needs
                // getString, getContext and the listener of an attached fragment.
                if(!isAdded()) return;

                HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                    JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");
                    JsonHelper.jsonObjectToHashMap(jResponseJson);

                    // The LeadBooster broadcast is sent only when that tracking is enabled and a
                    // context exists. It carries the row's "LEADBOOSTER_SEARCH_DATA" map as its
                    // data.
                    if (AppDefaults.getInstance().usesLeadBoosterTracking() && getContext() != null) {
                        Intent i = new Intent(getString(R.string.leadbooster_broadcast_event));
                        i.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                        i.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.deletedSavedSearch");
                        i.putExtra("EXTRA_LEADBOOSTER_DATA", HashMapHelper.getHashMap(values, "LEADBOOSTER_SEARCH_DATA"));
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                    }

                    // The listener is told before the refetch starts, so the host reacts while the
                    // old list is still shown.
                    if (mListener != null)
                        mListener.onSearchDeleted();

                    // Reloads the full list from the server, which refreshes both the header count
                    // and the adapter rows.
                    fetchSavedSearches();
                }
            }
        });
    }

    /**
     * Cached counts are applied at once. Otherwise the stats are blanked and the load is deferred
     * by a 100 ms SleepTask, whose callback runs on the main thread.
     */
    public void searchCounts(final VPTableViewCell cell, final HashMap<String, Object> values) {

        // The search the cell shows now; a reused cell no longer takes the counts of an earlier one.
        cell.getView().setTag(values);
        if (values.containsKey("counts")) {
            updateCountsForSearch(cell, values);
        } else {
            VPSavedSearchesCell.blankStatsCell(cell);

            // Wait briefly in the background before loading the counts for this cell.
            SleepTask sleepTask = new SleepTask(new VPCallback() {

                @Override
                public void onPostExecute(Object resultObjectOrNull) {

                    // Only update the counts if the fragment and the cell view are still attached.
                    if (isAdded() && cell.getView() != null && cell.getView().getParent() != null) {
                        updateCountsForSearch(cell, values);
                    } else {
                        VPLog.w(_TAG, "cell view is not visible, skipping updateCountsForSearch");
                    }
                }
            });
            // On current Android, AsyncTask.execute runs tasks one after another on one background
            // thread. With five uncached cells, the last callback therefore arrives about 500 ms
            // after the first task was queued.
            sleepTask.execute();
        }
    }

    /**
     * With no "counts" cached, a GET runs without a progress bar. On success the response is
     * stored under "counts", and any "criteria" value is copied into the row under "D".
     */
    private void updateCountsForSearch(final VPTableViewCell cell, final HashMap<String, Object> values) {

        if (!values.containsKey("counts")) {
            VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/getCountsForSavedSearch?cdSearchID=" + HashMapHelper.getString(values, "cd_SearchID"), null, null, new VPCallback() {

                @Override
                public void onPostExecute(Object resultObjectOrNull) {

                    HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                    if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {
                        JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");
                        HashMap<String, Object> responseHashMap = JsonHelper.jsonObjectToHashMap(jResponseJson);

                        // Caches the counts in the row map, so later calls for this row take the
                        // else branch and make no request.
                        values.put("counts", responseHashMap);

                        if (responseHashMap.containsKey("criteria")) {
                            values.put("D", HashMapHelper.getString(responseHashMap, "criteria"));
                        }

                        // Updates the cell captured when the request was made, unless it shows a
                        // different search by the time the response arrives.
                        if (cell.getView().getTag() == values)
                            VPSavedSearchesCell.updateStatsCell(getActivity(), cell, responseHashMap);
                    }
                }
            });
        } else {
            VPLog.d(_TAG, "Used previosuly downloaded stats");
            // Applies the cached map straight away; the tag check is not needed here because the
            // call runs synchronously for the cell just tagged.
            VPSavedSearchesCell.updateStatsCell(getActivity(), cell, HashMapHelper.getHashMap(values, "counts"));
        }
    }

    // region PrivateMethods

    private void done() {
        // Logs an analytics event and then asks the host to handle Back, which is how the close
        // button leaves this screen.
        VPLog.d(_TAG, "--- Start done ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Done Button Tap", "Done Button");

        getActivity().onBackPressed();
    }

    /**
     * Posts the client id as cd_Contact. On success it replaces savedSearchCells, sets the header
     * and schedules reloadData. On failure the header and list keep their current state.
     */
    private void fetchSavedSearches() {
        VPLog.d(_TAG, "--- Start fetchSavedSearches ---");

        HashMap<String, Object> allFormValues = new HashMap<String, Object>();
        allFormValues.put("cd_Contact", DataManager.getInstance().getClientId());

        VPPublicApiClient.getInstance().post(getActivity(), "contact/savedSearchCells", allFormValues, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object resultObjectOrNull) {

                HashMap<String, Object> vpResponse = (HashMap<String, Object>) resultObjectOrNull;

                if (HashMapHelper.getBoolean(vpResponse, "IS_SUCCESSFUL")) {

                    JSONObject jResponseJson = (JSONObject) vpResponse.get("RESPONSE_JSON");
                    HashMap<String, Object> responseJson = JsonHelper.jsonObjectToHashMap(jResponseJson);

                    // Replaces the whole map, including any counts cached in the old rows, so
                    // those counts are fetched again when the cells bind.
                    savedSearchCells = HashMapHelper.getHashMap(responseJson, "SAVEDSEARCHES");

                    int searchCount = HashMapHelper.getArrayList(savedSearchCells, "CELLS").size();
                    TextView headerView = (TextView) mView.findViewById(R.id.header);

                    boolean foundSearch = HashMapHelper.getBoolean(savedSearchCells, "FOUNDSEARCH");

                    if (foundSearch) {
                        headerView.setText(String.valueOf(searchCount) + (searchCount == 1 ? " Search" : " Searches"));
                    } else {
                        headerView.setText("0 Searches");
                    }

                    // Reload the list after a short delay, unless the fragment has left by then.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (isAdded())
                                reloadData();
                        }
                    }, 400);
                }
            }
        });
    }

    /**
     * Can run many times, after each fetch or restore. The divider is added only when none exists,
     * because each add would draw one more divider. The adapter is created once and later
     * refreshed with setObjects and notifyDataSetChanged.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        RecyclerView rv = (RecyclerView) mView.findViewById(R.id.cell_list);
        // Tells RecyclerView that adapter content changes do not change its own size, so it can
        // skip a layout pass.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (rv.getItemDecorationCount() == 0)
            rv.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        CellAdapter ca = (CellAdapter) rv.getAdapter();
        if (ca == null) {
            // The adapter gets this fragment as well as the row list; "C" is passed through as is.
            ca = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(savedSearchCells, "CELLS"), "C");
            rv.setAdapter(ca);
        } else {
            ca.setObjects(HashMapHelper.getArrayList(savedSearchCells, "CELLS"));
            ca.notifyDataSetChanged();
        }
    }

    // endregion PrivateMethods

    // region Interfaces

    public interface OnFragmentInteractionListener {
        /**
         * Called after a successful delete, before the list is fetched again.
         */
        void onSearchDeleted();
    }

    // endregion Interfaces

    // region SubClasses

    private static class SleepTask extends AsyncTask<Void, Void, Void> {

        private static final String _TAG = SleepTask.class.getName();

        /**
         * Invoked with null after the sleep, on the main thread; a null callback is skipped.
         */
        private VPCallback callback;

        public SleepTask(VPCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A fixed 100 ms pause; if the thread is interrupted, it is logged and the
                // callback still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                VPLog.w(_TAG, "Thread interrupted: " + e.toString());
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {

            if (callback != null) {
                callback.onPostExecute(null);
            }
        }
    }

    // endregion SubClasses
}

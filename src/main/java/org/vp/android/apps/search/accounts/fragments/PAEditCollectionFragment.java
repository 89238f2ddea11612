/*
 * Shows the cells of one collection for editing, loading them from the server on first display and
 * restoring them from saved instance state after recreation. The collection code given to
 * newInstance goes through the arguments bundle into the host activity's CollectionsManager in
 * onCreate, so onAttach must already have obtained that manager from a CollectionsManagerActivity.
 * editCollectionCells posts the request, writes the returned name, description and code into the
 * shared manager, and flattens the returned sections into the cells list. reloadData then binds
 * that list to a CellAdapter. The back button pops the fragment back stack.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import org.vp.android.apps.search.accounts.helpers.CollectionsManager;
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
import org.vp.android.apps.search.common.interfaces.CollectionsManagerActivity;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link CollectionsManagerActivity}.
 * Use the {@link PAEditCollectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PAEditCollectionFragment extends Fragment {

    private static final String _TAG = PAEditCollectionFragment.class.getName();

    /**
     * Bundle key under which newInstance stores the collection code for onCreate to read back.
     */
    private static final String ARG_CD_COLLECTION = "cdCollection";

    private View mView;
    private TextView header;
    private ImageButton backButton;
    private RecyclerView cellList;
    /**
     * Flat list of cell maps shown by the adapter. It stays null until a fetch or a restore fills
     * it. The adapter keeps this same list object, which is why the fetch clears and refills it
     * instead of assigning a new one.
     */
    private ArrayList<HashMap<String, Object>> cells;
    private View pb;

    /**
     * Taken from the host activity in onAttach and shared with it; it holds the current
     * collection's code and name across this fragment's methods.
     */
    private CollectionsManager collectionsManager;

    public PAEditCollectionFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the collection code in the arguments bundle so it is still available when the framework
     * recreates the fragment through the empty constructor.
     */
    public static PAEditCollectionFragment newInstance(String cdCollection) {
        PAEditCollectionFragment fragment = new PAEditCollectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CD_COLLECTION, cdCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give a null code, which is still written into the manager.
        String cdCollectionID = getArguments() != null ? getArguments().getString(ARG_CD_COLLECTION) : null;
        setCD_collection(cdCollectionID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pa_edit_collection, container, false);

        View headerContainerView = mView.findViewById(R.id.header_container);

        backButton = (ImageButton) mView.findViewById(R.id.backButton);
        header = (TextView) mView.findViewById(R.id.header);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        pb = mView.findViewById(R.id.fragment_progress_bar);

        // Set the color for the header
        headerContainerView.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // The bundle carries only a key, and the list itself is stored by InstanceStateHelper
        // under that key. The stored copy is deleted right after it is read, and the key is
        // removed from the bundle, so each save is restored at most once.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String saveKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            cells = InstanceStateHelper.restoreArrayList(getContext(), saveKey, "cells");

            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), saveKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // Only a non-empty restored list avoids the network; a first creation or an empty or
        // missing list triggers a fetch. The header text comes from the shared manager because the
        // name is not saved with the cells.
        if (savedInstanceState != null && cells != null && cells.size() > 0) {
            header.setText(collectionsManager.getNmCollection());
            reloadData();
        } else {
            editCollectionCells();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VPLog.d(_TAG, "--- Start " + "onSaveInstanceState" + " ---");

        super.onSaveInstanceState(outState);
        // Each save gets a fresh key. The key is written even when cells is null, but in that case
        // nothing is stored under it.
        String saveKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", saveKey);

        if (cells != null) {
            InstanceStateHelper.saveArrayList(getContext(), saveKey, "cells", cells);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The manager must come from the host activity; any other context makes attachment fail
        // with a RuntimeException.
        if (context instanceof CollectionsManagerActivity) {
            collectionsManager = ((CollectionsManagerActivity) context).getCollectionsManager();
        } else {
            throw new RuntimeException(context.toString() + " must implement CollectionsManagerActivity");
        }
    }

    private void done() {

        // Guarded so the back stack is only popped while the fragment is still attached.
        if ( isAdded() )
            getFragmentManager().popBackStack();
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start " + "reloadData" + " ---");

		/*
         *	TableView
		 */
        // performance tweak
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // The adapter is created on the first reload only and keeps a reference to cells; later
        // reloads just notify it of changes.
        CellAdapter cellAdapter = (CellAdapter)cellList.getAdapter();

        // trying to save on heap allocations
        if (cellAdapter == null) {
            cellAdapter = new CellAdapter(getActivity(), this, cells);
            // Each cell map's value under "C" is used as its cell type key.
            cellAdapter.setCellTypeKey("C");
            cellList.setAdapter(cellAdapter);
        }

        cellAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the collection's details and cells from the server.
     */
    private void editCollectionCells() {

        HashMap<String, Object> params = new HashMap<>();

        params.put("MSC_CD_CONTACTCREATOR", DataManager.getInstance().getClientId());
        // Uses the collection code that onCreate placed in the manager.
        params.put("MSC_CD_COLLECTION", collectionsManager.getCdCollection());

        VPPublicApiClient.getInstance().post(getContext(), "collections/editCollectionCells", params, pb, null, new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {

                HashMap<String, Object> returnObj = (HashMap<String, Object>)obj;
                // On failure, or when the fragment has been detached by then, nothing is shown or
                // changed.
                if (isAdded() && HashMapHelper.getBoolean(returnObj, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> responseHash = JsonHelper.jsonObjectToHashMap((JSONObject) returnObj.get("RESPONSE_JSON"));

                    // The server's name, description and code overwrite the manager's values, so
                    // the host activity sees the same collection data.
                    collectionsManager.setNmCollection(HashMapHelper.getString(responseHash, "MSC_NM_COLLECTION"));
                    collectionsManager.setDsCollection(HashMapHelper.getString(responseHash, "MSC_DS_DESCRIPTION"));
                    collectionsManager.setCdCollection(HashMapHelper.getString(responseHash, "MSC_CD_COLLECTION"));

                    // The list is cleared and refilled rather than replaced, so an adapter that
                    // already holds it sees the new contents.
                    if (cells == null) {
                        cells = new ArrayList<>();
                    } else {
                        cells.clear();
                    }

                    // The server groups cells into sections, which are concatenated in order into
                    // one flat list; for example, sections [[a,b],[c]] become [a,b,c].
                    ArrayList<ArrayList> cellArray = HashMapHelper.getArrayList(responseHash, "cells");

                    for(ArrayList section : cellArray) {
                        cells.addAll(section);
                    }

                    String msgStr = HashMapHelper.getString(responseHash, "msg");

                    // A non-empty msg is shown as an alert in place of setting the header. The
                    // cells are reloaded in either case.
                    if (StringHelper.isStringValid(msgStr)){
                        DialogHelper.showAlert(getContext(), HashMapHelper.getString(responseHash, "msg"), null);
                    }
                    else {
                        header.setText(collectionsManager.getNmCollection());
                    }

                    reloadData();
                }
            };
        });
    }

    /**
     * Writes straight into the shared manager, so it can only run after onAttach has set
     * collectionsManager.
     */
    public void setCD_collection(String cdCollection) {
        collectionsManager.setCdCollection(cdCollection);
    }

    /**
     * Hands off to the host's search action, and only while the fragment is attached; the host
     * must be a UniversalActivity.
     */
    public void addPropertiesToCollection(HashMap<String, Object> tag){
        if ( isAdded() ) {
            ((UniversalActivity)getContext()).searchClicked();
        }

    }
    public void addCollaboratorsToCollection(HashMap<String, Object> tag){

    }
}

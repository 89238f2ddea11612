package org.vp.android.apps.search.connect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

/**
 * The Company tab: the cells of connect/companyCells ({"CELLS": [...]}). A row's pickAgent action
 * opens the agent picker, whose choice comes back through pickedValue.
 */
public class PACompanyFragment extends Fragment {

    private static final String _TAG = PACompanyFragment.class.getName();

    private View mView;
    private RecyclerView cellList;
    private ArrayList<HashMap<String, Object>> cells;
    // The row an agent is being picked for, or -1.
    private int pickingRow = -1;

    public PACompanyFragment() {
        // Required empty public constructor
    }

    public static PACompanyFragment newInstance() {
        return new PACompanyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pa_company, container, false);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            cells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "cells");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
            pickingRow = savedInstanceState.getInt("pickingRow", -1);
        }

        if (cells == null || cells.size() == 0) {
            fetchCells();
        } else {
            reloadData();
        }
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        outState.putInt("pickingRow", pickingRow);
        if (cells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "cells", cells);
        }
    }

    private void fetchCells() {
        VPLog.d(_TAG, "--- Start fetchCells ---");
        VPPublicApiClient.getInstance().get(getActivity(), "connect/companyCells", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (isAdded() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    cells = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "CELLS");
                    reloadData();
                }
            }
        });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter adapter = (CellAdapter) cellList.getAdapter();
        if (adapter == null) {
            cellList.setAdapter(new CellAdapter(getActivity(), this, cells));
        } else {
            adapter.setObjects(cells);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row action: loads the active agents and shows them in the picker.
     */
    public void pickAgent(HashMap<String, Object> row) {
        VPLog.d(_TAG, "--- Start pickAgent ---");
        pickingRow = cells.indexOf(row);
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (isAdded() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    ArrayList<HashMap<String, Object>> agents = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "agents");
                    if (agents.size() > 0) {
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                                .add(R.id.activity_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                                .addToBackStack(null).commit();
                    }
                }
            }
        });
    }

    /**
     * The picker's choice (null for Done): the row gets the agent's cd_Agent as V1 and name as V.
     */
    public void pickedValue(HashMap<String, Object> item) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        if (item == null || pickingRow < 0 || pickingRow >= cells.size()) {
            return;
        }
        HashMap<String, Object> row = cells.get(pickingRow);
        row.put("V1", HashMapHelper.getString(item, "cd_Agent"));
        row.put("V", HashMapHelper.getString(item, "A_FULLNAME"));
        cellList.getAdapter().notifyItemChanged(pickingRow);
    }
}

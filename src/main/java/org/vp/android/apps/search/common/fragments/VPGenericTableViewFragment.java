/*
 * Shows a table built by the server. fetchCells posts the parameters to the cellProcess URL and
 * takes the TABLE map from a successful RESPONSE_JSON, and reloadData gives that map's CELLS list
 * to a CellAdapter in the RecyclerView. newInstance hands the parameters over through the
 * VPGenericTableViewFragmentDataManager singleton, which onCreate reads and then clears, so each
 * newInstance call must reach its fragment's onCreate before the next call. For recreation,
 * onSaveInstanceState stores the parameters and tableCells through InstanceStateHelper under a
 * fresh key kept in the Bundle. onCreateView then restores them, deletes the stored copy and
 * fetches again.
 */
package org.vp.android.apps.search.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.datamanagers.VPGenericTableViewFragmentDataManager;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

public class VPGenericTableViewFragment extends Fragment {

    private static final String _TAG = VPGenericTableViewFragment.class.getName();
    private static final String ARG_CELL_PROCESS = "cellProcess";
    private static final String ARG_PARAMETERS = "parameters";
    private static final String ARG_HEADER_TEXT = "ARG_HEADER_TEXT";
    /**
     * The server URL that fetchCells posts to; it comes from the arguments or from the saved
     * state.
     */
    private String cellProcess;
    private HashMap<String, Object> parameters;
    /**
     * The map taken from the response's TABLE entry, whose CELLS list reloadData reads; it stays
     * null until a response arrives or saved state is restored.
     */
    private HashMap<String, Object> tableCells;
    private View mView;
    private String headerText;

    public static VPGenericTableViewFragment newInstance(String cellProcess, HashMap<String, Object> parameters, String headerText) {
        VPGenericTableViewFragment fragment = new VPGenericTableViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CELL_PROCESS, cellProcess);
        // The parameters are not put in the arguments Bundle; the data manager holds them until
        // the created fragment's onCreate reads them.
        VPGenericTableViewFragmentDataManager.getInstance().setParameters(parameters);
        args.putString(ARG_HEADER_TEXT, headerText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cellProcess = getArguments().getString(ARG_CELL_PROCESS);
            headerText = getArguments().getString(ARG_HEADER_TEXT);
        }

        // On a recreated fragment this reads whatever the manager holds at that moment; when a
        // saved key exists, restoreSavedInstanceState in onCreateView then replaces the parameters
        // with the saved copy.
        parameters = VPGenericTableViewFragmentDataManager.getInstance().getParameters();
        // The manager is cleared right after reading, so one handoff carries one set of parameters
        // to one fragment.
        VPGenericTableViewFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoration must run before fetchCells, which posts cellProcess and parameters, and
        // before the restored tableCells are listed.
        restoreSavedInstanceState(savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_vp_generic_table_view, container, false);
        View headerContainter = mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);
        TextView headerTextView = (TextView) mView.findViewById(R.id.header);

        headerContainter.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));
        headerTextView.setText(headerText);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // Runs on every view creation. Restored tableCells are listed until a successful response
        // replaces them.
        if (tableCells != null) {
            reloadData();
        }
        fetchCells();
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A new key is made on every save, and only this key goes into the Bundle;
        // InstanceStateHelper stores the maps themselves under it.
        String instanceState = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceState);

        if (cellProcess != null){
            outState.putString(ARG_CELL_PROCESS, cellProcess);
        }

        if (parameters != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceState, ARG_PARAMETERS, parameters);
        }

        if (tableCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceState, "tableCells", tableCells);
        }

        if (headerText != null){
            outState.putString("headerText", headerText);
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The key is present only when onSaveInstanceState ran. The maps stored under it are
            // read back and deleted, and removing the key lets a second restore from the same
            // Bundle skip this block.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")){
                String instanceState = savedInstanceState.getString("INSTANCE_STATE_KEY");

                parameters = InstanceStateHelper.restoreHashMap(getContext(), instanceState, ARG_PARAMETERS);
                tableCells = InstanceStateHelper.restoreHashMap(getContext(), instanceState, "tableCells");

                // delete everything from Instance State
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceState);

                // delete saved InstanceState Key
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            if (savedInstanceState.containsKey(ARG_CELL_PROCESS)) {
                cellProcess = savedInstanceState.getString(ARG_CELL_PROCESS);
            }

            if (savedInstanceState.containsKey("headerText")){
                headerText = savedInstanceState.getString("headerText");
            }
        }
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        getActivity().onBackPressed();
    }

    private void fetchCells() {
        VPLog.d(_TAG, "--- Start fetchCells ---");
        // The progress bar view is passed to the client with the request; if IS_SUCCESSFUL is not
        // set in the response, the cells already shown stay unchanged.
        VPPublicApiClient.getInstance().post(getActivity(), cellProcess, parameters, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")){
                    HashMap<String, Object> responseHashMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    tableCells = HashMapHelper.getHashMap(responseHashMap, "TABLE");
                    reloadData();
                }
            }
        });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        RecyclerView myView = (RecyclerView) mView.findViewById(R.id.cell_list);
        myView.setHasFixedSize(true);
        // A new LinearLayoutManager is set on every reload, replacing the previous one.
        myView.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter mAdapter = (CellAdapter) myView.getAdapter();

        // The adapter is built from CELLS on the first reload; later reloads hand it the new CELLS.
        if (mAdapter == null){
            mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(tableCells, "CELLS"));
            myView.setAdapter(mAdapter);
        } else {
            mAdapter.setObjects(HashMapHelper.getArrayList(tableCells, "CELLS"));
        }

        // This runs on both paths, so the list redraws with whatever CELLS holds now.
        mAdapter.notifyDataSetChanged();
    }
}

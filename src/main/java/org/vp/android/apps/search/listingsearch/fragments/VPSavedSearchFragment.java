/*
 * Builds a save-search form from cell definitions fetched from the server and passes the filled-in
 * values to the host activity. newInstance puts the plain values in the arguments bundle and parks
 * the existing search in a shared data manager, which onCreate reads and then clears. optionsMap
 * holds the fetched definitions and is the state that reloadData, pullNameValuePairsFromCells and
 * the save/restore pair all share. onResume fetches the definitions while that map is empty and
 * otherwise only redraws it. doneSaving rebuilds the values from the cells and leaves the screen
 * once the listener's callback fires.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPSavedSearchFragmentDataManager;
import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;

/**
 * Screen for saving a search. Its rows come from cell definitions fetched from the server, and on
 * save each cell's value (an edit cell's typed "V1", else "V") is sent under its "CN" name. The
 * host activity must implement OnFragmentInteractionListener and be a UniversalActivity.
 */
public class VPSavedSearchFragment extends Fragment
{
    private static final String _TAG= VPSavedSearchFragment.class.getName();

    private static final String ARG_EXISTING_SEARCH = "ARG_EXISTING_SEARCH";
    private static final String ARG_MAX_RESULTS = "ARG_MAX_RESULTS";
    private static final String ARG_RESULTS = "ARG_RESULTS";
    private static final String ARG_SUGGESTED_SEARCH_NAME = "ARG_SUGGESTED_SEARCH_NAME";

    private View mView;
    private OnFragmentInteractionListener mListener;
    private String suggestedSearchName;
    private int maxResults;
    private int results;
    /**
     * Parsed server response: a "sections" list whose maps each hold a "CELLS" list. It drives
     * both the rows shown and the values sent on save, and stays null until a fetch succeeds or
     * state is restored.
     */
    private HashMap<String,Object> optionsMap;
    private RecyclerView cellList;

    /**
     * When non-null, its search id goes into the fetch URL and is added to the saved values as
     * cd_SearchID.
     */
    private VPSavedSearch existingSearch;
    // The key of the last save; the next save deletes what was stored under it.
    private String lastInstanceStateKey;

    public VPSavedSearchFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VPSavedSearchFragment.
     */
    public static VPSavedSearchFragment newInstance(String suggestedSearchName, int maxResults, int results, VPSavedSearch existingSearch)
    {
        VPSavedSearchFragment fragment = new VPSavedSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUGGESTED_SEARCH_NAME, suggestedSearchName);
        args.putInt(ARG_MAX_RESULTS, maxResults);
        args.putInt(ARG_RESULTS, results);
        // The existing search is handed over through the data manager instead of the arguments bundle
        VPSavedSearchFragmentDataManager.getInstance().setExistingSearch(existingSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            suggestedSearchName = getArguments().getString(ARG_SUGGESTED_SEARCH_NAME);
            maxResults = getArguments().getInt(ARG_MAX_RESULTS);
            results = getArguments().getInt(ARG_RESULTS);
        }

        // The manager is cleared as soon as it is read. On recreation it therefore yields null
        // here, and onCreateView then restores the search from saved state.
        existingSearch = VPSavedSearchFragmentDataManager.getInstance().getExistingSearch();
        VPSavedSearchFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before the view is built, so on recreation the restored values replace the ones
        // onCreate took from the arguments and the data manager.
        restoreSavedInstanceState(savedInstanceState);
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_vp_saved_search, container, false);

        TextView cancelButton= (TextView)mView.findViewById(R.id.cancel_button);
        cellList= (RecyclerView) mView.findViewById(R.id.cell_list);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelSave();
            }
        });

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An empty or missing map means there are no definitions yet, so the server is asked.
        // After a rotation the restored map is redrawn without a new request.
        if(optionsMap==null || optionsMap.size()==0) { fetchCellDefinitions(); } else { reloadData(); }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The maps are too large for the bundle, so they are kept by InstanceStateHelper under a
        // fresh key. The bundle holds only that key and the plain values. Only the newest save is
        // ever restored, so the previous one's stored items are deleted.
        String instanceStateKey= InstanceStateHelper.renewInstanceKey(getContext(), lastInstanceStateKey);
        lastInstanceStateKey= instanceStateKey;
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        outState.putString("suggestedSearchName", StringHelper.strSafe(suggestedSearchName));
        outState.putInt("maxResults", maxResults);
        outState.putInt("results", results);
        if(optionsMap!=null) { InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "optionsMap", optionsMap); }

        if(existingSearch !=null) { InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "existingSearch", existingSearch); }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Using savedInstanceState to restore elements in the fragment
            if(savedInstanceState.containsKey("INSTANCE_STATE_KEY"))
            {
                String instanceStateKey= savedInstanceState.getString("INSTANCE_STATE_KEY");
                // Restores only what onSaveInstanceState stored under this key; a map that was
                // null at save time was never stored.
                optionsMap = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "optionsMap");

                //noinspection ConstantConditions
                existingSearch = (VPSavedSearch) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(), VPSavedSearch.class, instanceStateKey, "existingSearch");

                // Clean up
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                // Removing the key keeps a later read of this same bundle from looking up items
                // that were just deleted.
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            // Each plain value is guarded by containsKey, so a bundle without it leaves the value
            // taken from the arguments in onCreate.
            if(savedInstanceState.containsKey("suggestedSearchName")) { suggestedSearchName= savedInstanceState.getString("suggestedSearchName"); }
            if(savedInstanceState.containsKey("maxResults")) { maxResults= savedInstanceState.getInt("maxResults"); }
            if(savedInstanceState.containsKey("results")) { results= savedInstanceState.getInt("results"); }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // If the cast fails, the error is only logged and mListener stays null; doneSaving
            // then logs instead of saving.
            mListener= (OnFragmentInteractionListener)context;
        }
        catch(ClassCastException ex)
        {
            VPLog.w(_TAG, context.toString() +" doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener= null;
    }

    private void cancelSave()
    {
        VPLog.d(_TAG, "--- Start cancelSave ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Cancel Button Tap", "Cancel Button");
        getActivity().onBackPressed();
    }

    /**
     * Collects the cell values, adds the existing search's id and hands them to the listener. The
     * screen is popped only when the listener invokes the callback.
     */
    public void doneSaving(HashMap<String,Object> options)
    {
        VPLog.d(_TAG, "--- Start doneSaving ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Save Search Button Tap", "Save Search Button");
        if(mListener!= null)
        {
            HashMap<String, Object> searchParams= pullNameValuePairsFromCells();
            // Added after the cell values, so it replaces any cell whose CN is also cd_SearchID.
            if(existingSearch!= null) { searchParams.put("cd_SearchID", existingSearch.MS_CD_SEARCHID()); }
            mListener.saveSearchWithOptions(searchParams, new VPCallback()
            {
                @Override
                public void onPostExecute(Object rObj)
                {
                    // The callback can arrive after the fragment has left its activity; without
                    // this check getActivity() could be null.
                    if(isAdded()) { getActivity().onBackPressed(); }
                }
            });
        }
        else
        {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    /**
     * Walks every section's CELLS in order. Example: {CN:name, V1:Home} and {CN:notify, V:YES}
     * give {name=Home, notify=YES}. A cell that has both V1 and V sends V1, and a cell with a
     * value but no CN is skipped.
     */
    private HashMap<String,Object> pullNameValuePairsFromCells()
    {
        VPLog.d(_TAG, "--- Start pullNameValuePairsFromCells ---");
        HashMap<String,Object> nvpMap= new HashMap<>();
        ArrayList<HashMap<String,Object>> sectionsArray= HashMapHelper.getArrayList(optionsMap, "sections");
        for(int i=0; i<sectionsArray.size(); i++)
        {
            HashMap<String,Object> thisSectionMap= sectionsArray.get(i);
            ArrayList<HashMap<String,Object>> cellArray= HashMapHelper.getArrayList(thisSectionMap, "CELLS");
            for(int j=0; j<cellArray.size(); j++)
            {
                HashMap<String,Object> cellMap= cellArray.get(j);
                // Only cells carrying both a name and a value are sent; an edit cell's text is its
                // "V1". If two cells share a "CN", the later one wins.
                String valueKey = cellMap.containsKey("V1") ? "V1" : "V";
                if(cellMap.containsKey(valueKey) && cellMap.containsKey("CN"))
                {
                    nvpMap.put(HashMapHelper.getString(cellMap, "CN"), cellMap.get(valueKey));
                }
            }
        }
        return nvpMap;
    }

    private void fetchCellDefinitions()
    {
        VPLog.d(_TAG, "--- Start fetchCellDefinitions ---");
        // With no existing search the id is sent as 0, and the suggested name is URL-encoded. The
        // progress bar view is passed along with the request.
        VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/saveSearchCellDefinitions?cd_SearchID="+ (existingSearch!= null ? existingSearch.MS_CD_SEARCHID() : 0)+ "&suggestedName="+ URLHelper.encode(suggestedSearchName) +"&results="+ results +"&maxResults="+ maxResults, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback()
        {
            @Override
            public void onPostExecute(Object rObj)
            {
                HashMap<String,Object> resultMap= (HashMap<String,Object>)rObj;
                // On failure optionsMap is left as it was, so if it is still empty the next
                // onResume asks again.
                if(HashMapHelper.getBoolean(resultMap, "IS_SUCCESSFUL"))
                {
                    JSONObject responseJsonObject= (JSONObject)resultMap.get("RESPONSE_JSON");
                    // Replaces the whole map, so cell values typed before a refetch are dropped.
                    optionsMap= JsonHelper.jsonObjectToHashMap(responseJsonObject);
                    reloadData();
                }
            }
        });
    }

    /**
     * Flattens all sections into one row list with a divider before each section. Example:
     * sections of 3 and 2 cells give 7 rows: divider, 3 cells, divider, 2 cells.
     */
    private void reloadData()
    {
        VPLog.d(_TAG, "--- Start reloadData ---");
        ArrayList<HashMap<String, Object>> flattenedCells = new ArrayList<>();
        ArrayList<HashMap<String,Object>> sectionsArray= HashMapHelper.getArrayList(optionsMap, "sections");
        for(int i = 0; i< sectionsArray.size(); i++)
        {
            HashMap<String,Object> thisSectionMap= sectionsArray.get(i);
            ArrayList<HashMap<String,Object>> cellArray= HashMapHelper.getArrayList(thisSectionMap, "CELLS");

            // Add spacer cell
            HashMap<String,Object> spaceCellMap= new HashMap<>();
            spaceCellMap.put("N", "VPVerticalDividerCell");
            spaceCellMap.put("BC_RESOURCE", 0);
            spaceCellMap.put("BG_RESOURCE", 0);
            // The height is stored in pixels, converted from 20dp with the list's resources.
            spaceCellMap.put("H", VPUtil.dpToPx(20, cellList.getResources()));
            flattenedCells.add(spaceCellMap);

            // Add actual cells
            for(int j=0; j<cellArray.size(); j++)
            {
                flattenedCells.add(cellArray.get(j));
            }
        }

        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built on the first call; later calls only swap in the new row list and
        // refresh it.
        CellAdapter ca = (CellAdapter) cellList.getAdapter();
        if (ca == null)
        {
            ca = new CellAdapter(getActivity(), this, flattenedCells);
            cellList.setAdapter(ca);
        }
        else
        {
            ca.setObjects(flattenedCells);
            ca.notifyDataSetChanged();
        }
    }



    /**
     * The host implements this to perform the save. The form closes only when the implementation
     * calls the callback's onPostExecute.
     */
    public static interface OnFragmentInteractionListener
    {
        public void saveSearchWithOptions(HashMap<String,Object> newOptions, VPCallback callback);
    }

}

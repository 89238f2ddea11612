package org.vp.android.apps.search.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.VPTablePickerAdapter;
import org.vp.android.apps.search.common.datamanagers.VPTablePickerFragmentDataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Fragment that allows users to pick one value from a list of values
 * Activities that attach this Fragment must implement OnFragmentInteractionListener and implement pickedValue function
 */
public class VPTablePickerFragment extends Fragment {

    private static final String _TAG = VPTablePickerFragment.class.getName();
    private static final String ARG_VALUES = "values";
    private static final String ARG_FILTER = "filter";

    private ArrayList<HashMap<String, Object>> values;
    private String filter;
    private OnFragmentInteractionListener mListener;
    private View mView;
    private ArrayList<HashMap<String, Object>> filteredOptions;
    // The key of the last save; the next save deletes what was stored under it.
    private String lastInstanceKey;

    /**
     * @param values an ArrayList of HashMaps representing possible choices that the user can pick from
     * @param filter the key of each choice whose value is matched against the search text
     * @return A new instance of fragment VPTablePickerFragment.
     */
    public static VPTablePickerFragment newInstance(ArrayList<HashMap<String, Object>> values, String filter) {
        VPTablePickerFragment fragment = new VPTablePickerFragment();

        Bundle args = new Bundle();
        // Values go through the data manager rather than the Bundle. onCreate reads and clears
        // them, so only the latest newInstance call's values reach the next created fragment;
        // a recreated fragment gets them back from its saved state.
        VPTablePickerFragmentDataManager.getInstance().setValues(values);

        args.putString(ARG_FILTER, filter);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getString(ARG_FILTER);
        }

        values = VPTablePickerFragmentDataManager.getInstance().getValues();
        VPTablePickerFragmentDataManager.getInstance().clear();
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            values = InstanceStateHelper.restoreArrayList(getContext(), instanceKey, ARG_VALUES);
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceKey);
        }

        // Null values or a null filter are replaced with empty ones, so filtering and the adapter
        // never deal with null.
        if (values == null) {
            VPLog.w(_TAG, "values is null, init with empty ArrayList");
            values = new ArrayList<>();
        }

        if (filter == null) {
            VPLog.w(_TAG, "filter is null, init with empty String");
            filter = "";
        }

        // A separate copy, so each search is rebuilt from the full values and an earlier query
        // never narrows a later one.
        filteredOptions = new ArrayList<>();
        filteredOptions.addAll(values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        mView = inflater.inflate(R.layout.fragment_vptable_picker, container, false);

        Button doneButton = (Button)mView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done reports null, meaning nothing was picked, so listeners must accept a null
                // value.
                pickedValue(null);
            }
        });

        final SearchView search = (SearchView) mView.findViewById(R.id.search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterOptionsOnString(query);
                KeyboardHelper.hide(getActivity()); // get rid of the kb, its usually done
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterOptionsOnString(newText);
                return true;
            }
        });

        final ListView list = (ListView) mView.findViewById(R.id.list);

        View searchContainer = mView.findViewById(R.id.search_container);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (search.isIconified()) {
                    search.setIconified(false);
                }
            }
        });

        VPTablePickerAdapter pickerAdapter = new VPTablePickerAdapter(getActivity(), 0, values, filter);
        list.setAdapter(pickerAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VPLog.d(_TAG, "--- Start list.onItemClick ---");

                // The item is read from the adapter, which holds filteredOptions after any search,
                // so positions are not indexes into values.
                VPTablePickerAdapter adapter = (VPTablePickerAdapter)list.getAdapter();
                if(null != adapter) {
                    pickedValue(adapter.getItem(position));
                }
                else {
                    VPLog.w(_TAG, "mAdpater is null");
                }
            }
        });

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The values are too big for the Bundle: only their key goes there. Only the newest save
        // is ever restored, so the previous one's values are deleted.
        String instanceKey = InstanceStateHelper.renewInstanceKey(getContext(), lastInstanceKey);
        lastInstanceKey = instanceKey;
        outState.putString("INSTANCE_STATE_KEY", instanceKey);
        InstanceStateHelper.saveArrayList(getContext(), instanceKey, ARG_VALUES, values);
    }

    private void pickedValue(HashMap<String, Object> value) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        if (mListener != null) {
            mListener.pickedValue(value);
        } else {
            VPLog.w(_TAG, "mListener is null");
        }

        // The picker closes after reporting, whether or not a listener received the value.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(context);
        try {
            // The listener is optional. A host that doesn't implement the interface only gets a
            // warning, and every pick is then dropped.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        VPLog.d(_TAG, "--- Start onDetach ---");
        super.onDetach();
        // Cleared so no pick is delivered to an activity this fragment has left.
        mListener = null;
    }

    private void filterOptionsOnString(String query) {
        VPLog.d(_TAG, "--- Start filterOptionsOnString ---");
        // case-insensitive match on the filter key's value
        if (StringHelper.isStringValid(query)) {
            // Case-insensitive substring match on the filter key's value: the query "oak" matches
            // "Red Oak Ln". An empty or invalid query restores the full list.
            String lquery = query.toLowerCase();
            filteredOptions.clear();
            for (HashMap<String, Object> x : values) {
                if (HashMapHelper.getString(x, filter).toLowerCase().contains(lquery)){
                    filteredOptions.add(x);
                }
            }
        } else {
            filteredOptions.clear();
            filteredOptions.addAll(values);
        }

        ListView view = (ListView) mView.findViewById(R.id.list);
        VPTablePickerAdapter adapter = (VPTablePickerAdapter) view.getAdapter();
        if(null != adapter) {
            adapter.setValues(filteredOptions);
            adapter.notifyDataSetChanged();
        }
        else {
            VPLog.w(_TAG, "mAdapter is null");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void pickedValue(HashMap<String, Object> value);
    }
}

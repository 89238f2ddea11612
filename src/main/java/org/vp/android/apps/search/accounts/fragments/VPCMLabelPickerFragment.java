/*
 * Shows a list of labels and lets the user pick one, writing the choice into a map of data and
 * then closing itself. newInstance puts the list and the data map into a singleton data manager
 * and puts the three string keys into the argument bundle. onCreate reads both back, clears the
 * manager and fills in empty defaults, and makes sure the current value is a row in the list.
 * onCreateView builds the header and the list. A row tap stores that row's name and value in the
 * data map, tells the attached activity's listener, and closes the fragment through the activity's
 * back press.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.datamanagers.VPCMLabelPickerFragmentDataManager;
import org.vp.android.apps.search.common.adapters.VPNameValueAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

//
// Fragment for Label Picker
//
// Applicable Layout: fragment_vp_cm_label_picker
//

public class VPCMLabelPickerFragment extends Fragment {

    private static final String _TAG = VPCMLabelPickerFragment.class.getName(); // Class Name
    private static final String ARG_STANDARD_LIST = "standardList";
    private static final String ARG_KEY_FOR_VALUE = "keyForValue";
    private static final String ARG_KEY_FOR_DISPLAY = "keyForDisplay";
    private static final String ARG_TITLE_FOR_TABLE = "titleForTable";
    private static final String ARG_DATA = "data";

    private View mView; // Root View
    private OnFragmentInteractionListener mListener;
    private ArrayList<HashMap<String, Object>> standardList;
    private String keyForValue;
    private String keyForDisplay;
    private String titleForTable;
    private HashMap<String, Object> data;

    public VPCMLabelPickerFragment() { // Constructor
    }

    public static VPCMLabelPickerFragment newInstance(ArrayList<HashMap<String, Object>> standardList, String keyForValue, String keyForDisplay, String titleForTable, HashMap<String, Object> data) {
        VPCMLabelPickerFragment fragment = new VPCMLabelPickerFragment();
        Bundle args = new Bundle();

        // The list and the data map go into the shared singleton instead of the bundle, so they
        // can be read back only from there, which onCreate does before clearing it.
        VPCMLabelPickerFragmentDataManager.getInstance().setStandardList(standardList); // Passed via the data manager rather than the bundle
        args.putString(ARG_KEY_FOR_VALUE, keyForValue);
        args.putString(ARG_KEY_FOR_DISPLAY, keyForDisplay);
        args.putString(ARG_TITLE_FOR_TABLE, titleForTable);
        VPCMLabelPickerFragmentDataManager.getInstance().setData(data);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // Life-Cycle - First To Run
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            keyForValue = getArguments().getString(ARG_KEY_FOR_VALUE);
            keyForDisplay = getArguments().getString(ARG_KEY_FOR_DISPLAY);
            titleForTable = getArguments().getString(ARG_TITLE_FOR_TABLE);
        }
        standardList = VPCMLabelPickerFragmentDataManager.getInstance().getStandardList(); // Passed via the data manager rather than the bundle
        data = VPCMLabelPickerFragmentDataManager.getInstance().getData();
        // Cleared right after reading so the values do not stay in the shared singleton; if
        // nothing is found on a later creation, the null checks below supply an empty list and an
        // empty map.
        VPCMLabelPickerFragmentDataManager.getInstance().clear();

        //-- validate required instance variables if this fragment is created via the public newInstance method --//
        if (standardList == null) {
            VPLog.w(_TAG, "standardList is null");
            standardList = new ArrayList<>();
        }
        // All three strings pass through StringHelper.strSafe before they are used as map keys and
        // as header text.
        keyForValue = StringHelper.strSafe(keyForValue);
        keyForDisplay = StringHelper.strSafe(keyForDisplay);
        titleForTable = StringHelper.strSafe(titleForTable);
        if (data == null) {
            VPLog.w(_TAG, "data is null");
            data = new HashMap<>();
        }

        // populate the labelShown/labelValue in the list if it is not already in it
        boolean fullListContainFlag = false;
        // Checks whether the value currently stored in data under keyForValue matches any row's
        // LIST_NAME. The loop has no break, so every row is scanned.
        for (HashMap<String, Object> eachPair : standardList) {
            String listName = HashMapHelper.getString(eachPair, "LIST_NAME");
            if (listName.equals(HashMapHelper.getString(data, keyForValue))) {
                fullListContainFlag = true;
            }
        }
        // If nothing matched, a row is made from the current value, using it as both name and
        // value. For example, data holds "Work" and the rows are "Home" and "Office", so
        // {LIST_NAME: "Work", LIST_VALUE: "Work"} is inserted at index 0 and the current value
        // shows first.
        if (!fullListContainFlag) { // item not in list... add
            HashMap<String, Object> vpItemToAdd = new HashMap<>(); // Used For VPNameValueAdapter
            vpItemToAdd.put("LIST_NAME", HashMapHelper.getString(data, keyForValue));
            vpItemToAdd.put("LIST_VALUE", HashMapHelper.getString(data, keyForValue));
            standardList.add(0, vpItemToAdd);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // Life-Cycle - Second To Run
        mView = inflater.inflate(R.layout.fragment_vp_cm_label_picker, container, false);

        final Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VPLog.d(_TAG, "cancelButton clicked");
                VPCMLabelPickerFragment.this.cancel();
            }
        });

        // branding
        mView.findViewById(R.id.header_container).setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

        final TextView header = (TextView) mView.findViewById(R.id.header);
        // An empty or invalid title falls back to the fixed text "Choose Label".
        if (StringHelper.isStringValid(titleForTable))
            header.setText(titleForTable);
        else
            header.setText("Choose Label");

        final ListView listView = (ListView) mView.findViewById(R.id.list);
        // A freshly inflated list has no adapter, so a new VPNameValueAdapter is normally built
        // over standardList, together with data and keyForValue; an existing one is only
        // refreshed.
        VPNameValueAdapter mAdapter = (VPNameValueAdapter) listView.getAdapter();
        if (mAdapter == null) {
            listView.setAdapter(new VPNameValueAdapter(VPCMLabelPickerFragment.this.getContext(), 0, standardList, data, keyForValue));
        } else {
            mAdapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VPLog.d(_TAG, "--- Start onItemClick ---");
                // The list and its adapter are looked up again through mView when the tap happens,
                // rather than captured from onCreateView.
                ListView listView = (ListView) mView.findViewById(R.id.list);
                VPNameValueAdapter mAdapter = (VPNameValueAdapter) listView.getAdapter();
                if (mAdapter != null) {
                    HashMap<String, Object> selection = mAdapter.getItem(position);
                    String listName = HashMapHelper.getString(selection, "LIST_NAME");
                    String listValue = HashMapHelper.getString(selection, "LIST_VALUE");
                    // The row's LIST_NAME is stored under keyForValue and its LIST_VALUE under
                    // keyForDisplay, so both keys in data reflect the choice.
                    data.put(keyForValue, listName);
                    data.put(keyForDisplay, listValue);
                    onLabelSelected();
                } else {
                    VPLog.w(_TAG, "mAdapter is null");
                }
            }
        });

        return mView;
    }

    /**
     * Notifies the listener first and then closes, so the picker closes whether or not a listener
     * is attached.
     */
    public void onLabelSelected() {
        VPLog.d(_TAG, "--- Start onLabelSelected ---");
        if (mListener != null) {
            mListener.onLabelSelected();
        } else {
            VPLog.w(_TAG, "mListener is null");
        }
        cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host activity does not implement the interface, the cast fails and mListener
            // stays null; picking a label then only closes the picker.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Closes by sending a back press to the host activity, so the fragment must still be attached
     * when this runs.
     */
    private void cancel() {
        VPLog.d(_TAG, "--- Start cancel ---");
        getActivity().onBackPressed();
    }

    public interface OnFragmentInteractionListener {
        void onLabelSelected();
    }
}

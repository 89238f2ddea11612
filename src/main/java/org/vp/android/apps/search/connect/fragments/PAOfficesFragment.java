/*
 * Shows a list of offices fetched from the public API and lets the user call, get directions to,
 * or see the agents of a chosen office. onCreateView either restores the office list saved through
 * InstanceStateHelper or requests it with loadOffices, and both paths end in reloadData, which
 * binds the list to a CellAdapter on the RecyclerView. Row and menu taps open a choice dialog
 * whose picks go to phoneClickedAction, mapClickedAction or viewOurAgents. The agents choice is
 * passed up to the host activity through the OnFragmentInteractionListener that onAttach captures.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

public class PAOfficesFragment extends Fragment {

	private static final String _TAG = PAOfficesFragment.class.getName();

	private OnFragmentInteractionListener mListener;
	private View mView;
	private RecyclerView cellList;
	/**
	 * Each element is one office as a key/value map with keys such as "O_NM_OFFICE",
	 * "O_TELEPHONE1" and "O_CD_OFFICE"; it stays null until restored or loaded.
	 */
	private ArrayList<HashMap<String, Object>> offices;

	public PAOfficesFragment() {
	};
	public static PAOfficesFragment newInstance() {
		PAOfficesFragment fragment = new PAOfficesFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in the field, so a later onCreateView on the same instance
		// reuses it instead of inflating again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_pa_offices, container, false);
		}
		cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
				// The Bundle holds only a key; the list itself is stored by InstanceStateHelper
				// and deleted right after reading, so each saved copy is read once.
				offices = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "offices");
				InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
				savedInstanceState.remove("INSTANCE_STATE_KEY");
			}
		}

		//if offices is null, load it up
		if (offices == null || offices.size() == 0) {
			loadOffices();
		} else {
			reloadData();
		}
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save a reference in the Bundle and in InstanceStateHelper
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		// A new key is made on every save, and the Bundle carries it even when offices is null and
		// nothing is stored under it.
		outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
		if (offices != null) {
			InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "offices", offices);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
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

	/**
	 * Method that loads offices from the public API
	 */
	private void loadOffices() {
		VPLog.d(_TAG, "--- Start loadOffices ---");

		// The progress bar view is handed to the client along with the path, and the callback runs
		// once the request ends.
		VPPublicApiClient.getInstance().get(getActivity(), "connect/loadOffices", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
			@Override
			public void onPostExecute(Object response) {
				// The response can arrive after the fragment has left its activity, when touching
				// its views or getActivity would fail, so the result is dropped then.
				if (isAdded()) { //check whether the fragment is attached to the activity
					HashMap<String, Object> response_map = (HashMap<String, Object>) response;
					// When "IS_SUCCESSFUL" is false nothing changes, leaving whatever list and
					// adapter were there before.
					if (HashMapHelper.getBoolean(response_map, "IS_SUCCESSFUL")) {
						HashMap<String, Object> jsonObjectHash = JsonHelper.jsonObjectToHashMap((JSONObject) response_map.get("RESPONSE_JSON"));
						offices  = HashMapHelper.getArrayList(jsonObjectHash, "offices");

						//load data into UI
						reloadData();

					}
				}
			}
		});
	}

	/**
	 * Method that refreshes the data the adapter uses to display cells
	 */
	private void reloadData() {
		VPLog.d(_TAG, "--- Start reloadData ---");

		// These are set on every call; only the adapter is created once and is afterwards just
		// given the new list and told to redraw.
		cellList.setHasFixedSize(true);
		cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

		CellAdapter adapter = (CellAdapter) cellList.getAdapter();
		if (adapter == null) {
			//create
			CellAdapter newAdapter = new CellAdapter(getActivity(), this, offices);
			newAdapter.setDefaultTableViewCell("OfficeTableViewCell");
			cellList.setAdapter(newAdapter);
		} else {
			adapter.setObjects(offices);
			adapter.notifyDataSetChanged();
		}
	}

	public void didSelectMenuItem(HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start didSelectMenuItem ---");

		//didSelectRow does the same thing as didSelectMenuItem, so enjoy this lovely shortcut
		didSelectRow(argument);
	}

	public void didSelectRow(final HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start didSelectRow ---");

		CharSequence[] menuItems;
		// Any valid string under "HIDES_AGENTS" drops the third item, so which can then only be 0
		// or 1 and viewOurAgents is not reached from this dialog.
		if (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("HIDES_AGENTS"))) {
			menuItems = new CharSequence[] {"Call", "Get Directions"};
		} else {
			menuItems = new CharSequence[] {"Call", "Get Directions", "View Our Agents"};
		}

		DialogHelper.showAlert(getActivity(), menuItems, "Contact " + HashMapHelper.getString(argument, "O_NM_OFFICE"), null, null, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped item in menuItems, so the order of the arrays
				// above must match these branches.
				if (which == 0) {
					// The dialog calls the Action methods directly, so unlike phoneClicked and
					// mapClicked it records no tracking event.
					phoneClickedAction(argument);
				}
				else if (which == 1) {
					mapClickedAction(argument);
				}
				else if (which == 2) {
					viewOurAgents(argument);
				}

			}
		}, null);
	}

	/**
	 * Method that handles what would happen when the phone button gets pushed
	 */
	public void phoneClicked(HashMap<String, Object> argument) {
		// Records a "Call Tap" event with the office name through the host UniversalActivity, then
		// does the same as the dialog's first choice.
		VPLog.d(_TAG, "--- Start phoneClicked ---");
		((UniversalActivity) getActivity()).gaTrackEvent("Call Tap", "Call - " + HashMapHelper.getString(argument, "O_NM_OFFICE"));
		phoneClickedAction(argument);
	}

	/**
	 * Method that handles what would happen when the map button gets pushed
	 */
	public void mapClicked(HashMap<String, Object> argument) {
		// Records a "Directions Tap" event with the office name, then does the same as the
		// dialog's second choice.
		VPLog.d(_TAG, "--- Start mapClicked ---");
		((UniversalActivity) getActivity()).gaTrackEvent("Directions Tap", "Directions - " + HashMapHelper.getString(argument, "O_NM_OFFICE"));
		mapClickedAction(argument);
	}

	/**
	 * Method that handles the actual logic for the phoneClicked function
	 */
	public void phoneClickedAction(HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start phoneClickedAction ---");

		// Example of the cleanup below: "(555) 123 4567" becomes "(555)1234567", so the tel: URI
		// carries no spaces or letters.
		String phone = HashMapHelper.getString(argument, "O_TELEPHONE1");

		// strip everything except digits and - + ( ) from the phone number
		phone = phone.replaceAll("[^0-9-+()]", "");

		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" +phone));
		try {
			// If no app can handle the intent, startActivity throws and the catch shows a short
			// message near the progress bar instead.
			startActivity(intent);
		} catch (Exception e) {
			VPLog.d(_TAG, "Could not call: " + e.toString());
			((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
		}
	}

	/**
	 * Method that handles the actual logic for the mapClicked function
	 */
	public void mapClickedAction(HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start mapClickedAction ---");

		// Build the address part of the query
		String query = HashMapHelper.getString(argument, "O_ADDRESS_01") + " " + HashMapHelper.getString(argument, "O_CITY") + " " + HashMapHelper.getString(argument, "O_CD_STATE") + " " + HashMapHelper.getString(argument, "O_ZIPCODE");

		// If there are lat/lng coords for the office, then use them instead of the address
		double lat = HashMapHelper.getDouble(argument, "O_RES_LAT");
		double lng = HashMapHelper.getDouble(argument, "O_RES_LONG");
		// Coordinates win only when both are non-zero; for example lat 40.7 and lng -74.0 give the
		// query "40.7,-74.0", while a lat of exactly 0.0 keeps the street address.
		if (lat != 0.0 && lng != 0.0) {
			query = lat + "," + lng;
		}

		VPLog.d(_TAG, "query: " + query);
		// The query is URL-encoded so spaces and commas in the address survive in the URI; mode=d
		// asks for driving directions.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=d&q=" + URLHelper.encode(query)));
		// Limits the intent to that one maps package; if it is not installed startActivity throws
		// and the catch shows a message.
		intent.setPackage("com.google.android.apps.maps");
		try {
			startActivity(intent);
		} catch (Exception e) {
			VPLog.d(_TAG, "Could not start directions intent: " + e.toString());
			((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Google Maps not found on device.");
		}
	}

	/**
	 * Method that handles the logic for what happens when a user clicks the agents button on a particular office
	 */
	public void viewOurAgentsAction(HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start viewOurAgentsAction ---");

		// mListener is null when the host does not implement the interface (onAttach only logs
		// that) or after onDetach, and the tap then does nothing.
		if (mListener != null) {
			mListener.moveToOfficeAgents(HashMapHelper.getString(argument, "O_CD_OFFICE"));
		}
	}

	/**
	 * Method that handles the viewOurAgents button by delegating to viewOurAgentsAction
	 */
	public void viewOurAgents(final HashMap<String, Object> argument) {
		VPLog.d(_TAG, "--- Start viewOurAgents ---");

		viewOurAgentsAction(argument);
	}

	/**
	 * Implemented by the host activity to open the agents of the office whose "O_CD_OFFICE" code
	 * is passed.
	 */
	public interface OnFragmentInteractionListener {
		void moveToOfficeAgents(String cd_office);
	}
}

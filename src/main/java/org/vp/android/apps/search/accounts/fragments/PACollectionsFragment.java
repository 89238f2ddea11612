/*
 * Shows one list of collection rows drawn from three sections (own collections, other collections
 * and messages), fetched from the public API for the current client id. The header counts only the
 * first two sections. Rows are hash maps kept in three lists; they are saved across recreation
 * through InstanceStateHelper under a generated key, then merged into one list for a CellAdapter.
 * The adapter also receives this fragment. The public methods take a single row map and either
 * delete it through the API after a confirm dialog or open an editor fragment for it. The add
 * button opens an editor with an empty id, and the back button pops the back stack down to this
 * fragment's entry.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.DialogInterface;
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
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

public class PACollectionsFragment extends Fragment {
	/**
	 *
	 * Constants
	 *
	 */

	private static final String _TAG = PACollectionsFragment.class.getName();

	/**
	 *
	 * View data
	 *
	 */

	private View mView;
	private TextView header;
	private ImageButton backButton;
	private ImageButton addButton;
	private RecyclerView cellList;
	/**
	 * This progress view is passed to every API post this fragment makes.
	 */
	private View pb;

	/**
	 *
	 * Data
	 *
	 */

	private ArrayList<HashMap<String,Object>> myCollectionCells;
	/**
	 * Each list holds the row maps returned under the same name by the collections call. Message
	 * rows are shown but never counted in the header.
	 */
	private ArrayList<HashMap<String,Object>> collectionCells;
	private ArrayList<HashMap<String,Object>> messageCells;

	/**
	 *
	 * Static constructors
	 *
	 */

	public static PACollectionsFragment newInstance() {
		return new PACollectionsFragment();
	}

	/**
	 *
	 * Lifecycle methods
	 *
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/**
		 *	Get view references.
		 */

		mView = inflater.inflate(R.layout.fragment_pa_collections, container, false);
		// Only the header container is tinted, using the app's NAVBAR_COLOR value.
		View headerContainer = mView.findViewById(R.id.header_container);
		header = (TextView)mView.findViewById(R.id.header);
		cellList = (RecyclerView)mView.findViewById(R.id.cell_list);
		pb = mView.findViewById(R.id.fragment_progress_bar);
		backButton = (ImageButton)mView.findViewById(R.id.backButton);
		addButton = (ImageButton)mView.findViewById(R.id.addButton);

		/**
		 *	Establish defaults.
		 */

		headerContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")));

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});

		/**
		 *	Get incoming parameters and restore from a saved state if necessary.
		 */

		if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
			// The key points to lists that an earlier onSaveInstanceState stored through
			// InstanceStateHelper.
			String key = savedInstanceState.getString("INSTANCE_STATE_KEY");

			myCollectionCells = InstanceStateHelper.restoreArrayList(getContext(), key, "myCollectionCells");
			collectionCells = InstanceStateHelper.restoreArrayList(getContext(), key, "collectionCells");
			messageCells = InstanceStateHelper.restoreArrayList(getContext(), key, "messageCells");

			// After reading, the stored items are deleted and the key is removed from the bundle,
			// so this saved copy is read only once.
			InstanceStateHelper.deleteWithInstanceStateKey(getContext(), key);
			savedInstanceState.remove("INSTANCE_STATE_KEY");
		}

		/**
		 *	Load the data.
		 */

		if (savedInstanceState != null && myCollectionCells != null && myCollectionCells.size() > 0 && collectionCells != null && collectionCells.size() > 0 && messageCells != null && messageCells.size() > 0) {
			// Restored lists are used only if all three are non-empty. For example, 2 own and 3
			// other rows with 0 messages fall through to a fresh fetch, while 2, 3 and 1 show
			// "Collections (5)".
			header.setText("Collections (" + (myCollectionCells.size() + collectionCells.size()) + ")");
			reloadData();
		} else {
			// This runs on a fresh start, or when any restored list is missing or empty.
			fetchCollections();
		}

		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		VPLog.d(_TAG,"--- Start onSaveInstanceState ---");
		super.onSaveInstanceState(outState);

		// A new key is written on every save, even when all three lists are still null.
		String key = InstanceStateHelper.generateInstanceKey();
		outState.putString("INSTANCE_STATE_KEY", key);

		if (myCollectionCells != null) {
			InstanceStateHelper.saveArrayList(getContext(), key, "myCollectionCells", myCollectionCells);
		}

		if (collectionCells != null) {
			InstanceStateHelper.saveArrayList(getContext(), key, "collectionCells", collectionCells);
		}

		if (messageCells != null) {
			InstanceStateHelper.saveArrayList(getContext(), key, "messageCells", messageCells);
		}
	}

	/**
	 *
	 * Internal methods
	 *
	 */

	private void fetchCollections() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("cd_Contact", DataManager.getInstance().getClientId());

		// The reply arrives in the callback. The result is a map carrying IS_SUCCESSFUL and, on
		// success, RESPONSE_JSON.
		VPPublicApiClient.getInstance().post(getContext(), "collections/collectionsCells", params, pb, null, new VPCallback() {
			@Override
			public void onPostExecute(Object result) {
				HashMap<String, Object> ret = (HashMap<String, Object>)result;

				// On failure nothing changes: the lists keep their earlier values and the header
				// is left as it was. A reply that comes after the fragment is detached is dropped.
				if (isAdded() && HashMapHelper.getBoolean(ret, "IS_SUCCESSFUL")) {
					// Parse results
					HashMap<String, Object> data = JsonHelper.jsonObjectToHashMap((JSONObject)ret.get("RESPONSE_JSON"));

					// A successful reply replaces all three lists at once with the sections of the
					// parsed JSON.
					myCollectionCells = HashMapHelper.getArrayList(data, "myCollectionCells");
					collectionCells = HashMapHelper.getArrayList(data, "collectionCells");
					messageCells = HashMapHelper.getArrayList(data, "messageCells");

					// With 4 own rows and 1 other row, the header reads "Collections (5)"; message
					// rows are left out of the count.
					header.setText("Collections (" + (myCollectionCells.size() + collectionCells.size()) + ")");

					reloadData();
				}
			}
		});
	}

	private void reloadData() {
		VPLog.d(_TAG,"--- Start reloadData ---");

		/**
		 *	Set up data for the list view.
		 */

		ArrayList<HashMap<String,Object>> cells;

		/**
		 *	Set up the layout manager.
		 */

		cellList.setHasFixedSize(true);
		// The layout manager and a divider decoration are set on every call, not only the first.
		cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
		cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		// Reuse cellAdapter if possible
		CellAdapter cellAdapter = (CellAdapter)cellList.getAdapter();

		// The merged order is fixed: own collections, then other collections, then messages.
		cells = new ArrayList<>();
		cells.addAll(myCollectionCells);
		cells.addAll(collectionCells);
		cells.addAll(messageCells);

		// An adapter is created only when the list has none. It receives the merged rows and this
		// fragment.
		if (cellAdapter == null) {
			cellAdapter = new CellAdapter(getActivity(), this, cells);
			cellAdapter.setCellTypeKey("C");
			cellList.setAdapter(cellAdapter);
		}

		// This forces a redraw whether the adapter was just created or reused.
		cellAdapter.notifyDataSetChanged();
	}

	private void add() {
		if (isAdded()) {
			((UniversalActivity)getActivity()).gaTrackEvent("Collections Add", "Collections Add");

			// An empty id is passed here, whereas editExistingCollection passes the row's
			// MSC_CD_COLLECTION.
			PAEditCollectionFragment fragment = PAEditCollectionFragment.newInstance("");
			// The editor is added over this fragment in activity_main_container with an unnamed
			// back stack entry, so pressing back removes just the editor.
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_from_right, 0, 0, R.anim.slide_out_to_right)
					.add(R.id.activity_main_container, fragment, PAEditCollectionFragment.class.getName())
					.addToBackStack(null)
					.commit();
		}
	}

	private void done() {
		if (isAdded()) {
			// This pops every entry down to and including the one named with this class name. If
			// no entry has that name, nothing is popped.
			getFragmentManager().popBackStack(PACollectionsFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 *
	 * Public internal methods
	 *
	 */

	public void doWatchVideo(final HashMap<String, Object> item) {
	}

	public void addGeneralComment(final HashMap<String, Object> item) {
	}

	/**
	 * The event is tracked before the dialog appears, so a cancelled delete is counted too.
	 */
	public void deleteExistingCollection(final HashMap<String, Object> item) {
		((UniversalActivity)getActivity()).gaTrackEvent("Collections Delete", "Collections Delete");

		DialogHelper.showAlert(getContext(), null, "Delete Collection?", "Delete", null, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button acts. Cancel or dismissal leaves the row in place.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (isAdded()) {
						// Do it
						HashMap<String, Object> params = new HashMap<>();
						// The server identifies the collection by the row's MSC_CD_COLLECTION
						// value.
						params.put("MSC_CD_COLLECTION", HashMapHelper.getString(item, "MSC_CD_COLLECTION"));

						VPPublicApiClient.getInstance().post(getContext(), "collections/deleteCollection", params, pb, null, new VPCallback() {
							@Override
							public void onPostExecute(Object result) {
								// A reply that arrives after the fragment is detached is ignored.
								if (isAdded()) {
									HashMap<String, Object> ret = (HashMap<String, Object>)result;

									if (HashMapHelper.getBoolean(ret, "IS_SUCCESSFUL")) {
										HashMap<String, Object> response = JsonHelper.jsonObjectToHashMap((JSONObject)ret.get("RESPONSE_JSON"));

										// A message from the server, if present, is shown before
										// the row is removed.
										if (StringHelper.isStringValid(HashMapHelper.getString(response, "msg"))) {
											DialogHelper.showAlert(getContext(), HashMapHelper.getString(response, "msg"), null);
										}

										// Update adapter
										((CellAdapter)cellList.getAdapter()).getObjects().remove(item);
										// The row leaves the section lists too, so a saved state no
										// longer holds it, and the header counts what is left.
										myCollectionCells.remove(item);
										// The row belongs to only one section, but it is removed
										// from all three lists. Removal matches the first map that
										// is equal in content.
										collectionCells.remove(item);
										messageCells.remove(item);
										// For example, with 3 own rows and 2 other rows, deleting
										// an own row leaves "Collections (4)".
										header.setText("Collections (" + (myCollectionCells.size() + collectionCells.size()) + ")");
										cellList.getAdapter().notifyDataSetChanged();
									}
								}
							}
						});
					}
				}
			}
		});
	}

	public void editExistingCollection(HashMap<String, Object> item) {
		if (isAdded()) {
			// Like add, the editor slides in over this fragment with its own back stack entry.
			// Here it is given the row's collection id.
			PAEditCollectionFragment fragment = PAEditCollectionFragment.newInstance(HashMapHelper.getString(item, "MSC_CD_COLLECTION"));
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_from_right, 0, 0, R.anim.slide_out_to_right)
					.add(R.id.activity_main_container, fragment, PAEditCollectionFragment.class.getName())
					.addToBackStack(null)
					.commit();
		}
	}
}

/*
 * Hosts a ListingDetailFragment that shows one entry of a list of listing maps, and moves between
 * the entries of that list. The list comes from a deep-link Uri's "lid" parameter, from an
 * "L_CD_MLS" extra, or from the shared ListingDetailActivityDataManager with an index extra; after
 * recreation it comes from InstanceStateHelper under a key kept in the Bundle. nextProperty and
 * previousProperty do not swap fragments: they put the list back in the data manager, start a new
 * instance of this activity at the neighbouring index and finish this one. Picked values and login
 * results from other fragments are passed on to the current detail fragment.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class ListingDetailActivity extends UniversalActivity
		implements ListingDetailFragment.OnFragmentInteractionListener,
		ListingDetailFragment.OnNextBackSwipeListener,
		VPTablePickerFragment.OnFragmentInteractionListener,
		PAAccountLoginFragment.OnFragmentInteractionListener {

	private static final String _TAG = ListingDetailActivity.class.getName();

	public static final String ARG_LISTING_INDEX = "ARG_LISTING_INDEX";

	private ListingDetailFragment listingDetailFragment;
	/**
	 * Each map is one listing, keyed at least by "L_CD_MLS"; it is non-null once onCreate has run.
	 */
	private ArrayList<HashMap<String, Object>> listingsArray;
	private HashMap<String, Object> listing;
	/**
	 * Position in listingsArray of the listing being shown; saved and restored through the Bundle.
	 */
	private int listingIndexToUse;
	// The key of the last save; the next save deletes what was stored under it.
	private String lastInstanceStateKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start onCreate ---");

		super.onCreate(savedInstanceState);

		// Set the content view to get started
		setContentView(R.layout.activity_listing_detail);

		// A fresh instance always has a null list at this point, so this branch runs on every
		// onCreate.
		if (listingsArray == null) {
			VPLog.d(_TAG, "listingsArray is null");

			// Check for instance state
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				// Restoring here, not only in onRestoreInstanceState, makes the list available to
				// the code below during onCreate.
				restoreInstanceState(savedInstanceState);
			} else {
				listingsArray = new ArrayList<>();
			}
		}

		// Process incoming intent. After recreation the list and the index came from saved state
		// and the fragment manager has restored the detail fragments, so the intent adds nothing.
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            // Picks up the fragment the fragment manager restored under its class-name tag instead
            // of adding a second one.
            listingDetailFragment = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        } else if (intent != null) {
            Uri data = intent.getData();
            // A hierarchical Uri is treated as a deep link; pushNewListing appends a listing built
            // from its "lid" parameter and shows it.
            if (data != null && data.isHierarchical()) {
                pushNewListing(data);
            } else {
                if (intent.hasExtra("L_CD_MLS")) {
                    // A single listing known only by its code, shown at index 0.
                    String listingId = intent.getStringExtra("L_CD_MLS");
                    listing = new HashMap<>();
                    listing.put("L_CD_MLS", listingId);
                    listingIndexToUse = 0;
                    listingsArray.add(listing);
                } else {
                    // A missing extra falls back to index 0.
                    listingIndexToUse = intent.getIntExtra(ARG_LISTING_INDEX, 0);
                    if (savedInstanceState == null) {
                        VPLog.d(_TAG, "populating listingsArray from ListingDetailActivityDataManager");
                        // The data manager's entries are copied into this activity's own list
                        // rather than kept by reference.
                        if (ListingDetailActivityDataManager.getInstance().getListingsArray() != null) {
                            listingsArray.addAll(ListingDetailActivityDataManager.getInstance().getListingsArray());
                        }
                    }
                }
                listingDetailFragment =
                        ListingDetailFragment.newInstance(listingsArray,
                                listingIndexToUse);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_container, listingDetailFragment,
                                ListingDetailFragment.class.getName()).commit();
            }
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

		super.onSaveInstanceState(outState);

		//Add a reference in the Bundle and InstanceStateHelper. Only the newest save is ever
		// restored, so the previous one's stored list is deleted.
		String instanceStateKey = InstanceStateHelper.renewInstanceKey(ListingDetailActivity.this, lastInstanceStateKey);
		lastInstanceStateKey = instanceStateKey;
		outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
		// The key goes into the Bundle even when there is no list to store; the index is put in
		// the Bundle directly.
		if (listingsArray != null) {
			VPLog.d(_TAG, "saving listingsArray");
			InstanceStateHelper.saveArrayList(ListingDetailActivity.this,
					instanceStateKey,
					"listingsArray",
					listingsArray);
		}
		outState.putInt("listingIndexToUse", listingIndexToUse);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start onRestoreIntanceState ---");

		restoreInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start restoreInstanceState ---");

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
				listingsArray = InstanceStateHelper.restoreArrayList(ListingDetailActivity.this, instanceStateKey, "listingsArray");

				VPLog.d(_TAG, "listingsArray size is now " + listingsArray.size());

				// Deleting the stored entry and removing the key makes the list restore happen
				// once, so the framework's later onRestoreInstanceState call, given the same
				// Bundle, only re-reads the index.
				InstanceStateHelper.deleteWithInstanceStateKey(ListingDetailActivity.this, instanceStateKey);
				savedInstanceState.remove("INSTANCE_STATE_KEY");
			}
			if (savedInstanceState.containsKey("listingIndexToUse")) {
				listingIndexToUse = savedInstanceState.getInt("listingIndexToUse");
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();

		// Override the pending transition and apply a slide down out effect
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onResume() {
		super.onResume();

		VPLog.d(_TAG, "--- Start onResume ---");
		VPLog.d(_TAG, "listingsArray size is " + listingsArray.size());
	}

	@Override
	public void didCloseListingDetail() {
		// Uses the framework's default back handling, skipping this class's onBackPressed and its
		// slide-down animation.
		super.onBackPressed();
	}

	@Override
	public void didToggleAFavorite() {
		// do nothing
	}

	@Override
	public void pickedValue(HashMap<String, Object> result) {
		VPLog.d(_TAG, "--- Start pickedValue ---");

		if (listingDetailFragment != null) {
			listingDetailFragment.pickedValue(result);
		} else {
			VPLog.w(_TAG, "listingDetailFragment is null");
		}
	}

	@Override
	public void loginSuccess() {
		listingDetailFragment.successfulLogin();
	}

	@Override
	public void loginCancel() {
		listingDetailFragment.loginCancel();
	}

	@Override
	public void nextProperty() {
		int newListingIndexToUse;
		// Wraps around: with 3 listings, index 2 goes to 0; otherwise the index moves up by one.
		if (listingIndexToUse + 1 < listingsArray.size()) {
			newListingIndexToUse = listingIndexToUse + 1;
		} else {
			newListingIndexToUse = 0;
		}

		// Move to the new listing and get into it
		Intent intent = new Intent(this, ListingDetailActivity.class);
		// The list travels through this singleton, not the intent, and the new instance copies it
		// back out in onCreate.
		ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
		intent.putExtra(ListingDetailActivity.ARG_LISTING_INDEX, newListingIndexToUse);
		startActivity(intent);

		// Apply a slide in from right out to left animation
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		// finish() follows startActivity, so this instance leaves the back stack and back from the
		// new one does not return here.
		finish();
	}

	@Override
	public void previousProperty() {
		int newListingIndexToUse;
		if (listingIndexToUse - 1 >= 0) {
			newListingIndexToUse = listingIndexToUse - 1;
		} else {
			// Wraps around: index 0 goes to the last entry, for example 2 when there are 3
			// listings.
			newListingIndexToUse = listingsArray.size() - 1;
		}

		// Move to the new listing and get into it
		Intent intent = new Intent(this, ListingDetailActivity.class);
		ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
		intent.putExtra(ListingDetailActivity.ARG_LISTING_INDEX, newListingIndexToUse);
		startActivity(intent);

		// Apply a slide in from left out to right animation
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		finish();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Uri data = intent.getData();
			// Deep links that reach this running activity are appended to the current list and
			// shown here.
			if (data != null && data.isHierarchical()) {
                pushNewListing(data);
			}
		}
	}

	private void pushNewListing(Uri uri) {
        // getQueryParameter returns null when "lid" is absent, and that null is stored as the
        // listing code.
        String lid = uri.getQueryParameter("lid");
        listing = new HashMap<>();
        listing.put("L_CD_MLS", lid);
        // The new listing's index is the old size, so it becomes the last entry.
        listingIndexToUse = listingsArray.size();
        listingsArray.add(listing);
        listingDetailFragment =
                ListingDetailFragment.newInstance(listingsArray,
                        listingIndexToUse);
        // add, not replace, puts the new fragment over any earlier one in the same container under
        // the same tag, and the field now points to the newest.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_main_container, listingDetailFragment,
                        ListingDetailFragment.class.getName()).commit();
    }
}

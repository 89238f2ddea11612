/*
 * Runs the account screens inside one container and keeps a CollectionsManager that fragments
 * reach through getCollectionsManager. On a fresh start it creates the manager and places a
 * connections fragment. Most child callbacks are relayed: the activity walks every fragment its
 * support fragment manager holds, and calls the same method on each one that implements the
 * matching listener interface. Login success and table picks go instead to a single fragment found
 * by its class-name tag. The manager survives recreation: it is written through
 * InstanceStateHelper under a generated key, that key is kept in the bundle, and the manager is
 * read back in onCreate and again in onRestoreInstanceState.
 */
package org.vp.android.apps.search.accounts.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.PAFavoriteNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.accounts.fragments.PASavedSearchFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PASimpleConnectionsFragment;
import org.vp.android.apps.search.accounts.fragments.VPCMLabelPickerFragment;
import org.vp.android.apps.search.accounts.helpers.CollectionsManager;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.interfaces.CollectionsManagerActivity;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class AccountActivity extends 	UniversalActivity implements	VPCMLabelPickerFragment.OnFragmentInteractionListener,
																		PAFavoriteNotificationsFragment.OnFragmentInteractionListener,
																		PASearchNotificationsFragment.OnFragmentInteractionListener,
																		PASavedSearchFragment.OnFragmentInteractionListener,
																		PAListingsFragment.OnFragmentInteractionListener,
																		PAAccountLoginFragment.OnFragmentInteractionListener,
																		ListingDetailFragment.OnFragmentInteractionListener,
																		VPTablePickerFragment.OnFragmentInteractionListener,
																		CollectionsManagerActivity {
	/**
	 *
	 * Constants
	 *
	 */

	private static final String _TAG = AccountActivity.class.getName();

	/**
	 *
	 * Data
	 *
	 */

	private CollectionsManager collectionsManager;

	/**
	 *
	 * Lifecycle methods
	 *
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VPLog.d(_TAG,"--- Start onCreate ---");
		// The layout must be set before the transaction below, because the fragment goes into its
		// fragment_container view.
		this.setContentView(R.layout.activity_account);

		/**
		 *	Handle configuration changes
		 */

		if (savedInstanceState == null) {
			/**
			 *	This will always be a fresh instance of the activity.
			 */

			collectionsManager = new CollectionsManager();

			// This runs only on a fresh start, because after recreation the fragment manager
			// restores its own fragments. loginSuccess relies on the class-name tag given here to
			// find this fragment later.
			PASimpleConnectionsFragment fragment = PASimpleConnectionsFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, PASimpleConnectionsFragment.class.getName()).commit();
		} else {
			// If no key was saved, the field stays null. onSaveInstanceState writes a key only
			// when the manager was non-null.
			restoreSavedInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/**
		 *	Handle configuration changes
		 */

		if (collectionsManager != null) {
			// The bundle holds only this key string. The serializable manager itself is stored by
			// InstanceStateHelper under the key.
			String key = InstanceStateHelper.generateInstanceKey();
			outState.putString("INSTANCE_STATE_KEY", key);

			// The item name "collectionsManager" must match the name read back in
			// restoreSavedInstanceState, or the restore finds nothing.
			InstanceStateHelper.saveSerializableInstanceStateItem(this, key, "collectionsManager", collectionsManager);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// On recreation onCreate has already restored from this same bundle, so this assigns the
		// field a second time from the same key and name.
		super.onRestoreInstanceState(savedInstanceState);

		/**
		 *	Handle configuration changes
		 */

		restoreSavedInstanceState(savedInstanceState);
	}

	/**
	 * A null bundle, or one without INSTANCE_STATE_KEY, leaves the field as it is.
	 */
	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		/**
		 *	Handle configuration changes
		 */

		if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
			// The cast expects that the item stored under this key and name is a
			// CollectionsManager.
			collectionsManager = (CollectionsManager)InstanceStateHelper.restoreSerializableInstanceStateItem(this, CollectionsManager.class, savedInstanceState.getString("INSTANCE_STATE_KEY"), "collectionsManager");
		}
	}

	@Override
	public void onPause() {
		VPLog.d(_TAG,"--- Start onPause ---");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		VPLog.d(_TAG,"--- Start onBackPressed ---");
		// The super call runs first, so the fragment back stack has already been popped, or the
		// activity is finishing, before the remaining fragments are told.
		super.onBackPressed();

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				// Each fragment still listed that implements OnBackPressedListener is called, in
				// the order the manager lists them.
				if (fragment != null && fragment instanceof OnBackPressedListener) {
					((OnBackPressedListener)fragment).onBackPressed();
				}
			}
		}
	}

	/**
	 *
	 * VPCMLabelPickerFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void onLabelSelected() {
		// This relays the selection to every listed fragment implementing the label picker
		// listener, so a fragment showing labels can refresh.
		VPLog.d(_TAG,"--- Start onLabelSelected ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null && fragment instanceof VPCMLabelPickerFragment.OnFragmentInteractionListener) {
					((VPCMLabelPickerFragment.OnFragmentInteractionListener)fragment).onLabelSelected();
				}
			}
		}
	}

	/**
	 *
	 * PAFavoriteNotificationsFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void onFavoriteNotificationRemoved() {
		// A null entry in the list fails the instanceof test, so no separate null check is needed
		// here or in the relays below.
		VPLog.d(_TAG,"--- Start onFavoriteNotificationRemoved ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PAFavoriteNotificationsFragment.OnFragmentInteractionListener) {
					((PAFavoriteNotificationsFragment.OnFragmentInteractionListener)fragment).onFavoriteNotificationRemoved();
				}
			}
		}
	}

	/**
	 *
	 * PASearchNotificationsFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void onSearchNotificationRemoved() {
		// This relay follows the same pattern: every listed fragment implementing the
		// search-notifications listener receives the call.
		VPLog.d(_TAG,"--- Start onSearchNotificationRemoved ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PASearchNotificationsFragment.OnFragmentInteractionListener) {
					((PASearchNotificationsFragment.OnFragmentInteractionListener)fragment).onSearchNotificationRemoved();
				}
			}
		}
	}

	/**
	 *
	 * PASavedSearchFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void onSearchDeleted() {
		// Every listed fragment implementing the saved-search listener is told that a search was
		// deleted.
		VPLog.d(_TAG,"--- Start onSearchDeleted ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PASavedSearchFragment.OnFragmentInteractionListener) {
					((PASavedSearchFragment.OnFragmentInteractionListener)fragment).onSearchDeleted();
				}
			}
		}
	}

	/**
	 *
	 * PAListingsFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void onFavoriteDeleted() {
		// This and onPriceTrackerDeleted both relay to fragments implementing the listings
		// listener, with the matching method.
		VPLog.d(_TAG,"--- Start onFavoriteDeleted ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PAListingsFragment.OnFragmentInteractionListener) {
					((PAListingsFragment.OnFragmentInteractionListener)fragment).onFavoriteDeleted();
				}
			}
		}
	}

	public void onPriceTrackerDeleted() {
		// This uses the same listener test as onFavoriteDeleted, but it calls
		// onPriceTrackerDeleted on each matching fragment.
		VPLog.d(_TAG,"--- Start onPriceTrackerDeleted ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PAListingsFragment.OnFragmentInteractionListener) {
					((PAListingsFragment.OnFragmentInteractionListener)fragment).onPriceTrackerDeleted();
				}
			}
		}
	}

	/**
	 *
	 * ListingDetailFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void didCloseListingDetail() {
		// Every listed fragment implementing the listing-detail listener is told that the detail
		// was closed.
		VPLog.d(_TAG,"--- Start didCloseListingDetail ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof ListingDetailFragment.OnFragmentInteractionListener) {
					((ListingDetailFragment.OnFragmentInteractionListener)fragment).didCloseListingDetail();
				}
			}
		}
	}

	public void didToggleAFavorite() {
		// A favorite toggled in the detail view is relayed the same way, so lists that show
		// favorites can update.
		VPLog.d(_TAG,"--- Start didToggleAFavorite ---");

		// Notify fragments.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof ListingDetailFragment.OnFragmentInteractionListener) {
					((ListingDetailFragment.OnFragmentInteractionListener)fragment).didToggleAFavorite();
				}
			}
		}
	}

	/**
	 *
	 * PAAccountLoginFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void loginSuccess() {
		// Make the connections fragment refresh its cells.
		PASimpleConnectionsFragment fragment = (PASimpleConnectionsFragment)getSupportFragmentManager().findFragmentByTag(PASimpleConnectionsFragment.class.getName());
		// The result is null when no fragment is registered under the tag given in onCreate. In
		// that case nothing is refreshed.
		if (fragment != null) {
			fragment.fetchConnectionCells();
		}
	}

	public void loginCancel() {
		// This closes the whole activity, not only the login fragment.
		finish();	// Close activity.
	}

	/**
	 *
	 * VPTablePickerFragment.OnFragmentInteractionListener interface
	 *
	 */

	public void pickedValue(HashMap<String, Object> value) {
		// The agent picker is opened by the login fragment's registration form.
		PAAccountLoginFragment fragment = (PAAccountLoginFragment)getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
		// Without a login fragment under its class-name tag, the picked value is dropped.
		if (fragment != null) {
			fragment.pickedValue(value);
		}
	}

	/**
	 *
	 * CollectionsManagerActivity interface
	 *
	 */

	@Override
	public CollectionsManager getCollectionsManager() {
		// This returns the manager made in onCreate or read back by the restore. On a recreated
		// instance whose bundle lacks the key, it is null.
		return collectionsManager;
	}
}

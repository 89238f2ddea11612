/*
 * Base activity that builds a bottom toolbar, routes the back button through the app's own
 * fragments, and offers analytics and timed-message helpers to subclasses. The toolbar is rebuilt
 * by getToolbarItems and setToolBarItems whenever the layout is set, on every resume, on
 * reloadToolbarItems and when the local "ACCOUNT_VALIDATION_NOTIFICATION" broadcast arrives. The
 * broadcast receiver is created in onCreate, registered in onResume and unregistered in onPause,
 * so it only reacts while the activity is in the foreground. The toolbar icon handlers start other
 * activities or add the login fragment, and each logs an analytics event through gaTrackEvent.
 */
package org.vp.android.apps.search.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.ProgressBarHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPToolbarIcon;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.connect.activities.ConnectActivity;

/**
 * Universal Activity
 */
public class UniversalActivity extends FragmentActivity {

	/**
	 * Full class name used as the log tag; the simple name below is sent as the analytics
	 * category, so every event from any subclass carries "UniversalActivity".
	 */
	private static final String _TAG = UniversalActivity.class.getName();
	private static final String _GA_TAG = UniversalActivity.class
			.getSimpleName();
	/**
	 * Created once in onCreate and only registered between onResume and onPause; on receipt it
	 * calls successfulLogin, which rebuilds the toolbar from current DataManager data.
	 */
	private BroadcastReceiver mAccountValidationNotificationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start onCreate ---");
		super.onCreate(savedInstanceState);

		/*
		 * changes status bar color
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(
					getResources().getColor(R.color.toolbar_color));
		}

		mAccountValidationNotificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				successfulLogin();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Broadcasts sent while paused are not delivered here, so the toolbar is also rebuilt
		// below on each resume to pick up changes made elsewhere.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mAccountValidationNotificationReceiver,
				new IntentFilter("ACCOUNT_VALIDATION_NOTIFICATION"));

		setToolbarItems(getToolbarItems());
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mAccountValidationNotificationReceiver);
	}

	@Override
	public void setContentView(int layoutResID) {
		VPLog.d(_TAG, "--- Start setContentView ---");
		super.setContentView(layoutResID);

		// R.id.toolbar can only be found after the layout is inflated; the call made earlier in
		// onResume finds no toolbar if no layout is set yet, and only logs a warning.
		setToolbarItems(getToolbarItems());
	}

	@Override
	public void onBackPressed() {
		VPLog.d(_TAG, "--- Start onBackPressed ---");
		// The keyboard is hidden first so it does not stay open over whatever screen the press
		// reveals.
		KeyboardHelper.hide(this);

		boolean handled = false;

		// Walks the visible top-level fragments whose class names contain "org.vp"; the first step
		// that consumes the press sets handled, and the default back behaviour runs only when no
		// step did.
		if (getSupportFragmentManager() != null
				&& getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {

				if (fragment != null
						&& fragment.isVisible()
						&& fragment.getClass().getName()
								.contains("org.vp")) {
					// pop the fragment or pop the backstack.

					VPLog.d(_TAG, "Fragment is "
							+ fragment.getClass().getName());

					// A visible app child (other than ListingDetailFragment) is closed before its
					// parent: by popping the child back stack if it has entries, otherwise by
					// removing the child with the slide-down animation.
					if (fragment.getChildFragmentManager().getFragments() != null) {

						for (Fragment childFragment : fragment
								.getChildFragmentManager().getFragments()) {
							if (childFragment != null
									&& childFragment.isVisible()
									&& childFragment.getClass().getName()
											.contains("org.vp")) {
								// do not pop ListingDetail

								if (!childFragment
										.getClass()
										.getName()
										.equals("org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment")) {

									VPLog.d(_TAG, "Removing child fragment "
											+ childFragment.getClass()
													.getName());

									if (fragment.getChildFragmentManager()
											.getBackStackEntryCount() > 0) {

										VPLog.d(_TAG, "popping backstack");

										fragment.getChildFragmentManager()
												.popBackStack();
									} else {
										VPLog.d(_TAG, "removing fragment");

										fragment.getChildFragmentManager()
												.beginTransaction()
												.setCustomAnimations(
														R.anim.do_nothing,
														R.anim.slide_down_to_bottom)
												.remove(childFragment)
												.commit();
									}
									handled = true;
									break;
								}
							}
						}

						if (!handled) {
							VPLog.d(_TAG,
									"Child fragments found but none were popped or removed");
						} else {
							// Leaves the outer loop once a child fragment consumed the press.
							break;
						}
					} else {
						VPLog.d(_TAG, "No child fragments found");
					}

					// With no child closed, the activity back stack is popped if it has entries,
					// which also undoes fragments added with addToBackStack, such as the login
					// fragment.
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						VPLog.d(_TAG, "Popping backstack");

						getSupportFragmentManager().popBackStack();
						handled = true;
						break;
					} else {
						// no backstack entries, find the fragment and remove it
						VPLog.d(_TAG,
								"Removing fragment "
										+ fragment.getClass().getName());

						getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.do_nothing,
										R.anim.slide_down_to_bottom)
								.remove(fragment).commit();

						// commit is asynchronous; running pending transactions here removes the
						// fragment now, so the scan below no longer counts it as visible.
						getSupportFragmentManager().executePendingTransactions();

						// If another visible fragment remains the press is consumed; otherwise the
						// loop moves to the next fragment. With a single app fragment and empty
						// back stacks, the fragment is removed, handled stays false and
						// super.onBackPressed also runs.
						boolean noMoreFragmentsRemain = true;

						for (Fragment remainingFragment : getSupportFragmentManager()
								.getFragments()) {
							if (remainingFragment != null && remainingFragment.isVisible()) {
								noMoreFragmentsRemain = false;
								break;
							}
						}

						// keep looking while no visible fragment remains
						if (!noMoreFragmentsRemain) {
							handled = true;
							break;
						}
					}
				}
			}
		}

		if (!handled) {
			VPLog.d(_TAG, "super.onBackPressed");
			super.onBackPressed();
		}
	}

	/**
	 * Builds five new views in order contact, spacer, search, spacer, account; the contact icon
	 * shows the agent photo when DataManager holds a valid URL and a default drawable otherwise.
	 * Fresh views are made on each call, which is why setToolBarItems clears the container first.
	 */
	public ArrayList<View> getToolbarItems() {
		VPLog.d(_TAG, "--- Start getToolbarItems ---");
		String photoUrl = DataManager.getInstance().getClientAgentImage();
		VPToolbarIcon iconContact;

		if (StringHelper.isStringValid(photoUrl)) {
			iconContact = createToolbarIconWithPhotoUrl(photoUrl, "contact");
		} else {
			iconContact = createToolbarIcon(R.drawable.contact_off2, "contact",
					false);
		}

		iconContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactClicked();
			}
		});

		VPToolbarIcon iconSearch = createToolbarIcon(R.drawable.homefinder_off,
				"search", false);
		iconSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchClicked();
			}
		});

		VPToolbarIcon iconAccount = createToolbarIcon(
				R.drawable.logo_transparent, "account", false);
		iconAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkForLogin();
			}
		});

		ArrayList<View> toolbarItemList = new ArrayList<View>();
		toolbarItemList.add(iconContact);
		toolbarItemList.add(createEmptyToolbarIcon());
		toolbarItemList.add(iconSearch);
		toolbarItemList.add(createEmptyToolbarIcon());
		toolbarItemList.add(iconAccount);

		return toolbarItemList;
	}

	/**
	 * Sets toolbar icons with a list of views.
	 * 
	 * @param toolbarItems views to place in the toolbar
	 */
	public void setToolBarItems(ArrayList<View> toolbarItems) {
		VPLog.d(_TAG, "--- Start setToolbarItems ---");
		ViewGroup toolbarContainer = (ViewGroup) findViewById(R.id.toolbar);

		if (toolbarContainer != null) {
			toolbarContainer.removeAllViews();
			// The toolbar colour comes from the app default "TOOLBAR_COLOR", with Color.BLACK
			// passed as the fallback to ColorHelper.parseColor.
			toolbarContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("TOOLBAR_COLOR"), Color.BLACK));

			for (View view : toolbarItems) {
				toolbarContainer.addView(view);
			}
		} else {
			VPLog.w(_TAG, "toolbarContainer is null");
		}
	}

	private void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
		VPLog.d(_TAG, "--- Start removeFragment ---");
		fragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.do_nothing, R.anim.slide_down_to_bottom).remove(fragment).commit();
	}

	/**
	 * Both spellings end in setToolBarItems; onResume, setContentView and reloadToolbarItems call
	 * this one, successfulLogin calls the other directly.
	 */
	public void setToolbarItems(ArrayList<View> toolbarItems) {
		setToolBarItems(toolbarItems);
	}

	/**
	 * Picasso fills the icon image asynchronously, showing download_error if the load fails; every
	 * caller here passes false for isSelected.
	 */
	private VPToolbarIcon createToolbarIcon(int imageResourceId, String text,
			boolean isSelected) {
		VPLog.d(_TAG, "--- Start createToolbarIcon ---");
		VPToolbarIcon toolbarIcon = new VPToolbarIcon(this);
		toolbarIcon.setSelected(isSelected);

		Picasso.with(this).load(imageResourceId).error(R.drawable.download_error).into(toolbarIcon.getIconImageView());

		toolbarIcon.setIconText(text);

		return toolbarIcon;
	}

	private VPToolbarIcon createToolbarIconWithPhotoUrl(String photoUrl,
			String text) {
		VPLog.d(_TAG, "--- Start createToolbarIconWithPhotoUrl ---");
		VPToolbarIcon toolbarIcon = new VPToolbarIcon(this);
		toolbarIcon.setSelected(false);

		// The remote photo is resized to a 28dp square, centre-cropped to fill it, then cut to a
		// circle.
		Picasso.with(this)
				.load(photoUrl)
				.error(R.drawable.download_error)
				.resize(VPUtil.dpToPx(28, getResources()),
						VPUtil.dpToPx(28, getResources())).centerCrop()
				.transform(new CropCircleTransformation())
				.into(toolbarIcon.getIconImageView());

		toolbarIcon.setIconText(text);

		return toolbarIcon;
	}

	public void contactClicked() {
		VPLog.d(_TAG, "--- Start contactClicked ---");
		gaTrackEvent("Contact Toolbar Item Tap", "Contact Toolbar Item");

		Intent intent = new Intent(this, ConnectActivity.class);
		// CLEAR_TOP brings an existing ConnectActivity forward by clearing activities above it;
		// finish also closes this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void searchClicked() {
		VPLog.d(_TAG, "--- Start searchClicked ---");
		gaTrackEvent("Search Toolbar Item Tap", "Search Toolbar item");

		Intent intent = new Intent(this, DefaultActivity.class);
		// NEW_TASK with CLEAR_TASK empties the whole task, leaving DefaultActivity as its only
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void checkForLogin() {
		VPLog.d(_TAG, "--- Start checkForLogin ---");
		gaTrackEvent("Account Toolbar Item Tap", "Account Toolbar Item Tap");

		// A valid client id is treated as logged in and opens AccountActivity; otherwise the login
		// fragment is shown over activity_main_container.
		String id = DataManager.getInstance().getClientId();

		if (StringHelper.isStringValid(id)) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			PAAccountLoginFragment loginFragment = PAAccountLoginFragment
					.newInstance(false);

			// Animations are enter slide-up, no exit, no pop-enter, pop-exit slide-down; the back
			// stack entry lets onBackPressed pop the login fragment.
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0,
							R.anim.slide_down_to_bottom)
					.add(R.id.activity_main_container, loginFragment,
							PAAccountLoginFragment.class.getName())
					.addToBackStack(null).commit();
		}
	}

	private View createEmptyToolbarIcon() {
		VPLog.d(_TAG, "--- Start createEmptyToolbarIcon ---");
		View space = new View(this);
		// Zero size with weight 1 lets the parent, if it is a LinearLayout, share its spare width
		// equally between the two spacers, spreading the three icons across the bar.
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
				0, 0);
		spaceParams.weight = 1;
		space.setLayoutParams(spaceParams);
		return space;
	}

	public void reloadToolbarItems() {
		VPLog.d(_TAG, "--- Start reloadToolbarItems ---");
		setToolbarItems(getToolbarItems());
	}

	/**
	 * GA track event
	 */
	public void gaTrackEvent(String category, String action) {
		// Nothing is sent when "GA_ACCOUNT" is empty. The category is always _GA_TAG, the category
		// argument becomes the action and the action argument the label: contactClicked sends
		// "UniversalActivity" / "Contact Toolbar Item Tap" / "Contact Toolbar Item".
		if (AppDefaults.getInstance().getAppValueAsString("GA_ACCOUNT")
				.length() > 0) {
			Tracker mTracker = ((VPPublicApplication) getApplication())
					.getDefaultTracker();

			if (mTracker != null) {
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(_GA_TAG).setAction(category)
						.setLabel(action).build());
			} else {
				VPLog.w(_TAG, "mTracker is null");
			}
		}
	}

	public void flashBrandedMessage(final View container, String message) {
		// Same message display with no follow-up callback.
		flashBrandedMessage(container, message, null);
	}

	public void flashBrandedMessage(final View container, String message,
			final VPCallback callback) {
		VPLog.d(_TAG, "--- Start flashBrandedMessage ---");
		ProgressBarHelper.showMessage(container, message);

		// The message stays for 2000 ms, is then hidden on the container's thread, and only
		// afterwards is the callback invoked with null.
		container.postDelayed(new Runnable() {

			@Override
			public void run() {
				ProgressBarHelper.hide(container);
				if (callback != null) {
					callback.onPostExecute(null);
				}
			}
		}, 2000);
	}

	public void successfulLogin() {
		// Rebuilding picks up the agent photo stored after login, switching the contact icon from
		// the default drawable to the round photo.
		setToolBarItems(getToolbarItems());
	}
}

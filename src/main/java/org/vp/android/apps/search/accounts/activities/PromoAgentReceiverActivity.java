package org.vp.android.apps.search.accounts.activities;

import android.net.Uri;
import android.os.Bundle;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.VPChangePasswordFragment;
import org.vp.android.apps.search.accounts.helpers.CollectionsManager;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;

public class PromoAgentReceiverActivity extends UniversalActivity
        implements VPChangePasswordFragment.OnFragmentInteractionListener,
        PAAccountLoginFragment.OnFragmentInteractionListener {
    /**
     *  Lifecycle Methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_promo_agent_receiver);

        // With no intent there is no link to hand off, so the activity closes right away.
        if (getIntent() != null) {
        	AppDefaults.getInstance().handleUniversalLink(this, getIntent().getData());
        } else {
        	finish();
		}
    }

    /**
     * The new password of a first-time collection link is set: the collection manager goes on.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        AppDefaults.getInstance().getCollectionsManager().changeSuccess(this);
    }

    /**
     * A collection link opened while logged out: after the login the collection manager checks
     * the link's access for the now logged-in contact.
     */
    @Override
    public void loginSuccess() {
        CollectionsManager collectionsManager = AppDefaults.getInstance().getCollectionsManager();
        collectionsManager.checkAccess(this, collectionsManager.getDsID(), DataManager.getInstance().getClientId());
    }

    /** Cancelling the login leaves the link unopened and closes the screen. */
    @Override
    public void loginCancel() {
        finish();
    }
}

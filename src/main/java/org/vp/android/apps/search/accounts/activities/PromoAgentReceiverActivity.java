package org.vp.android.apps.search.accounts.activities;

import android.os.Bundle;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.AppDefaults;

public class PromoAgentReceiverActivity extends UniversalActivity {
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
}

/*
 * Shows the search notification fragment on its own screen by replacing the contents of
 * R.id.activity_main_container. The fragment slides up from the bottom when added and slides down
 * when popped. The replace runs on every onCreate, including after recreation, so it swaps out any
 * fragment the manager restored.
 */
package org.vp.android.apps.search.connect.activities;

import android.os.Bundle;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;

public class PASearchNotificationActivity extends UniversalActivity {

    private static final String _TAG = PASearchNotificationActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        //Add the search notification view
        setContentView(R.layout.activity_pa_search_notification);

        PASearchNotificationFragment f = PASearchNotificationFragment.newInstance();
        // The two zeros mean no animation for the exit and pop-enter transitions.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_from_bottom,
                0,0,
                R.anim.slide_down_to_bottom)
                .replace(R.id.activity_main_container,f,
                        PASearchNotificationFragment.class.getName()).commit();



    }
}

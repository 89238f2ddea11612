/*
 * Shows one agent's detail fragment in its own screen, using the agent code passed in the
 * launching intent, and adds that fragment only on first creation. The activity is the listener
 * for the detail, login, listing-detail and table-picker fragments. Most of their callbacks do
 * nothing here, but addToMyContacts stores the agent map before asking AddressBookHelper to add
 * it, so the permission result handler can add that same agent later. Saved state keeps the agent
 * code in the bundle and the contact map in InstanceStateHelper under a fresh key, which restore
 * reads back once and then deletes.
 */
package org.vp.android.apps.search.connect.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AddressBookHelper;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.connect.fragments.PAAgentDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

/*
This activity wraps the PAAgentDetailFragment within an activity
so the fragment can be reused outside its usual host.
 */
public class PAAgentDetailActivity extends UniversalActivity
        implements PAAgentDetailFragment.OnFragmentInteractionListener,
        PAAccountLoginFragment.OnFragmentInteractionListener,
        ListingDetailFragment.OnFragmentInteractionListener,
        VPTablePickerFragment.OnFragmentInteractionListener {

    private static final String _TAG = PAAgentDetailActivity.class.getName();

    /**
     * Agent code handed to the detail fragment. It stays null when the intent lacks ARG_CD_AGENT,
     * and newInstance then receives null.
     */
    private String cd_Agent;

    /**
     * Intent extra key that callers must use to pass the agent code to this activity.
     */
    public static final String ARG_CD_AGENT = "ARG_CD_AGENT";

    /**
     * Agent map from the last addToMyContacts call. It is kept so the contacts permission result
     * can add the same agent after the user answers the prompt, and it is saved across recreation
     * through InstanceStateHelper.
     */
    private HashMap<String,Object> addToMyContactsAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check for an intent when created
        Intent intent = getIntent();
        // Without the extra, cd_Agent is left unset; onRestoreInstanceState may later replace it,
        // but only after the fragment below was created.
        if (intent != null && intent.hasExtra(ARG_CD_AGENT)) {
            this.cd_Agent = intent.getStringExtra(ARG_CD_AGENT);
        }

        // The layout must supply R.id.fragment_container, which the transaction below targets.
        setContentView(R.layout.activity_pa_agent_detail);

        //Add the PAAgentDetailFragment to the screen container; after recreation the fragment
        //manager has already restored it.
        if (savedInstanceState == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            PAAgentDetailFragment pafrag = PAAgentDetailFragment.newInstance(this.cd_Agent,true);
            // Tagging with the class name lets the fragment be found by tag, and the add is
            // skipped on recreation so no second copy is stacked on the restored one.
            fm.beginTransaction().add(R.id.fragment_container,pafrag,PAAgentDetailFragment.class.getName()).commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A new key is made on every save, and only the key goes into the bundle. The HashMap
        // itself is stored by InstanceStateHelper under that key.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        savedInstanceState.putString("INSTANCE_STATE_KEY",instanceStateKey);

        if (this.cd_Agent != null) {
            savedInstanceState.putString("cd_Agent",this.cd_Agent);
        }

        if (this.addToMyContactsAgent != null) {
            InstanceStateHelper.saveHashMap(this,instanceStateKey,"addToMyContactsAgent",this.addToMyContactsAgent);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        if (savedInstanceState.containsKey("cd_Agent")) {
            this.cd_Agent = savedInstanceState.getString("cd_Agent");
        }

        // The stored map is read back and then deleted, so each key is used once. Removing the key
        // from the bundle stops another pass over this bundle from looking up the deleted entries.
        if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

            //Restore to local variables;
            this.addToMyContactsAgent = InstanceStateHelper.restoreHashMap(this,instanceStateKey,"addToMyContactsAgent");

            //Delete from instanceStateHelper Memory
            InstanceStateHelper.deleteWithInstanceStateKey(this,instanceStateKey);

            //Remove the key from the saved instance state bundle
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }
    }

    /**
     * These four callbacks do nothing: this host has nothing to update when the detail fragment
     * reports view creation, modal changes or favorite toggles.
     */
    @Override
    public void paAgentDetailFragmentViewCreated() {}

    @Override
    public void modalFragmentAdded() {}

    @Override
    public void modalFragmentRemoved() {}

    @Override
    public void didToggleAFavorite() {}

    /**
     * On a grant, the agent stored by addToMyContacts is added, so that call must come before the
     * request for the right agent to be used. An empty grantResults array, as on a cancelled
     * request, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        VPLog.d(_TAG,"--- start onRequestPermissionsResult ---");

        switch (requestCode) {
            // Contacts permission request
            case AddressBookHelper.REQUEST_CODE_ASK_WRITE_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    AddressBookHelper.addContactToAddressBook(this,this.addToMyContactsAgent);

                } else {
                    // permission denied
                    DialogHelper.showAlert(this,"Add contact denied.",null);
                }
            } break;

            default:
                // Other request codes are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * The agent is stored before AddressBookHelper runs, because the permission result handler
     * reads this field rather than receiving the agent again.
     */
    @Override
    public void addToMyContacts(HashMap<String, Object> agent) {

        VPLog.d(_TAG,"--- Sart addToMyContacts ---");

        this.addToMyContactsAgent = agent;

        AddressBookHelper.addToMyContacts(this,agent);
    }

    @Override
    public void didCloseListingDetail() {
        // Pops the back-stack entry named after ListingDetailFragment together with every entry
        // above it, because the pop is inclusive.
        this.getSupportFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * A successful login closes the whole activity with the slide-out animation, rather than
     * returning to the detail fragment.
     */
    @Override
    public void loginSuccess() {
        //PAAgentDetailActivity is a host for PAAgentDetailFragment.
        done();
    }

    @Override
    public void loginCancel() {
        // Calls the inherited back handling directly, so a cancelled login behaves like a back
        // press.
        super.onBackPressed();
    }

    /**
     * Forwards a picked value to the login fragment, found by its class-name tag. If no such
     * fragment is present, the value is dropped.
     */
    @Override
    public void pickedValue(HashMap<String, Object> value) {
        // The agent picker is opened by the login fragment's registration form.
        PAAccountLoginFragment fragment = (PAAccountLoginFragment) getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        if (fragment != null) {
            fragment.pickedValue(value);
        }
    }

    private void done() {
        this.finish();
        // overridePendingTransition must follow finish to take effect. Here it leaves the screen
        // below in place and slides this one out downward.
        overridePendingTransition(R.anim.do_nothing,R.anim.slide_out_to_bottom);
    }
}

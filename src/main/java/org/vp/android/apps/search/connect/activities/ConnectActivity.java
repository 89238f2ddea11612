/*
 * Runs a connect screen with a tab strip above one fragment container, switching among company,
 * offices, agent list and a single agent detail. Two strips exist: the logged-in one with an agent
 * tab is shown when hasPreferred is true, the other when it is false. Each didSelect method hides
 * the keyboard, returns early if its tab is already selected, restyles the buttons through setTab
 * and, when refreshContent is true, replaces the container's fragment. Setting selectedTab to -1
 * before one of these calls forces the restyle, which onCreate and the fragment callbacks rely on.
 * onSaveInstanceState writes the tab, flags and strip visibility, and onCreate reads them back.
 */
package org.vp.android.apps.search.connect.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AddressBookHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.connect.fragments.PAAgentDetailFragment;
import org.vp.android.apps.search.connect.fragments.PAAgentsFragment;
import org.vp.android.apps.search.connect.fragments.PACompanyFragment;
import org.vp.android.apps.search.connect.fragments.PAOfficesFragment;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class ConnectActivity extends UniversalActivity implements
        PAAgentDetailFragment.OnFragmentInteractionListener,
        PAAccountLoginFragment.OnFragmentInteractionListener,
        PAAgentsFragment.OnFragmentInteractionListener,
        VPTablePickerFragment.OnFragmentInteractionListener,
        ListingDetailFragment.OnFragmentInteractionListener,
        PAOfficesFragment.OnFragmentInteractionListener {
    private static final String _TAG = ConnectActivity.class.getName();
    /**
     * Tab indices stored in selectedTab and in the saved state; selectedTab also holds -1, meaning
     * no tab is selected, so the next didSelect call will not return early.
     */
    private static final int TAB_COMPANY = 0;
    private static final int TAB_OFFICES = 1;
    private static final int TAB_AGENTS = 2;
    private static final int TAB_AGENT = 3;
    // view objects
    private View loggedInTabs;
    private View notLoggedInTabs;
    private TextView loggedInCompanyButton;
    private TextView loggedInOfficesButton;
    private TextView loggedInAgentsButton;
    private TextView loggedInAgentButton;
    private TextView companyButton;
    private TextView officesButton;
    private TextView agentsButton;

    /**
     * Parsed once in onCreate from DEFAULT_ICON_TINT; setTab uses it as text color for the
     * selected tab and as background color for the others.
     */
    private int tintedColor;
    /**
     * Guard shared by every didSelect method and setTabs; an unchanged value makes those calls
     * skip restyling and fragment loading.
     */
    private int selectedTab;
    /**
     * Decides which tab strip is shown; only setTabs recomputes it from DataManager, otherwise it
     * comes from the saved state.
     */
    private boolean hasPreferred;
    /**
     * When true, both agents buttons are hidden and setTabs falls back to the offices tab instead
     * of the agents tab.
     */
    private boolean hidesAgents;
    /**
     * Agent passed to addToMyContacts, held so the write-contacts permission result can still add
     * it; across recreation it is stored through InstanceStateHelper rather than in the Bundle.
     */
    private HashMap<String, Object> addToMyContactsAgent;

    // Activity overrides ****************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restore order matters: hasPreferred and hidesAgents are read before any tab method runs,
        // because those methods pick the strip and default tab from them.
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);

        // get defaults
        tintedColor = Color.parseColor(AppDefaults.getInstance()
                .getAppValueAsString("DEFAULT_ICON_TINT"));

        // set content view
        setContentView(R.layout.activity_connect);

        // setup objects
        loggedInTabs = findViewById(R.id.loggedInTabs);
        notLoggedInTabs = findViewById(R.id.notLoggedInTabs);
        loggedInCompanyButton = (TextView) findViewById(R.id.loggedIncompanyButton);
        loggedInOfficesButton = (TextView) findViewById(R.id.loggedInOfficesButton);
        loggedInAgentsButton = (TextView) findViewById(R.id.loggedInAgentsButton);
        loggedInAgentButton = (TextView) findViewById(R.id.loggedInAgentButton);
        companyButton = (TextView) findViewById(R.id.companyButton);
        officesButton = (TextView) findViewById(R.id.officesButton);
        agentsButton = (TextView) findViewById(R.id.agentsButton);

        // set button listeners
        loggedInCompanyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks pass true, so choosing a tab also loads its fragment; restores and
                // fragment callbacks pass false to restyle only.
                didSelectCompanyTab(true);
            }
        });
        loggedInOfficesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectOfficesTab(true);
            }
        });
        loggedInAgentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectAgentsTab(true);
            }
        });
        loggedInAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectAgentTab(true);
            }
        });
        // The strip without a preferred agent has only company, offices and agents buttons, wired
        // to the same handlers as the logged-in strip.
        companyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectCompanyTab(true);
            }
        });
        officesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectOfficesTab(true);
            }
        });
        agentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectAgentsTab(true);
            }
        });

        // restore saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            // The key points to data kept outside the Bundle; the map is read, the stored entries
            // are deleted, and the key is removed so it is not read again.
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            addToMyContactsAgent = InstanceStateHelper.restoreHashMap(this, instanceStateKey, "addToMyContactsAgent");
            InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("hasPreferred")) {
            hasPreferred = savedInstanceState.getBoolean("hasPreferred");
        }
        // Default comes from whether the HIDES_AGENTS app value is a valid string; a saved value,
        // when present, overrides it.
        hidesAgents = StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("HIDES_AGENTS"));
        if (savedInstanceState != null && savedInstanceState.containsKey("hidesAgents")) {
            hidesAgents = savedInstanceState.getBoolean("hidesAgents");
        }
        if (hidesAgents == true) {
            loggedInAgentsButton.setVisibility(View.GONE);
            agentsButton.setVisibility(View.GONE);
        }
        // The default passed to getInt is never used because containsKey was checked first;
        // hasPreferred only changes which unused default is given.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedTab")) {
            if (hasPreferred) {
                selectedTab = savedInstanceState.getInt("selectedTab", TAB_AGENT);
            } else {
                selectedTab = savedInstanceState.getInt("selectedTab", TAB_AGENTS);
            }
            // selectedTab is reset to -1 so the guard in each tab method passes; false restyles
            // without replacing the fragment, since the fragment manager restores the container
            // itself. Example: saved 2 becomes -1, then didSelectAgentsTab(false) styles the
            // agents tab and sets it back to 2. A value matching no case is kept as is with no
            // restyle.
            switch (selectedTab) {
                case TAB_COMPANY:
                    selectedTab = -1;
                    didSelectCompanyTab(false);
                    break;
                case TAB_OFFICES:
                    selectedTab = -1;
                    didSelectOfficesTab(false);
                    break;
                case TAB_AGENTS:
                    selectedTab = -1;
                    didSelectAgentsTab(false);
                    break;
                case TAB_AGENT:
                    selectedTab = -1;
                    didSelectAgentTab(false);
                    break;
            }
        } else {
            // With no saved state this is a first launch, so setTabs picks the default tab and
            // loads its fragment; with saved state it only restyles.
            setTabs(savedInstanceState != null ? false : true);
        }
        // Applied after the tab methods, which always make one strip visible, so strips hidden by
        // a modal fragment stay hidden after recreation; any saved value other than VISIBLE
        // becomes GONE.
        if (savedInstanceState != null && savedInstanceState.containsKey("loggedInTabs.visibility")) {
            if (savedInstanceState.getInt("loggedInTabs.visibility") != View.VISIBLE) {
                loggedInTabs.setVisibility(View.GONE);
            } else {
                loggedInTabs.setVisibility(View.VISIBLE);
            }
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("notLoggedInTabs.visibility")) {
            if (savedInstanceState.getInt("notLoggedInTabs.visibility") != View.VISIBLE) {
                notLoggedInTabs.setVisibility(View.GONE);
            } else {
                notLoggedInTabs.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first and pops the back stack or finishes; afterwards each non-null fragment
        // still held by the manager that implements OnBackPressedListener is told about the press.
        VPLog.d(_TAG, "--- Sart onBackPressed ---");
        // back button went pressed, call super
        super.onBackPressed();

        // now let's get all the fragments
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {

            // process only fragments which implement OnBackPressedListener
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment instanceof OnBackPressedListener) {
                    ((OnBackPressedListener) fragment).onBackPressed();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fresh key is generated on each save; the agent map is written under it only when
        // non-null, while every other value goes straight into the Bundle.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        outState.putBoolean("hasPreferred", hasPreferred);
        outState.putInt("selectedTab", selectedTab);
        if (addToMyContactsAgent != null) {
            InstanceStateHelper.saveHashMap(this, instanceStateKey, "addToMyContactsAgent", addToMyContactsAgent);
        }
        // Raw visibility ints are saved so onCreate can put back a strip hidden by
        // modalFragmentAdded.
        outState.putInt("loggedInTabs.visibility", loggedInTabs.getVisibility());
        outState.putInt("notLoggedInTabs.visibility", notLoggedInTabs.getVisibility());
        outState.putBoolean("hidesAgents", hidesAgents);
    }

    // Activity interface with fragments ****************************************

    @Override
    public void addToMyContacts(HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Sart addToMyContacts ---");
        // Saved before the helper call so onRequestPermissionsResult can add the same agent once
        // write-contacts permission is granted.
        addToMyContactsAgent = agent;
        AddressBookHelper.addToMyContacts(this, agent);
    }

    @Override
    public void paAgentDetailFragmentViewCreated() {
        VPLog.d(_TAG, "--- start paAgentDetailFragmentViewCreated ---");
        VPLog.d(_TAG, "selectedTab: " + selectedTab);
        // reset the selection so the tabs get applied again
        if (selectedTab == TAB_AGENT) {
            selectedTab = -1;
            setTabs(false);
        }
    }

    @Override
    public void paAgentsFragmentViewCreated() {
        VPLog.d(_TAG, "--- start paAgentsFragmentViewCreated ---");
        // Reset unconditionally, so the agents tab is restyled each time that fragment creates its
        // view; false keeps the fragment from being replaced again and, by the condition in
        // didSelectAgentsTab, sends no analytics event.
        selectedTab = -1;
        didSelectAgentsTab(false);
    }

    @Override
    public void modalFragmentAdded() {
        VPLog.d(_TAG, "--- start modalFragmentAdded ---");
        // Both strips are hidden while a modal fragment is up; showTabs afterwards shows only the
        // strip that matches hasPreferred.
        hideTabs();
    }

    @Override
    public void modalFragmentRemoved() {
        VPLog.d(_TAG, "--- start modalFragmentRemoved ---");
        showTabs();
    }

    @Override
    public void didToggleAFavorite() {

    }

    /**
     * The write-contacts request code adds the agent saved by addToMyContacts; any other code is
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VPLog.d(_TAG, "--- start onRequestPermissionsResult ---");
        switch (requestCode) {
            // write contact permission request
            case AddressBookHelper.REQUEST_CODE_ASK_WRITE_CONTACTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, continue to add contact
                    AddressBookHelper.addContactToAddressBook(this, addToMyContactsAgent);
                } else {

                    // user rejected permissions, let them know
                    DialogHelper.showAlert(this, "Add contact denied.", null);
                }
                // Handled here and not passed on; with an empty result array, as on cancel, the
                // denial alert is shown.
                return;
            default:
                // Request codes other than write contacts go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    // local methods ****************************************

    private void didSelectOfficesTab(boolean refreshContent) {
        VPLog.d(_TAG, "--- start didSelectOfficesTab ---");
        KeyboardHelper.hide(this);
        // Choosing the offices tab while it is already selected only hides the keyboard; no event
        // is sent and no fragment is replaced.
        if (selectedTab != TAB_OFFICES) {
            selectedTab = TAB_OFFICES;

            // add analytic
            if (AppDefaults.getInstance().usesLeadBoosterTracking()) {

                // load intent
                Intent intent = new Intent(getString(R.string.leadbooster_broadcast_event));
                // The event code, type string and an empty data map go in a local broadcast with
                // the action read from leadbooster_broadcast_event; unlike the agents tab, this is
                // sent even when refreshContent is false.
                intent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                intent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.searchedOffices");
                intent.putExtra("EXTRA_LEADBOOSTER_DATA", new HashMap<String, Object>());

                // send intent
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // The logged-in strip restyles four buttons and the other strip three, so only buttons
            // of the visible strip change.
            if (hasPreferred) {
                loggedInTabs.setVisibility(View.VISIBLE);
                notLoggedInTabs.setVisibility(View.GONE);
                setTab(loggedInAgentButton, false);
                setTab(loggedInAgentsButton, false);
                setTab(loggedInOfficesButton, true);
                setTab(loggedInCompanyButton, false);
                if (refreshContent) {
                    PAOfficesFragment fragment = PAOfficesFragment.newInstance();
                    // replace is not added to the back stack, and the tag is the class name, the
                    // same scheme findFragmentByTag uses in pickedValue.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAOfficesFragment.class.getName())
                            .commit();
                }
            } else {
                loggedInTabs.setVisibility(View.GONE);
                notLoggedInTabs.setVisibility(View.VISIBLE);
                setTab(agentsButton, false);
                setTab(companyButton, false);
                setTab(officesButton, true);
                if (refreshContent) {
                    PAOfficesFragment fragment = PAOfficesFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAOfficesFragment.class.getName())
                            .commit();
                }
            }
        }
    }

    private void didSelectCompanyTab(boolean refreshContent) {
        VPLog.d(_TAG, "--- start didSelectCompanyTab ---");
        KeyboardHelper.hide(this);
        // Same guard and strip handling as the offices tab, but no analytics event is sent for the
        // company tab.
        if (selectedTab != TAB_COMPANY) {
            selectedTab = TAB_COMPANY;
            if (hasPreferred) {
                loggedInTabs.setVisibility(View.VISIBLE);
                notLoggedInTabs.setVisibility(View.GONE);
                setTab(loggedInAgentButton, false);
                setTab(loggedInAgentsButton, false);
                setTab(loggedInOfficesButton, false);
                setTab(loggedInCompanyButton, true);
                if (refreshContent) {
                    // Tagged with its class name so pickedValue can find this fragment and pass it
                    // picker values.
                    PACompanyFragment fragment = PACompanyFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PACompanyFragment.class.getName())
                            .commit();
                }
            } else {
                loggedInTabs.setVisibility(View.GONE);
                notLoggedInTabs.setVisibility(View.VISIBLE);
                setTab(agentsButton, false);
                setTab(companyButton, true);
                setTab(officesButton, false);
                if (refreshContent) {
                    PACompanyFragment fragment = PACompanyFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PACompanyFragment.class.getName())
                            .commit();
                }
            }
        }
    }

    private void didSelectAgentsTab(boolean refreshContent) {
        // A null office id gives the unfiltered agent list.
        didSelectAgentsTab(refreshContent, null);
    }

    private void didSelectAgentsTab(boolean refreshContent, String officeId) {
        VPLog.d(_TAG, "--- start didSelectAgentsTab ---");
        KeyboardHelper.hide(this);
        // When the agents tab is already selected the call does nothing, so moveToOfficeAgents
        // cannot switch to another office's agents while this tab is showing.
        if (selectedTab != TAB_AGENTS) {
            selectedTab = TAB_AGENTS;

            // add analytic; only when the list is loaded, so neither the restyle that
            // paAgentsFragmentViewCreated asks for nor a restore sends it a second time
            if (refreshContent && AppDefaults.getInstance().usesLeadBoosterTracking()) {

                // load intent
                Intent intent = new Intent(getString(R.string.leadbooster_broadcast_event));
                intent.putExtra("EXTRA_LEADBOOSTER_EVENT", 3);
                intent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.searchedAgents");
                intent.putExtra("EXTRA_LEADBOOSTER_DATA", new HashMap<String, Object>());

                // send intent
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            if (hasPreferred) {
                loggedInTabs.setVisibility(View.VISIBLE);
                notLoggedInTabs.setVisibility(View.GONE);
                setTab(loggedInAgentButton, false);
                setTab(loggedInAgentsButton, true);
                setTab(loggedInOfficesButton, false);
                setTab(loggedInCompanyButton, false);
                if (refreshContent) {
                    // The office id is used only when StringHelper.isStringValid accepts it;
                    // otherwise the plain list is built, so a null or rejected id gives all
                    // agents.
                    PAAgentsFragment fragment = StringHelper.isStringValid(officeId) ? PAAgentsFragment.newInstance(officeId) : PAAgentsFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAAgentsFragment.class.getName())
                            .commit();
                }
            } else {
                loggedInTabs.setVisibility(View.GONE);
                notLoggedInTabs.setVisibility(View.VISIBLE);
                setTab(agentsButton, true);
                setTab(companyButton, false);
                setTab(officesButton, false);
                if (refreshContent) {
                    PAAgentsFragment fragment = StringHelper.isStringValid(officeId) ? PAAgentsFragment.newInstance(officeId) : PAAgentsFragment.newInstance();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAAgentsFragment.class.getName())
                            .commit();
                }
            }
        }
    }

    private void didSelectAgentTab(boolean refreshContent) {
        VPLog.d(_TAG, "--- start didSelectAgentTab ---");
        KeyboardHelper.hide(this);
        if (selectedTab != TAB_AGENT) {
            // selectedTab is set only in the preferred branch; the other strip has no agent
            // button, so there all three buttons show as unselected and selectedTab keeps its
            // earlier value.
            if (hasPreferred) {
                loggedInTabs.setVisibility(View.VISIBLE);
                notLoggedInTabs.setVisibility(View.GONE);
                selectedTab = TAB_AGENT;
                setTab(loggedInAgentButton, true);
                setTab(loggedInAgentsButton, false);
                setTab(loggedInOfficesButton, false);
                setTab(loggedInCompanyButton, false);
                if (refreshContent) {
                    // Built with false, the same argument setTabs uses for the agent detail it
                    // loads.
                    PAAgentDetailFragment fragment = PAAgentDetailFragment.newInstance(false);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAAgentDetailFragment.class.getName())
                            .commit();
                }
            } else {
                loggedInTabs.setVisibility(View.GONE);
                notLoggedInTabs.setVisibility(View.VISIBLE);
                setTab(agentsButton, false);
                setTab(companyButton, false);
                setTab(officesButton, false);
                if (refreshContent) {
                    PAAgentDetailFragment fragment = PAAgentDetailFragment.newInstance(false);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAAgentDetailFragment.class.getName())
                            .commit();
                }
            }
        }
    }

    private void hideTabs() {
        // Called by modalFragmentAdded; selectedTab is left alone so showTabs can bring the strip
        // back with the same selection.
        VPLog.d(_TAG, "--- start hideTabs ---");
        loggedInTabs.setVisibility(View.GONE);
        notLoggedInTabs.setVisibility(View.GONE);
    }

    private void showTabs() {
        VPLog.d(_TAG, "--- start showTabs ---");
        // Picks the strip from hasPreferred without touching button styles, which still reflect
        // selectedTab.
        if (hasPreferred) {
            loggedInTabs.setVisibility(View.VISIBLE);
            notLoggedInTabs.setVisibility(View.GONE);
        } else {
            loggedInTabs.setVisibility(View.GONE);
            notLoggedInTabs.setVisibility(View.VISIBLE);
        }
    }

    private void setTabs(boolean refreshContent) {
        VPLog.d(_TAG, "--- start setTabs ---");
        // With the agent tab already selected nothing runs, so hasPreferred is not recomputed;
        // callers set selectedTab to -1 first to force it.
        if (selectedTab != TAB_AGENT) {
            // A preferred agent exists when DataManager's client agent string is valid; this
            // selects the logged-in strip and makes the agent detail the default tab.
            hasPreferred = StringHelper.isStringValid(DataManager.getInstance().getClientAgent());
            if (hasPreferred) {
                loggedInTabs.setVisibility(View.VISIBLE);
                notLoggedInTabs.setVisibility(View.GONE);
                selectedTab = TAB_AGENT;
                setTab(loggedInAgentButton, true);
                setTab(loggedInAgentsButton, false);
                setTab(loggedInOfficesButton, false);
                setTab(loggedInCompanyButton, false);
                setTab(loggedInAgentsButton, false);
                if (refreshContent) {
                    PAAgentDetailFragment fragment = PAAgentDetailFragment.newInstance(false);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, PAAgentDetailFragment.class.getName())
                            .commit();
                }
            } else {
                loggedInTabs.setVisibility(View.GONE);
                notLoggedInTabs.setVisibility(View.VISIBLE);
                // Without a preferred agent the default is the agents tab, or offices when
                // hidesAgents is true, matching the hidden agents buttons. Example: hidesAgents
                // true gives selectedTab 1 with the offices button styled as selected.
                if (hidesAgents) {
                    selectedTab = TAB_OFFICES;
                    setTab(agentsButton, false);
                    setTab(officesButton, true);
                } else {
                    selectedTab = TAB_AGENTS;
                    setTab(agentsButton, true);
                    setTab(officesButton, false);
                }
                setTab(companyButton, false);
                if (refreshContent) {
                    // Fragment and tag are chosen together so the tag always names the class of
                    // the fragment added.
                    Fragment fragment;
                    String tag;
                    if (hidesAgents) {
                        fragment = PAOfficesFragment.newInstance();
                        tag = PAOfficesFragment.class.getName();
                    } else {
                        fragment = PAAgentsFragment.newInstance();
                        tag = PAAgentsFragment.class.getName();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, tag)
                            .commit();
                }
            }
        }
    }

    private void setTab(TextView button, boolean isSelected) {
        VPLog.d(_TAG, "--- Start setTab ---");
        // Selected tab shows white background with tinted text; unselected tabs invert it, tinted
        // background with white text.
        if (isSelected) {
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(tintedColor);
        } else {
            button.setBackgroundColor(tintedColor);
            button.setTextColor(Color.WHITE);
        }
    }

    // PAAccountLoginFragment overrides ****************************************

    @Override
    public void loginSuccess() {
        VPLog.d(_TAG, "--- Start loginSuccess ---");
        // well lets go back inside the contact now
        contactClicked();
    }

    @Override
    public void loginCancel() {
        VPLog.d(_TAG, "--- Start loginCancel ---");
        // well the user canceled login, let's back up
        super.onBackPressed();
    }

    // OfficesFragment overrides ****************************************

    @Override
    public void moveToOfficeAgents(String officeId) {
        VPLog.d(_TAG, "--- Start moveToOfficeAgents ---");
        // true loads an agents list filtered by this office; example: from the offices tab,
        // selectedTab goes from 1 to 2 and a PAAgentsFragment built with officeId replaces the
        // container.
        didSelectAgentsTab(true, officeId);
    }

    // TablePickerFragment overrides ****************************************

    @Override
    public void pickedValue(HashMap<String, Object> item) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        // figure out if there is a specific fragment to direct
        PAAccountLoginFragment accountLoginFragment = (PAAccountLoginFragment) getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        PACompanyFragment companyFragment = (PACompanyFragment) getSupportFragmentManager().findFragmentByTag(PACompanyFragment.class.getName());

        // call the select value method
        if (accountLoginFragment != null) {
            accountLoginFragment.pickedValue(item);
        } else if (companyFragment != null) {
            companyFragment.pickedValue(item);
        }
    }

    // ListingDetailFragmentListener **************************************
    @Override
    public void didCloseListingDetail() {

        // pop the listing detail back
        getSupportFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}

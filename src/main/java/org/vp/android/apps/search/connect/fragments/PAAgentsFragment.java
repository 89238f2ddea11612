/*
 * Lists agents, optionally limited to one office code, and lets the user search them, open a
 * profile, call or text an agent, or choose a preferred agent. Each query change or submit cancels
 * the pending loadAgents request and sends a new one; a successful response replaces the agents
 * list, and reloadData pushes it into a reused CellAdapter of AgentTableViewCell rows. The public
 * methods phoneClicked, txtClicked, callOrText, heartClicked and viewAgentProfile handle actions
 * for a single agent: they start dial or SMS intents, set the preferred agent on the server, or
 * swap in a detail or login fragment. The host learns of view creation and modal changes through
 * OnFragmentInteractionListener, and state survives recreation through the bundle plus
 * InstanceStateHelper.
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
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.AgentTableViewCell;

public class PAAgentsFragment extends Fragment {

    private static final String _TAG = PAAgentsFragment.class.getName();

    /**
     * Office code sent with every loadAgents request. It is null when the fragment was built by
     * the no-argument newInstance.
     */
    private String cd_Office;
    private SearchView searchBar;
    /**
     * Root view, inflated only once and returned again by later onCreateView calls. The listeners
     * and restore steps then run again on the same views.
     */
    private View mView;
    private RecyclerView cellList;
    /**
     * Last agent list received or restored. It is null until the first successful response and is
     * shared by loadAgents, reloadData and the save/restore code.
     */
    private ArrayList<HashMap<String,Object>> agents;

    /**
     * Agent code of the last opened profile. It is saved and restored with the other state.
     */
    private String nonPrefAgent;

    private static final String ARG_CD_OFFICE = "ARG_CD_OFFICE";

    public PAAgentsFragment() {
        // Required empty public constructor
    }
    
    public static PAAgentsFragment newInstance() {
        return new PAAgentsFragment();
    }

    /**
     * The office code goes into the arguments bundle, which outlives recreation, and onCreate
     * copies it into cd_Office.
     */
    public static PAAgentsFragment newInstance(String cd_Office) {
        PAAgentsFragment fragment = new PAAgentsFragment();
        Bundle args = new Bundle();
        args.putString(PAAgentsFragment.ARG_CD_OFFICE, cd_Office);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.cd_Office = getArguments().getString(ARG_CD_OFFICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_pa_agents, container, false);
        }

        // The host is notified every time the view is handed out, including when the cached view
        // is reused.
        if (mListener != null) {
            mListener.paAgentsFragmentViewCreated();
        } else {
            VPLog.w(_TAG,"mListener is null");
        }

        View searchBarContainer = mView.findViewById(R.id.search_container);
        searchBar = (SearchView)mView.findViewById(R.id.searchBar);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        //Assign the listener to know when the containers touched so we can
        //set the search icon
        searchBarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expand the search view if it is collapsed
                if (searchBar.isIconified()) {
                    searchBar.setIconified(false);
                }
            }
        });

        // Both a submit and every text change reload from the server. Typing "Ann" sends three
        // requests, and each first cancels pending GETs to connect/loadAgents. Submit also hides
        // the keyboard.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                KeyboardHelper.hide(getActivity());
                loadAgents();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                loadAgents();
                return true;
            }
        });

        if (savedInstanceState != null) {

            // The agents list was stored outside the bundle under a generated key. It is read
            // once, then deleted, and the key is removed from the bundle.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                //Restore the agents list from instance state.
                this.agents = InstanceStateHelper.restoreArrayList(this.getContext(),instanceStateKey,"agents");

                //Delete from instanceStateHelper Memory
                InstanceStateHelper.deleteWithInstanceStateKey(this.getContext(),instanceStateKey);

                //Remove the key from the saved instance state bundle
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }


            // A saved office code takes the place of the one taken from the arguments in onCreate.
            if (savedInstanceState.containsKey("cd_Office")) {
                VPLog.d(_TAG,"cd_Office recovered from savedIntanceState");
                this.cd_Office = savedInstanceState.getString("cd_Office");
            }

            if (savedInstanceState.containsKey("nonPrefAgent")) {
                VPLog.d(_TAG,"nonPrefAgent recovered from savedIntanceState");
                this.nonPrefAgent = savedInstanceState.getString("nonPrefAgent");
            }

            if (savedInstanceState.containsKey("searchBarIconified")) {
                // Only applied when the key was saved, so the default of true is never used and
                // a view without a saved value keeps its own state.
                searchBar.setIconified(savedInstanceState.getBoolean("searchBarIconified",true));
            }

        }

        //Load all agents from searchBar
        if (this.agents == null || this.agents.size() == 0) {
            loadAgents();
        } else {
            reloadData();
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //This tells the host that the fragment is no longer in modal mode
        if (mListener != null) {
            mListener.modalFragmentRemoved();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        VPLog.d(_TAG,"--- Start onSaveInstanceState ---");

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // A fresh key is made on every save, and only the key goes into the bundle. The list
        // itself goes to InstanceStateHelper, which onCreateView reads back and clears.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        savedInstanceState.putString("INSTANCE_STATE_KEY",instanceStateKey);

        if (this.agents != null) {
            InstanceStateHelper.saveArrayList(this.getContext(),instanceStateKey,"agents",this.agents);
        }

        if (this.cd_Office != null) {
            savedInstanceState.putString("cd_Office",this.cd_Office);
        }

        if (this.nonPrefAgent != null) {
            savedInstanceState.putString("nonPrefAgent",this.nonPrefAgent);
        }

        // searchBar is still null if the state is saved before onCreateView has run, and then no
        // iconified flag is written.
        if (this.searchBar != null) {
            savedInstanceState.putBoolean("searchBarIconified",this.searchBar.isIconified());
        }

    }

    /* Communications with host*/
    private OnFragmentInteractionListener mListener;

    /**
     * The host activity implements these callbacks. A host that does not implement them leaves
     * mListener null, and every notification is skipped or logged.
     */
    public interface OnFragmentInteractionListener {
        void modalFragmentAdded();
        void modalFragmentRemoved();
        void paAgentsFragmentViewCreated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is logged instead of crashing the attach, which leaves
        // mListener null.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG,context.toString()
                    + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks after detach do not reach the old host.
        mListener = null;
    }

    /**
     * Builds the request from the current query and office code: the query "smith" with office O1
     * becomes connect/loadAgents?searchString=smith&cd_Office=O1. mView and searchBar must exist,
     * so this can only run after onCreateView. A response without IS_SUCCESSFUL leaves the agents
     * list and cells unchanged.
     */
    private void loadAgents() {

        VPLog.d(_TAG,"--- Start loadAgents ---");

        VPPublicApiClient.getInstance().cancelAllHttpOperations("GET","connect/loadAgents");
        VPPublicApiClient.getInstance().get(getActivity(),
                "connect/loadAgents?searchString=" + StringHelper.strSafe(searchBar.getQuery()) +"&cd_Office=" + StringHelper.strSafe(cd_Office),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        HashMap<String,Object> result = (HashMap<String,Object>)response;
                        if (HashMapHelper.getBoolean(result,"IS_SUCCESSFUL")) {
                            JSONObject json = (JSONObject) result.get("RESPONSE_JSON");
                            HashMap<String,Object> responseMap = JsonHelper.jsonObjectToHashMap(json);
                            // The response's agents array replaces the whole list; it is not
                            // merged with the old one.
                            agents = HashMapHelper.getArrayList(responseMap,"agents");
                            reloadData();
                        }
                    };
                });

    }

    /**
     * Builds the adapter on the first call, and on later calls hands the same adapter the new list
     * and notifies it. The layout manager is replaced on every call.
     */
    private void reloadData() {

        VPLog.d(_TAG, "--- Start reloadData ---");

        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        CellAdapter adapter = (CellAdapter)cellList.getAdapter();

        if (adapter == null) {
            adapter = new CellAdapter(this.getActivity(),this,this.agents);
            // Every row is drawn with AgentTableViewCell, named by its simple class name.
            adapter.setDefaultTableViewCell(AgentTableViewCell.class.getSimpleName());
            cellList.setAdapter(adapter);
        } else {
            adapter.setObjects(this.agents);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call. Characters other
     * than digits, '-', '+', '(' and ')' are removed, so "(555) 123-4567 ext" becomes
     * "(555)123-4567".
     */
    private void phoneProc(HashMap<String,Object> row) {

        VPLog.d(_TAG, "--- Start phoneProc ---");

        //Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Call Tap", "Call - " + HashMapHelper.getString(row, "A_CD_AGENT"));

        //Attempt to call the phone number if there is one for the selected agent
        String primaryPhone = HashMapHelper.getString(row,"A_PRIMARYPHONE");

        //Strip characters that don't belong in a phone number
        primaryPhone = primaryPhone.replaceAll("[^0-9-+()]", "");
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + primaryPhone));

        // startActivity throws when no activity can handle the intent, for example on a device
        // without a dialer; the catch turns that into a flashed message on the progress bar view.
        try {
            startActivity(callIntent);
        }
        catch(Exception ex){
            VPLog.d(_TAG,"Could not call: "+ ex.toString());
            ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar),"Device cannot make calls.");
        }
        //ENDS: Attempt to call the phone number
    }

    /**
     * Cleans the number the same way as phoneProc, then builds an sms URI from its parts and opens
     * it with ACTION_VIEW in the messaging app.
     */
    private void txtProc(HashMap<String,Object> row) {

        VPLog.d(_TAG, "--- Start txtProc ---");

        //Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Txt Icon Tap", "TXT Icon - " + HashMapHelper.getString(row, "A_CD_AGENT"));

        //Get and format the phone number
        String primaryPhone = HashMapHelper.getString(row, "A_PRIMARYPHONE");

        //Strip characters that don't belong in a phone number
        primaryPhone = primaryPhone.replaceAll("[^0-9-+()]", "");

        //Open the messaging app with the provided record
        Intent txtIntent = new Intent(Intent.ACTION_VIEW);
        Uri smsNum = Uri.fromParts("sms", primaryPhone, null);
        txtIntent.setData(smsNum);

        // As with dialing, a missing messaging app raises an exception that becomes a flashed
        // message.
        try {
            startActivity(txtIntent);
        }
        catch(Exception ex){
            VPLog.d(_TAG,"Could not txt: "+ ex.toString());
            ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar),"Text messaging is not available.");
        }
        //ENDS: Attempt to text the phone number

    }

    /**
     * The checks run in order. A client who already has a preferred agent only gets an alert. A
     * user who is not logged in is sent to login with the chosen agent attached, and no request is
     * made. Only a logged-in user without an agent reaches the server call.
     */
    private void heartClickedProc(final HashMap<String,Object> row) {

        VPLog.d(_TAG, "--- Start heartClickedProc ---");

        // Ensure user doesn't try to change agent. No client agent means one has not yet been selected.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            DialogHelper.showAlert(this.getActivity(),"You cannot reassign a previously assigned preferred agent.",null);
            return;
        }
        // Ensure user is logged in first
        if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            PAAccountLoginFragment f = PAAccountLoginFragment.newInstance();
            f.setSelectedAgent(row);
            // The login fragment replaces the activity-wide container and goes on the back stack
            // under its class name, which is also its tag, so back returns here.
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_from_bottom,
                    0, 0,
                    R.anim.slide_down_to_bottom)
                    .replace(R.id.activity_main_container, f,
                            PAAccountLoginFragment.class.getName()).addToBackStack(PAAccountLoginFragment.class.getName()).commit();
            return;
        }
        //ENDS: Ensure user is logged in first

        // Analytics
        ((UniversalActivity) getActivity()).gaTrackEvent("Heart Icon Tap", "Heart Icon Tap - " + HashMapHelper.getString(row, "A_CD_AGENT"));

        // Submit request for user to set an agent as favorite
        VPPublicApiClient.getInstance().get(this.getContext(),
                "contact/selectPreferredAgent?cd_Agent=" + HashMapHelper.getString(row,"A_CD_AGENT"),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        // Ensure fragment is attached to a context
                        if (isAdded()) {
                            HashMap<String, Object> result = (HashMap<String, Object>) response;
                            // A failed response shows nothing, and branding stays as it was.
                            if (HashMapHelper.getBoolean(result, "IS_SUCCESSFUL")) {
                                JSONObject json = (JSONObject) result.get("RESPONSE_JSON");
                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);
                                final String agent = HashMapHelper.getString(responseMap, "cd_Agent");
                                final String photoPath = HashMapHelper.getString(responseMap, "agentPhoto");
                                final String agentName = HashMapHelper.getString(responseMap, "A_FULLNAME");
                                final String msg = HashMapHelper.getString(responseMap, "msg");

                                // Set branding
                                if (StringHelper.isStringValid(agent)) {
                                    AgentBranding.getInstance().applyBranding(agent, photoPath);
                                }

                                // Pop up a dialog that confirms new agent was set up
                                if (StringHelper.isStringValid(msg)) {
                                    DialogHelper.showAlert(getContext(), msg, null);
                                } else {
                                    DialogHelper.showAlert(getContext(),
                                            agentName + " is now your preferred agent.",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (isAdded()) {
                                                        // The context is cast to UniversalActivity, so the
                                                        // host must be one. The isAdded check skips the call
                                                        // if the fragment has detached while the dialog was
                                                        // open.
                                                        UniversalActivity activity = (UniversalActivity) getContext();
                                                        activity.contactClicked();
                                                    }
                                                }
                                            });
                                }
                            }
                        } // Ends: Ensure fragment is attached to a context
                    }
                });
        // Ends: Submit request for user to set an agent as favorite
    }

    /**
     * Records the agent code, then replaces the contents of fragment_container with that agent's
     * detail fragment on the back stack, so back returns to this list. The host is told a modal
     * was added here, and onResume tells it the modal was removed when this fragment comes back.
     */
    public void viewAgentProfile(HashMap<String, Object> agent) {

        VPLog.d(_TAG, "--- Start viewAgentProfile ---");

        KeyboardHelper.hide(getActivity());

        //Get the agent for this cell
        this.nonPrefAgent = HashMapHelper.getString(agent,"A_CD_AGENT");

        //Show the agent details on this fragments host
        PAAgentDetailFragment f = PAAgentDetailFragment.newInstance(this.nonPrefAgent,true);
        // The animations are, in order: enter, exit, pop-enter and pop-exit.
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left_slow,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f,
                        PAAgentDetailFragment.class.getName()).addToBackStack(null).commit();

        //This tells the host that the fragment is in modal mode
        if (mListener != null) {
            mListener.modalFragmentAdded();
        } else {
            VPLog.d(_TAG,"mListener is null");
        }
    }

    /**
     * Public entry points that log and then delegate to the private procedures.
     */
    public void phoneClicked(HashMap<String,Object> row) {
        VPLog.d(_TAG, "--- Start phoneClicked ---");
        phoneProc(row);
    }

    public void txtClicked(HashMap<String,Object> row) {
        VPLog.d(_TAG, "--- Start txtClicked ---");
        txtProc(row);
    }

    /**
     * Shows a two-option chooser. Index 0 dials and index 1 opens messaging, matching the order of
     * the options array, and any other index falls through the switch with no action.
     */
    public void callOrText(final HashMap<String,Object> row) {
        VPLog.d(_TAG, "--- Start callOrText ---");

        KeyboardHelper.hide(getActivity());

        CharSequence[] options = {"Call","Text Message"};
        DialogHelper.showAlert(getActivity(),
                options,
                "Contact " + HashMapHelper.getString(row,"A_FULLNAME"),
                null,
                null,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The 'which' argument contains the index position
                        // of the selected item
                        switch(which) {
                            case 0: {
                                //phone was clicked
                                phoneClicked(row);
                            }
                            break;
                            case 1: {
                                //txt was clicked
                                txtClicked(row);
                            }
                            break;
                        }
                    }

                },null);

    }

    /**
     * Entry point for the preferred-agent action; the rules for which path is taken are in
     * heartClickedProc.
     */
    public void heartClicked(HashMap<String,Object> row) {
        VPLog.d(_TAG, "--- Start heartClicked ---");
        heartClickedProc(row);
    }

}

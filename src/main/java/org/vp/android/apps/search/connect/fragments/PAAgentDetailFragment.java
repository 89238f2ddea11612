/*
 * Shows one real-estate agent's profile as a list of cells described by the server, together with
 * contact, web-lead and preferred-agent actions. onCreateView chooses what to show. With an agent
 * code from the arguments it fetches that agent's detail. Without one it uses a promo agent code
 * stored in shared preferences, or else the client's preferred agent. Each fetch callback stores
 * the server's AGENT map in agentCells, and reloadData hands its CELLS list to an
 * AgentDetailAdapter. The public handlers all read agent fields from that map's DATA entry, so
 * they assume a fetch has already succeeded. agentCells and agents survive recreation through
 * InstanceStateHelper, and the scalar state is kept in the saved bundle.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPGenericTableViewFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.ShareHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.connect.adapters.AgentDetailAdapter;

/**
 * Fragment presenting the current preferred agent, or a selected agent to be checked out.
 */
public class PAAgentDetailFragment
    extends Fragment
{
// ------------------------------ FIELDS ------------------------------

    String promoAgent;

    /**
     * Host activity, cast in onAttach. It stays null when the host does not implement the
     * interface and is cleared in onDetach, so every call through it here is null-checked.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Argument key for the agent code. The one-argument newInstance never sets it, which leaves
     * cd_Agent null and selects the promo or preferred-agent path in onCreateView.
     */
    private static final String ARG_CD_AGENT = "ARG_CD_AGENT";
    /**
     * Argument key for the modal flag, which decides whether onResume reports
     * modalFragmentRemoved.
     */
    private static final String ARG_IS_MODAL_FRAGMENT = "ARG_IS_MODAL_FRAGMENT";

    private static final String _TAG = PAAgentDetailFragment.class.getName();

    /**
     * Parsed again from the app defaults on every onCreateView. It colours both the nav bar and
     * the create account button.
     */
    private int AD_DEFAULT_ICON_TINT;

    /**
     * Code of the agent being shown, or null on the preferred-agent path. It can also be set to
     * the promo agent code. It is kept in the saved bundle under "cd_Agent", and the web-lead
     * callbacks use it to pick which detail fetch to repeat.
     */
    private String cd_Agent;

    /**
     * Kept across onCreateView calls, so a fragment coming back from the back stack reuses its
     * inflated view, along with that view's adapter.
     */
    private View mView;
    private TextView header;
    private RecyclerView cellList;
    private ImageView heartIcon;
    private TextView createAccountButton;
    private View contentContainer;
    private View fullScreenAgentPhotoContainer;
    private ImageView fullScreenAgentPhoto;

    private View navBar;

    /**
     * AGENT map from the latest successful detail fetch. Its "CELLS" list feeds the adapter,
     * "DATA" holds the agent's fields such as A_CD_AGENT, A_EMAIL and A_FULLNAME, and "R" maps
     * each required form key to its label.
     */
    private HashMap<String,Object> agentCells;
    /**
     * Filled by loadActiveAgents and carried across recreation through InstanceStateHelper
     * alongside agentCells.
     */
    private ArrayList<HashMap<String,Object>> agents;

    /**
     * Makes sure the detail fetch starts only once per fragment. It is saved in the bundle, so a
     * recreated fragment shows the restored cells instead of fetching again.
     */
    private boolean cellsLoaded;

    /**
     * Read from the arguments in onCreate. A non-modal fragment tells the host
     * modalFragmentRemoved on each resume.
     */
    private boolean isModalFragment;

    /**
     * When it is non-null and non-empty, its "cd_Agent" entry comes first when sendNotLoggedInWL
     * picks the agent for the web lead.
     */
    private HashMap<String,Object> selectedAgent;

// --------------------- Interface OnFragmentInteractionListener ---------------------

    public interface OnFragmentInteractionListener
    {
        /**
         * Called from onCreateView on a recreation, when the arguments carry no agent code.
         */
        void   paAgentDetailFragmentViewCreated();

        /**
         * Receives the agent's DATA map from agentCells, not the values map passed to
         * addToMyContacts.
         */
        void   addToMyContacts(HashMap<String, Object> agent);
        /**
         * Called right after myListings, mySoldListings, myAboutMe or myTestimonials commits its
         * replacement fragment.
         */
        void   modalFragmentAdded();
        /**
         * Called from onResume, only when this fragment is not modal.
         */
        void   modalFragmentRemoved();
    }

// -------------------------- PUBLIC STATIC METHODS --------------------------

    public static
    PAAgentDetailFragment
    newInstance(boolean isModalFragment)
    {
        // Creates the fragment without an agent code, so it shows the promo agent or the client's
        // preferred agent.
        PAAgentDetailFragment fragment = new PAAgentDetailFragment();

        Bundle args = new Bundle();

        args.putBoolean(ARG_IS_MODAL_FRAGMENT, isModalFragment);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates the fragment for one agent code. That takes the non-preferred fetch and also loads
     * the list of active agents.
     */
    public static
    PAAgentDetailFragment
    newInstance(String agentCode, boolean isModalFragment)
    {
        PAAgentDetailFragment fragment = new PAAgentDetailFragment();

        Bundle args = new Bundle();

        args.putString(ARG_CD_AGENT, agentCode);
        args.putBoolean(ARG_IS_MODAL_FRAGMENT, isModalFragment);

        fragment.setArguments(args);

        return fragment;
    }

// --------------------- Interface Fragment ---------------------

    /**
     * Reads the agent code and the modal flag from the arguments.
     */
    @Override
    public
    void
    onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are null only if the fragment was built without newInstance. Then cd_Agent
        // stays null and isModalFragment stays false.
        if (getArguments() != null)
        {
            cd_Agent        =       getArguments().getString(ARG_CD_AGENT);
            isModalFragment = getArguments().getBoolean(ARG_IS_MODAL_FRAGMENT);
        }
    }

    /**
     * Builds or reuses the view, restores saved state, wires the buttons, and on the first call
     * picks and starts the detail fetch. Values restored from the bundle override those read from
     * the arguments in onCreate, except promoAgent, which is read again from shared preferences.
     */
    @Override
    public
    View
    onCreateView(
        LayoutInflater inflater,
     ViewGroup container,
        Bundle savedInstanceState)
    {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // Use preserved mView.
        if (mView == null) {

            VPLog.d(_TAG, "mView is null");
            // Inflate the layout for this fragment.
            mView = inflater.inflate(R.layout.fragment_pa_agent_detail, container, false);
        }

        // The large maps are kept outside the bundle under a generated key. After they are read,
        // the stored copy is deleted and the key is removed from the bundle, so each saved key is
        // restored only once.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {

            String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

            agentCells = InstanceStateHelper.restoreHashMap(getContext(), instanceKey, "agentCells");
            agents = InstanceStateHelper.restoreArrayList(getContext(), instanceKey, "agents");

            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceKey);

            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // Runs before cd_Agent is restored from the state below, so it checks the value from the
        // arguments. In preferred or promo mode that value is null even after the promo branch
        // below has set the field, so the listener is still told.
        if (savedInstanceState != null && cd_Agent == null && mListener != null) {

            VPLog.d(_TAG, "cd_Agent is null and mListiner != null");
            mListener.paAgentDetailFragmentViewCreated();
        }

        // An agent code restored here, including a promo code adopted before the save, keeps the
        // recreated fragment on the non-preferred path.
        if (savedInstanceState != null && savedInstanceState.containsKey("cd_Agent")) {
            VPLog.d(_TAG, "cd_Agent recovered from savedIntanceState");
            cd_Agent   = savedInstanceState.getString("cd_Agent");
        }
        // A restored true value skips the fetch block below, and the cells restored above are
        // shown instead.
        if (savedInstanceState != null && savedInstanceState.containsKey("cellsLoaded")) {
            VPLog.d(_TAG, "cellsLoaded recovered from savedIntanceState");
            cellsLoaded = savedInstanceState.getBoolean("cellsLoaded");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("promoAgent")) {
            promoAgent = savedInstanceState.getString("promoAgent");
        }

        // Looked up again on each view creation so the colour follows the current app defaults.
        AD_DEFAULT_ICON_TINT = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));

        createAccountButton = mView.findViewById(R.id.createAccountButton);

        navBar      = mView.findViewById(R.id.header_container);
        ImageView closeButton =          mView.findViewById(R.id.close_button);
        // The heart icon and the header text are looked up inside the header container, not in the
        // whole fragment view.
        heartIcon   =         navBar.findViewById(R.id.heartIcon);
        header      =         navBar.findViewById(R.id.header);

        cellList               = mView.findViewById(R.id.cell_list);
        contentContainer       = mView.findViewById(R.id.contentContainer);
        fullScreenAgentPhotoContainer = mView.findViewById(R.id.fullScreenAgentPhotoContainer);
        fullScreenAgentPhoto   = mView.findViewById(R.id.fullScreenAgentPhoto);

        if (savedInstanceState != null && savedInstanceState.containsKey("headerText")) {
            // The detail fetch is not repeated after recreation, and only the non-preferred fetch
            // sets the header, so the title is carried in the bundle.
            header.setText(savedInstanceState.getCharSequence("headerText", ""));
        }

// Events
        createAccountButton.setBackgroundColor(AD_DEFAULT_ICON_TINT);
        // The create account button shares the heart's handler. heartClicked sends a client
        // without an id to the login screen, and otherwise selects this agent as preferred.
        createAccountButton.setOnClickListener(
            new
            View.OnClickListener()
            {
                @Override
                public
                void
                onClick(
                    View v)
                {
                    heartClicked();
                }
            }
        );
        // Closing goes through the activity's back handling, which pops this fragment when it is
        // on the back stack.
        closeButton.setOnClickListener(
            new
            View.OnClickListener()
            {
                @Override
                public
                void
                onClick(
                    View view)
                {
                    done();
                }
            }
        );

        // The stored promo agent replaces any value restored from state above. When no promo
        // agent is stored it defaults to an empty string.
        SharedPreferences promoAgentCreds = getContext().getSharedPreferences("PROMO_AGENT_CREDS", Context.MODE_PRIVATE);
        promoAgent = promoAgentCreds.getString("cd_Agent", "");

// Only load on view creation and not when coming and going.
        if (!cellsLoaded)
        {
            // First load with an agent code. For example, cd_Agent "123" with no promo code loads
            // the active agents and fetches agent 123's detail. If promo code "456" is also
            // stored, the create account button is hidden as well.
            if (cd_Agent != null) {

                loadActiveAgents();
                fetchNonPreferredAgentDetail();
                if(StringHelper.isStringValid(promoAgent)){
                    createAccountButton.setVisibility(View.GONE);
                }
            }
            else if (cd_Agent == null) {

                // On the preferred and promo paths the nav bar is hidden, so its heart icon and
                // header text are not shown.
                navBar.setVisibility(View.GONE);

                if (StringHelper.isStringValid(promoAgent)){
                    // Adopting the promo code puts the refreshes after a sent web lead on the
                    // non-preferred path, and saves the code in state.
                    cd_Agent = promoAgent;
                    fetchNonPreferredAgentDetail();
                }else{
                    fetchPreferredAgentDetail();
                }
            }

            // This is set before the requests answer. If the view is rebuilt before a response
            // arrives, agentCells is still null and nothing is shown until the callback's
            // reloadData fills the current cellList. When a reused view already has an adapter,
            // the restored cells are not reloaded.
            cellsLoaded = true;
        }
        else if (agentCells != null && cellList.getAdapter() == null)
        {
            // A recreated fragment has a new view, so the restored cells are shown in it again.
            reloadData();
        }

        // Applied on every view creation, because the tint is parsed again above.
        navBar.setBackgroundColor(AD_DEFAULT_ICON_TINT);

        // The create account button is hidden once a client id exists. It is also hidden when
        // there is no promo agent and an agent code is set, in the first load above and in
        // fetchPreferredAgentDetail.
        if(StringHelper.isStringValid(DataManager.getInstance().getClientId())){
            // An existing client id hides the create account button, whatever the agent or promo
            // state.
            createAccountButton.setVisibility(View.GONE);
        }

        // For example, promo "" with cd_Agent "123" hides the button. With promo "456" this check
        // is skipped, and the button stays visible unless something above hid it.
        if(!StringHelper.isStringValid(promoAgent)){
            if(StringHelper.isStringValid(cd_Agent)){
                createAccountButton.setVisibility(View.GONE);
            }
        }

        // The heart icon runs the same flow as the create account button.
        heartIcon.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    heartClicked();
                }
            }
        );

        // A client who already has a preferred agent does not see the heart. heartClicked refuses
        // a reassignment in the same case when no promo code is present.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            heartIcon.setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Runs again when the fragment returns from a screen pushed by myListings and the like. That
     * balances the modalFragmentAdded call made when the screen was pushed.
     */
    @Override
    public
    void
    onResume()
    {
        super.onResume();

        if (mListener != null && !isModalFragment) {
            mListener.modalFragmentRemoved();
        }
    }

    /**
     * Saves the scalar state in the bundle and the two large maps through InstanceStateHelper
     * under a fresh key. The key is always written, even when neither map is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

        super.onSaveInstanceState(outState);

        // A new key is made on each save. onCreateView deletes the stored entries for a key once
        // it has restored them.
        String instanceKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceKey);

        if (agentCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceKey, "agentCells", agentCells);
        }
        if (cd_Agent != null) {
            outState.putString("cd_Agent", cd_Agent);
        }
        if (agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceKey, "agents", agents);
        }
        // Always written, so a recreated fragment never repeats the first load after cellsLoaded
        // is true.
        outState.putBoolean("cellsLoaded", cellsLoaded);
        if (header != null) {
            outState.putCharSequence("headerText", header.getText());
        }
        // promoAgent is set from shared preferences in every onCreateView, so this writes whenever
        // a view has been created.
        if(promoAgent != null){
            outState.putString("promoAgent", promoAgent);
        }
    }

    @Override
    public
    void
    onAttach(
        Context context)
    {
        super.onAttach(context);

        // Attach listener.

        try {

            // A host that does not implement the interface only causes a warning. mListener then
            // stays null and the calls through it are skipped.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {

            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public
    void
    onDetach()
    {
        // Clearing the listener here means fetch callbacks and handlers that run after detach
        // cannot reach the old activity through it.
        super.onDetach();

        // Detach listener.
        mListener = null;
    }

// -------------------------- OTHER METHODS --------------------------

    private
    void
    done()
    {
        // Private. Called from the close button.
        VPLog.d(_TAG, "--- Start done ---");

        getActivity().onBackPressed();
    }

    private
    void
    loadActiveAgents()
    {
        // Private. Fetches the active agents list into agents. The progress bar in this view is
        // passed along with the request.
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");

        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

            @Override
            public void onPostExecute(Object result) {

                // The client returns a map with an IS_SUCCESSFUL flag and a RESPONSE_JSON object.
                // On failure agents keeps its previous value.
                final HashMap<String,Object> response = (HashMap<String,Object>)result;

                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                    HashMap<String,Object> agentsData = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));

                    agents = HashMapHelper.getArrayList(agentsData, "agents");
                }
            }
        });
    }

    private
    void
    fetchNonPreferredAgentDetail()
    {
        // Fetches the detail of the agent in cd_Agent. Every caller here reaches it only with
        // cd_Agent set, either from the arguments, the adopted promo code or a valid code checked
        // before the call.
        VPLog.d(_TAG, "--- Start fetchNonPreferredAgentDetail ---");


        // Any earlier request of the same kind is cancelled, so only the latest response replaces
        // agentCells.
        VPPublicApiClient.getInstance().cancelAllHttpOperations("get", "connect/fetchNonPreferredAgentDetail");

        // pref_cd_Agent comes from the client id first, else from the promo code when it differs
        // from the agent shown. For example: client id "789" gives "789"; no client id, promo
        // "456" and cd_Agent "123" give "456"; promo "456" and cd_Agent "456" give "".
        String pref_cd_Agent = "";
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            pref_cd_Agent = DataManager.getInstance().getClientId();
        } else if (StringHelper.isStringValid(promoAgent)) {
            if(!promoAgent.equals(cd_Agent)) {
                pref_cd_Agent = promoAgent;
            }else{
                VPLog.d(_TAG, "Promo agent matches current agent");
            }
        }

        // cd_Contact goes through strSafe, while cd_Agent and pref_cd_Agent are appended as they
        // are.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/fetchNonPreferredAgentDetail?"
                + "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId())
                + "&cd_Agent=" + cd_Agent
                + "&pref_cd_Agent=" + pref_cd_Agent, ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

            @Override
            public void onPostExecute(Object result)
            {
                // The response can arrive after the fragment has left its activity. Then
                // getString, getContext and the views would not be usable, so the result is
                // dropped.
                if (isAdded()) {
                    final HashMap<String,Object> response = (HashMap<String,Object>)result;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                        HashMap<String,Object> callResponse = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                        // The whole AGENT map replaces agentCells, including its CELLS, DATA and R
                        // entries.
                        agentCells = HashMapHelper.getHashMap(callResponse, "AGENT");

                        HashMap<String, Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

                        // When lead tracking is on, this broadcasts event 3, "viewedAgentProfile",
                        // with the shown agent's code and email. It is skipped when there is no
                        // context.
                        if (AppDefaults.getInstance().usesLeadBoosterTracking()) {

                            if (getContext() != null) {

                                HashMap<String,Object> leadBoosterData = new HashMap<>();
                                leadBoosterData.put("agentID", cd_Agent);
                                leadBoosterData.put("email",   HashMapHelper.getString(data, "A_EMAIL"));

                                Intent leadBoosterEvent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT",      3);
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedAgentProfile");
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_DATA",       leadBoosterData);

                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterEvent);
                            }
                        }

                        // The adapter is updated before the header. Only this fetch sets the
                        // header, and the preferred path keeps the nav bar hidden.
                        reloadData();

                        header.setText(HashMapHelper.getString(data, "A_FULLNAME"));
                    }
                }
            }
        });
    }

    private
    void
    fetchPreferredAgentDetail()
    {
        // Fetches the detail of the client's own preferred agent. Client id and agent code both go
        // through strSafe.
        VPLog.d(_TAG, "--- Start fetchPreferredAgentDetail ---");

        VPPublicApiClient.getInstance().get(getActivity(), "connect/fetchPreferredAgentDetail?"
                + "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId())
                + "&cd_Agent="  + StringHelper.strSafe(DataManager.getInstance().getClientAgent()), ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

            @Override
            public void onPostExecute(Object result) {

                // Unlike the non-preferred fetch, this callback has no isAdded check before it
                // touches the views and the context.
                final HashMap<String,Object> response = (HashMap<String, Object>)result;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                    HashMap<String,Object> callResponse = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                    agentCells = HashMapHelper.getHashMap(callResponse, "AGENT");

                    HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

                    // A positive A_CD_AGENT in the returned data means an agent came back, so the
                    // create account button is hidden.
                    if (HashMapHelper.getInt(data, "A_CD_AGENT") > 0) {
                        createAccountButton.setVisibility(View.GONE);
                    }

                    if (AppDefaults.getInstance().usesLeadBoosterTracking()) {

                        if (getContext() != null) {

                            // The tracking event here needs a non-empty client agent code, which
                            // is sent as agentID.
                            if (DataManager.getInstance().getClientAgent().length() > 0) {

                                HashMap<String,Object> leadBoosterData = new HashMap<>();
                                leadBoosterData.put("agentID", StringHelper.strSafe(DataManager.getInstance().getClientAgent()));
                                leadBoosterData.put("email",   HashMapHelper.getString(data, "A_EMAIL"));

                                Intent leadBoosterEvent = new Intent(getString(R.string.leadbooster_broadcast_event));
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT",      3);
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.viewedAgentProfile");
                                leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_DATA",       leadBoosterData);

                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterEvent);
                            }


                        }
                    }
                    // Runs whenever the fetch succeeds, whether or not the tracking event was
                    // sent.
                    reloadData();
                }
            }
        });
    }

    private
    void
    reloadData()
    {
        // Shows agentCells in cellList. The first call builds the adapter, and later calls only
        // swap its cells.
        VPLog.d(_TAG, "--- Start reloadData ---");

        cellList.setHasFixedSize(true);
        // A new layout manager is set on every call, so the reused or new list always has one.
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // On later calls only the CELLS list is replaced. DATA is passed to the adapter only when
        // it is first built here.
        CellAdapter adapter = ((CellAdapter)(cellList.getAdapter()));
        if (adapter == null)
        {
            AgentDetailAdapter detailAdapter = new AgentDetailAdapter(getActivity(), this, HashMapHelper.getArrayList(agentCells, "CELLS"), HashMapHelper.getHashMap(agentCells, "DATA"));
            cellList.setAdapter(detailAdapter);

        }
        else
        {
            adapter.setObjects(HashMapHelper.getArrayList(agentCells, "CELLS"));
            adapter.notifyDataSetChanged();
        }
    }

    private
    void
    phoneClicked()
    {
        // Private. Reached from the "Call" option of callOrText.
        VPLog.d(_TAG, "--- Start phoneClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Phone Number Tap", "Phone Number - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String num = HashMapHelper.getString(data, "A_PRIMARYPHONE");
        // Keeps digits and the characters - + ( ) only. For example, "(555) 123.4567 ext" becomes
        // "(555)1234567".
        num = num.replaceAll("[^0-9-+()]", "");

        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
        phoneIntent.setData(Uri.parse("tel:" + num));

        try
        {
            // A device with nothing to handle the intent throws here. The catch shows a branded
            // message instead of crashing.
            startActivity(phoneIntent);
        }
        catch (Exception e)
        {
            VPLog.d(_TAG, "Could not call: " + e.toString());

            ((UniversalActivity)getActivity()).flashBrandedMessage(((View)mView.findViewById(R.id.fragment_progress_bar)), "Device cannot make calls.");
        }
    }

    private
    void
    txtClicked()
    {
        // Private. Reached from the "Text Message" option of callOrText.
        VPLog.d(_TAG, "--- Start txtClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Txt Icon Tap", "Txt Icon - " + HashMapHelper.getString(data, "A_PRIMARYPHONE"));

        String num = HashMapHelper.getString(data, "A_PRIMARYPHONE");
        // Same filtering as phoneClicked, so the sms: URI gets only digits and - + ( ).
        num = num.replaceAll("[^0-9-+()]", "");

        Intent txtIntent = new Intent(Intent.ACTION_VIEW);
        txtIntent.setData(Uri.fromParts("sms", num, null));

        try
        {
            // A failure to start messaging is caught and shown as a branded message.
            startActivity(txtIntent);
        }
        catch (Exception e)
        {
            VPLog.d(_TAG, "Could not txt: " + e.toString());

            ((UniversalActivity)getActivity()).flashBrandedMessage(((View)mView.findViewById(R.id.fragment_progress_bar)), "Text messaging is not available.");
        }
    }

    public
    void
    addToMyContacts(
        final HashMap<String, Object> values)
    {
        // The values argument is not used. The host receives the agent's DATA map, and with no
        // listener the call is only logged.
        VPLog.d(_TAG, "--- Start addToMyContacts ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Add To Contacts Tap", "Add To Contacts - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        if (mListener != null)
        {
            mListener.addToMyContacts(data);
        }
        else
        {
            VPLog.w(_TAG, "mListener is null");
        }
    }

    public
    void
    callOrText(
        final HashMap<String, Object> values)
    {
        // Offers Call or Text Message for the agent's primary phone.
        VPLog.d(_TAG, "--- Start callOrText ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");
        final CharSequence[] options = {"Call", "Text Message"};

        // The dialog's index picks the action: 0 runs phoneClicked and 1 runs txtClicked. The
        // switch ignores any other value, including one from Cancel.
        DialogHelper.showAlert(getActivity(), options, "Contact " + HashMapHelper.getString(data, "A_FULLNAME"), null, null, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case 0:
                        phoneClicked();

                        break;

                    case 1:
                        txtClicked();

                        break;

                }
            }
        }, null);
    }

    public
    void
    emailProc(
        final HashMap<String, Object> values)
    {
        // Opens a mail chooser addressed to A_EMAIL, with a subject made from the app name
        // followed by " Inquiry".
        VPLog.d(_TAG, "--- Start emailProc ---");

        HashMap<String, Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Email Tap", "Email - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", HashMapHelper.getString(data, "A_EMAIL"), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Inquiry");
        // Unlike the call and text handlers, startActivity is not wrapped in a try here.
        startActivity(Intent.createChooser(intent, "Send via..."));
    }

    public
    void
    sendLoggedInWL(
        final HashMap<String,Object> values)
    {
        // Sends the contact form in the cells as a web lead for a logged-in client.
        VPLog.d(_TAG, "--- Start sendLoggedInWL ---");

        // The keyboard is hidden first so the result message and dialogs are not covered.
        KeyboardHelper.hide(getActivity());

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Send Button Tap", "Send Button - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        ArrayList<HashMap<String,Object>> sections = new ArrayList<HashMap<String,Object>>();
        sections.add(agentCells);
        // agentCells is wrapped as the only section, so the form values come from its cells.
        HashMap<String,Object> postBackVals = VPUtil.grabPostBackArgumentsFromSections(sections, null);

        // R maps each required key to its label. The loop stops at the first empty value and shows
        // "<label> is required". HashMap order is not fixed, so when several values are missing,
        // which one is named can vary.
        HashMap<String, Object> requiredFields = HashMapHelper.getHashMap(agentCells, "R");
        boolean canSubmit = true;

        if (requiredFields.size() > 0)
        {
            for (String key : requiredFields.keySet())
            {
                if (!StringHelper.isStringValid(HashMapHelper.getString(postBackVals, key)))
                {
                    canSubmit = false;

                    ((UniversalActivity)getActivity()).flashBrandedMessage(((View)mView.findViewById(R.id.fragment_progress_bar)), HashMapHelper.getString(requiredFields, key) + " is required");

                    break;
                }
            }
        }

        // The agent code is added whether or not the form passed, but the request is only sent
        // when canSubmit is still true.
        postBackVals.put("cd_Agent", HashMapHelper.getString(data, "A_CD_AGENT"));

        if (canSubmit)
        {
            // WL_ACTION is "0" when the client already has a preferred agent and "1" when not.
            if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {

                postBackVals.put("WL_ACTION", "0");
            } else {

                postBackVals.put("WL_ACTION", "1");
            }

            postBackVals.put("cd_Contact",         DataManager.getInstance().getClientId());

            if (AppDefaults.getInstance().usesLeadBoosterTracking()) {

                if (getContext() != null) {

                    // The tracking event is sent only when the client has an agent code, which
                    // becomes agentID. The form values are attached under "form".
                    if (DataManager.getInstance().getClientAgent().length() > 0) {

                        HashMap<String,Object> leadBoosterData = new HashMap<>();
                        leadBoosterData.put("agentID", DataManager.getInstance().getClientAgent());
                        leadBoosterData.put("form",    postBackVals);

                        Intent leadBoosterEvent = new Intent(getString(R.string.leadbooster_broadcast_event));
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT",      3);
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.submittedAgentContactForm");
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_DATA",       leadBoosterData);

                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterEvent);
                    }
                }
            }

            VPLog.d(_TAG, "postBack: " + postBackVals);

            // A success with a server message shows only that message. Without one, a thank-you is
            // shown and the detail is fetched again on the path set by cd_Agent.
            VPPublicApiClient.getInstance().post(getActivity(), "connect/loggedInWebLead", postBackVals, ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

                @Override
                public void onPostExecute(Object result)
                {
                    if (isAdded()) {
                        final HashMap<String,Object> response = (HashMap<String, Object>)result;

                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                            HashMap<String,Object> callResponse = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));

                            String message = HashMapHelper.getString(callResponse, "message");
                            if (StringHelper.isStringValid(message)) {

                                DialogHelper.showAlert(getActivity(), message, null);
                            } else {

                                DialogHelper.showAlert(getActivity(), "Thank you, we will be in contact soon.", null);
                                // A valid cd_Agent means the non-preferred view or the adopted
                                // promo code, so that fetch is repeated. Otherwise the preferred
                                // detail is loaded.
                                if (StringHelper.isStringValid(cd_Agent)) {
                                    fetchNonPreferredAgentDetail();
                                } else {
                                    fetchPreferredAgentDetail();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the agent's active listings.
     */
    public
    void
    myListings(
        HashMap<String,Object> values)
    {
        // Replaces the fragment in fragment_container with listings mode 3 for this agent. The
        // back stack returns here, and the host is told a modal fragment was added.
        VPLog.d(_TAG, "--- Start myListings ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Active Listings Tap", "Active Listings - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        // The two-argument form is used here. mySoldListings passes "true" as a third argument for
        // sold listings.
        final PAListingsFragment pafrag = PAListingsFragment.newInstance(3, HashMapHelper.getString(data, "A_CD_AGENT"));

        // Added to the back stack under the class name, so back returns to this fragment. The
        // fragment then runs onResume again.
        getFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left_slow,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right
            )
            .replace(
                R.id.fragment_container,
                pafrag,
                PAListingsFragment.class.getName()
            )
            .addToBackStack(PAListingsFragment.class.getName())
            .commit()
        ;

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens the agent's sold listings.
     */
    public
    void
    mySoldListings(
        HashMap<String,Object> values)
    {
        // Same as myListings, except that "true" is passed to PAListingsFragment.
        VPLog.d(_TAG, "--- Start mySoldListings ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Sold Listings Tap", "Sold Listings - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        final PAListingsFragment pafrag = PAListingsFragment.newInstance(3, HashMapHelper.getString(data, "A_CD_AGENT"), "true");

        getFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left_slow,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right
            )
            .replace(
                R.id.fragment_container,
                pafrag,
                PAListingsFragment.class.getName()
            )
            .addToBackStack(PAListingsFragment.class.getName())
            .commit()
        ;

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens the agent's "About Me" cells.
     */
    public
    void
    myAboutMe(
        HashMap<String,Object> values)
    {
        // Pushes a generic table screen titled "About Me" that loads its cells from
        // connect/fetchAgentAboutMeCells for this agent's code.
        VPLog.d(_TAG, "--- Start myAboutMe ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("About Me Tap", "About Me - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("cd_Agent", HashMapHelper.getString(data, "A_CD_AGENT"));

        // The endpoint and its cd_Agent parameter are passed to the generic fragment, which builds
        // the screen from them.
        VPGenericTableViewFragment tvfrag = VPGenericTableViewFragment.newInstance("connect/fetchAgentAboutMeCells", params, "About Me");
        getFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left_slow,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right
            )
            .replace(
                R.id.fragment_container,
                tvfrag,
                VPGenericTableViewFragment.class.getName()
            )
            .addToBackStack(null)
            .commit()
        ;

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens the agent's testimonials.
     */
    public
    void
    myTestimonials(
        HashMap<String, Object> values)
    {
        // Same flow as myAboutMe, with the testimonials cells endpoint and title.
        VPLog.d(_TAG, "--- Start myTestimonials ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Testimonials Tap", "Testimonials - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("cd_Agent", HashMapHelper.getString(data, "A_CD_AGENT"));

        VPGenericTableViewFragment tvfrag = VPGenericTableViewFragment.newInstance("connect/fetchAgentTestimonialsCells", params, "Testimonials");
        getFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left_slow,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right
            )
            .replace(
                R.id.fragment_container,
                tvfrag,
                VPGenericTableViewFragment.class.getName()
            )
            .addToBackStack(null)
            .commit()
        ;

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens the agent's website in a browser.
     */
    public
    void
    visitWebsite(
        HashMap<String,Object> values)
    {
        VPLog.d(_TAG, "--- Start myAboutMe ---");

        // Opens the agent's website, adding a scheme when it lacks one.
        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Visit Website Tap", "Visit Website - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String url = HashMapHelper.getString(data, "A_WWWSITE");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            // The browser is offered through a chooser. A failure to launch is only logged and
            // nothing is shown to the user.
            startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
        }
        catch (Exception e)
        {
            VPLog.e(_TAG, "Could not launch A_WWWSITE: " + e.toString());
        }
    }

    /**
     * Opens the agent's Facebook page in a browser.
     */
    public
    void
    facebookClicked(
        HashMap<String,Object> values)
    {
        // Same flow as visitWebsite, for A_FACEBOOKURL.
        VPLog.d(_TAG, "--- Start facebookClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Facebook Icon Tap", "Facebook Icon - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String url = HashMapHelper.getString(data, "A_FACEBOOKURL");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
        }
        catch (Exception e)
        {
            VPLog.e(_TAG, "Could not launch A_FACEBOOKURL: " + e.toString());
        }
    }

    /**
     * Opens the agent's LinkedIn page in a browser.
     */
    public
    void
    linkedinClicked(
        HashMap<String,Object> values)
    {
        // Same flow as visitWebsite, for A_LINKEDINURL.
        VPLog.d(_TAG, "--- Start linkedinClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("LinkedIn Icon Tap", "LinkedIn Icon - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String url = HashMapHelper.getString(data, "A_LINKEDINURL");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
        }
        catch (Exception e)
        {
            VPLog.e(_TAG, "Could not launch A_LINKEDINURL: " + e.toString());
        }
    }

    /**
     * Opens the agent's Pinterest page in a browser.
     */
    public
    void
    pinterestClicked(
        HashMap<String,Object> values)
    {
        // Same flow as visitWebsite, for A_PINTERESTURL.
        VPLog.d(_TAG, "--- Start pinterestClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Pinterest Icon Tap", "Pinterest Icon - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String url = HashMapHelper.getString(data, "A_PINTERESTURL");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
        }
        catch (Exception e)
        {
            VPLog.e(_TAG, "Could not launch A_PINTERESTURL: " + e.toString());
        }
    }

    /**
     * Opens the agent's Twitter page in a browser.
     */
    public
    void
    twitterClicked(
        HashMap<String,Object> values)
    {
        // Same flow as visitWebsite, for A_TWITTERURL.
        VPLog.d(_TAG, "--- Start twitterClicked ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity)getActivity()).gaTrackEvent("Twitter Icon Tap", "Twitter Icon - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        String url = HashMapHelper.getString(data, "A_TWITTERURL");
        if ((!url.startsWith("http://")) && (!url.startsWith("https://")))
        {
            url = "http://" + url;
        }

        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
        }
        catch (Exception e)
        {
            VPLog.e(_TAG, "Could not launch A_TWITTERURL: " + e.toString());
        }
    }

// Preferred Agent Support

    public void heartClicked()
    {
        // Shared by the heart icon and the create account button. Without a client id it opens
        // login with this agent selected. With one, it asks the server to make this agent the
        // client's preferred agent.
        VPLog.d(_TAG, "--- Start heartClicked ---");

        // A client who already has an agent may change it only when a promo code is present.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent()) && !StringHelper.isStringValid(promoAgent)) {

            DialogHelper.showAlert(getActivity(), "You cannot reassign a previously assigned preferred agent.", null);
            return;
        }

        final HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        // No client id yet, so login is shown over activity_main_container and given this agent's
        // DATA map. It slides up when shown and down when popped.
        if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {

            PAAccountLoginFragment frag = PAAccountLoginFragment.newInstance();
            frag.setSelectedAgent(data);

            getFragmentManager().beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up_from_bottom, 0,
                    0,                           R.anim.slide_down_to_bottom
                )
                .replace(
                    R.id.activity_main_container,
                    frag,
                    PAAccountLoginFragment.class.getName()
                )
                .addToBackStack(null)
                .commit()
            ;
        } else {

            ((UniversalActivity) getActivity()).gaTrackEvent("Heart Icon Tap", "Heart Icon Tap - " + HashMapHelper.getString(data, "A_CD_AGENT"));

            // A pending selection request is cancelled before a new one starts, so repeated taps
            // leave only the last request running.
            VPPublicApiClient.getInstance().cancelAllHttpOperations("GET", "contact/selectPreferredAgent");

            VPPublicApiClient.getInstance().get(getActivity(), "contact/selectPreferredAgent?cd_Agent=" + HashMapHelper.getString(data, "A_CD_AGENT"), ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

                @Override
                public
                void
                onPostExecute(
                    Object result)
                {
                    // The response may arrive after the fragment has left, so it is ignored then.
                    if (isAdded()) {

                        final HashMap<String,Object> response = (HashMap<String,Object>)result;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                            HashMap<String,Object> callResponse = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));
                            // This local cd_Agent hides the fragment field inside the callback and
                            // holds the code the server returned.
                            final String cd_Agent = HashMapHelper.getString(callResponse, "cd_Agent");
                            final String agentPhoto = HashMapHelper.getString(callResponse, "agentPhoto");
                            final String fullName = HashMapHelper.getString(callResponse, "A_FULLNAME");

                            final String msg = HashMapHelper.getString(callResponse, "msg");

                            // Branding is applied only when the server returns an agent code. The
                            // photo is passed along with the code.
                            if (StringHelper.isStringValid(cd_Agent)) {

                                AgentBranding.getInstance().applyBranding(cd_Agent, agentPhoto);
                            }

                            // A server message is shown on its own. Without one, the client is
                            // told the agent is now preferred and the activity's contactClicked
                            // runs.
                            if (StringHelper.isStringValid(msg)) {

                                DialogHelper.showAlert(getActivity(), msg, null);
                            } else {

                                DialogHelper.showAlert(getActivity(), fullName + " is now your preferred agent.", null);

                                ((UniversalActivity) getActivity()).contactClicked();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Hands control to the activity's contactClicked. This fragment has no other login handling.
     */
    public void loginSuccess()
    {
        VPLog.d(_TAG, "--- Start loginSuccess ---");

        ((UniversalActivity)getActivity()).contactClicked();
    }

    /**
     * Used for running api call to send the web lead.
     */
    public void sendNotLoggedInWL(final HashMap<String,Object> values)
    {
        // Sends the contact form as a web lead for a client who may not have an account. A
        // successful reply can create the account on the device.
        VPLog.d(_TAG, "--- Start sendNotLoggedInWL ---");

        KeyboardHelper.hide(getActivity());

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Send Button Tap", "Send Button - " + HashMapHelper.getString(data, "A_CD_AGENT"));

        ArrayList<HashMap<String,Object>> sections = new ArrayList<>();
        sections.add(agentCells);

        // As in sendLoggedInWL, the form values come from agentCells as the only section.
        HashMap<String,Object> postBackVals = VPUtil.grabPostBackArgumentsFromSections(sections, null);

        HashMap<String,Object> requiredFields = HashMapHelper.getHashMap(agentCells, "R");
        boolean canSubmit = true;

        // Stops at the first missing required value and shows its label. HashMap order decides
        // which missing field is named.
        if (requiredFields.size() > 0) {
            for (String key : requiredFields.keySet()) {

                if (!StringHelper.isStringValid(HashMapHelper.getString(postBackVals, key))) {

                    canSubmit = false;

                    ((UniversalActivity)getActivity()).flashBrandedMessage(((View)mView.findViewById(R.id.fragment_progress_bar)), HashMapHelper.getString(requiredFields, key) + " is required");

                    break;
                }
            }
        }

        // Without a client id the email must also be valid. A client who fails both checks sees
        // both the required-field message and this alert.
        if(!StringHelper.isStringValid(DataManager.getInstance().getClientId())){
            if(!VPUtil.validateEmail(HashMapHelper.getString(postBackVals, "CE_EMAIL"))){
                DialogHelper.showAlert(getContext(), "You must provide a valid email.", null);
                canSubmit = false;
            }
        }

        // Agent code priority: the selected agent's cd_Agent when selectedAgent has entries, else
        // the result of checkForPreviousBranding, and if that is still empty, A_CD_AGENT from
        // DATA.
        postBackVals.put("cd_Agent", selectedAgent != null && selectedAgent.size() > 0 ? HashMapHelper.getString(selectedAgent, "cd_Agent") : AccountHelper.getInstance().checkForPreviousBranding(getActivity()));

        if (!StringHelper.isStringValid(HashMapHelper.getString(postBackVals, "cd_Agent"))) {

            postBackVals.put("cd_Agent", HashMapHelper.getString(data, "A_CD_AGENT"));
        }

        // Marks the lead as a promo lead whenever a promo code is stored, whichever agent was
        // chosen above.
        if(StringHelper.isStringValid(promoAgent)){
            postBackVals.put("isPromo", "yes");
        }

        if (canSubmit) {

            // Always "1" on this path, unlike sendLoggedInWL, which can send "0".
            postBackVals.put("WL_ACTION", "1");

            if (AppDefaults.getInstance().usesLeadBoosterTracking()) {

                if (getContext() != null) {

                    // The tracking event is sent only when an agent code was found above, and it
                    // carries the whole form.
                    if (HashMapHelper.getString(postBackVals, "cd_Agent").length() > 0) {

                        HashMap<String,Object> leadBoosterData = new HashMap<>();
                        leadBoosterData.put("agentID", HashMapHelper.getString(postBackVals, "cd_Agent"));
                        leadBoosterData.put("form",    postBackVals);

                        Intent leadBoosterEvent = new Intent(getString(R.string.leadbooster_broadcast_event));
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT",      3);
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_EVENT_TYPE", "realestate.submittedAgentContactForm");
                        leadBoosterEvent.putExtra("EXTRA_LEADBOOSTER_DATA",       leadBoosterData);

                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(leadBoosterEvent);
                    }
                }
            }

            // An earlier not-logged-in post still in flight is cancelled, so only one such lead is
            // pending.
            VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "connect/notLoggedInWebLead");

            VPPublicApiClient.getInstance().post(getActivity(), "connect/notLoggedInWebLead", postBackVals, ((View)mView.findViewById(R.id.fragment_progress_bar)), null, new VPCallback() {

                @Override
                public void onPostExecute(Object result) {
                    if (isAdded()) {

                        final HashMap<String,Object> response = (HashMap<String,Object>)result;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                            HashMap<String,Object> callResponse = JsonHelper.jsonObjectToHashMap((JSONObject)response.get("RESPONSE_JSON"));

                            // A server message replaces the thank-you alert. In that case no
                            // account data is stored and the detail is not fetched again.
                            String message = HashMapHelper.getString(callResponse, "message");
                            if (StringHelper.isStringValid(message)) {

                                DialogHelper.showAlert(getActivity(), message, null);
                            } else {

                                DialogHelper.showAlert(getActivity(), "Thank you, we will be in contact soon.", null);

                                // The response may carry a new account: contact code, hashed
                                // password, email, agent code and photo. They are used only when
                                // cd_Contact is valid.
                                String cd_Contact = HashMapHelper.getString(callResponse, "cd_Contact");
                                String hashedPass = HashMapHelper.getString(callResponse, "hashedPass");
                                String email      = HashMapHelper.getString(callResponse, "email");
                                String cd_Agent   = HashMapHelper.getString(callResponse, "cd_Agent");
                                String agentPhoto = HashMapHelper.getString(callResponse, "agentPhoto");

                                if (StringHelper.isStringValid(cd_Contact)) {

                                    // This is set before the refresh below, so that fetch sends
                                    // the new contact as cd_Contact and as pref_cd_Agent.
                                    DataManager.getInstance().setClientId(cd_Contact);

                                    // Branding is applied only for a positive agent code, so "0"
                                    // is skipped. The account data is still stored.
                                    if (StringHelper.intValue(cd_Agent) > 0) {

                                        AgentBranding.getInstance().applyBranding(cd_Agent, agentPhoto);
                                    }

                                    HashMap<String,Object> keystoreResponse = new HashMap<>();
                                    keystoreResponse.put("email",      email);
                                    keystoreResponse.put("hashedPass", hashedPass);
                                    keystoreResponse.put("cd_Contact", cd_Contact);
                                    keystoreResponse.put("cd_Agent",   cd_Agent);
                                    keystoreResponse.put("agentPhoto", agentPhoto);

                                    // The credentials returned by the server are kept through
                                    // KeystoreUserPass for later sign-ins.
                                    KeystoreUserPass.getInstance().save(getActivity(), keystoreResponse);

                                    // Local broadcast announcing that an account is now valid,
                                    // sent after the client id and the credentials are stored.
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACCOUNT_VALIDATION_NOTIFICATION"));

                                    // The notification token is posted only when one has already
                                    // been fetched, meaning it is non-empty.
                                    if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0) {

                                        AccountHelper.getInstance().postNotificationToken(getActivity());
                                    }

                                    // Existing favourites and searches are moved to the new
                                    // account, and the same progress bar is shown.
                                    AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), ((View)mView.findViewById(R.id.fragment_progress_bar)));
                                }

                                // Qualified with the fragment so it reads the field, not the local
                                // cd_Agent above.
                                if (StringHelper.isStringValid(PAAgentDetailFragment.this.cd_Agent)) {
                                    fetchNonPreferredAgentDetail();
                                } else {
                                    fetchPreferredAgentDetail();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

// Full Screen Agent Photo Support

    public
    void
    imgToFullScreen(
        final HashMap<String,Object> values)
    {
        // Switches between the content and the full-screen agent photo. The photo container's
        // click listener calls this method again, so a tap on the photo switches back.
        VPLog.d(_TAG, "--- Start imgToFullScreen ---");

        HashMap<String,Object> data = HashMapHelper.getHashMap(agentCells, "DATA");

        // PHOTO from DATA is loaded into the full-screen view on every switch, in both directions.
        Picasso.with(getContext())
            .load(HashMapHelper.getString(data, "PHOTO"))
            .into(fullScreenAgentPhoto)
        ;

        // Falls back to white when the tint cannot be parsed. The parse in onCreateView has no
        // fallback.
        fullScreenAgentPhotoContainer.setBackgroundColor(
            ColorHelper.parseColor(
                AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"),
            Color.WHITE
        ));

        fullScreenAgentPhotoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                imgToFullScreen(values);
            }
        });

        // When the content is visible it fades out and the photo fades in after it. Otherwise the
        // photo fades out first and the content fades back in.
        if (contentContainer.getVisibility() == View.VISIBLE) {
            AnimationHelper.fadeViewOut(getActivity(), contentContainer, new VPCallback() {

                @Override
                public void onPostExecute(Object result) {

                    AnimationHelper.fadeViewIn(getActivity(), fullScreenAgentPhotoContainer);
                }
            });
        } else {

            AnimationHelper.fadeViewOut(getActivity(), fullScreenAgentPhotoContainer, new VPCallback() {

                @Override
                public void onPostExecute(Object result) {

                    AnimationHelper.fadeViewIn(getActivity(), contentContainer);

                }
            });
        }
    }

    public
    void
    shareAgentPromoLink(
        final HashMap<String,Object> values)
    {
        // Shares the promo link from DATA entry "PL" with title "PT" through a chooser. It does
        // nothing when the fragment is not attached.
        if (isAdded()) {

            HashMap<String,Object> dataValues = HashMapHelper.getHashMap(agentCells, "DATA");

            String link  = HashMapHelper.getString(dataValues, "PL");
            String title = HashMapHelper.getString(dataValues, "PT");

            ShareHelper.createShareChooser(getContext(), link, title);
        }
    }

}

/*
 * Loads the company sections from connect/companyCells, flattens their "CELLS" lists into one list
 * for a CellAdapter, and carries out the row actions for the rows in that list. The sections
 * outlive recreation through InstanceStateHelper, stored under a one-time key that the Bundle
 * carries along with the row awaiting an agent, and the flat cell list is always rebuilt from
 * them. pickAgent records the row and opens the agent picker, and pickedValue writes the chosen
 * agent into that same row, so pickingRow links the two calls. submitWebleadForm finds the section
 * holding the tapped cell, checks its required fields, posts it and swaps that section's cells for
 * the server's answer.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.ShareHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

/**
 * The Company tab: the sections of cells that connect/companyCells sends, with the row actions
 * they name (call, email, web link, directions, the agent picker and the contact form).
 */
public class PACompanyFragment extends Fragment {

    /**
     * Tag for the log lines each method writes on entry.
     */
    private static final String _TAG = PACompanyFragment.class.getName();

    private View mView;
    private RecyclerView cellList;
    /**
     * Null until a fetch or a restore fills it; each entry is a map whose "CELLS" list supplies
     * rows to cells.
     */
    private ArrayList<HashMap<String, Object>> sections;
    // The cells of all sections, as the list shows them.
    private final ArrayList<HashMap<String, Object>> cells = new ArrayList<HashMap<String, Object>>();
    // The row an agent is being picked for, or -1.
    private int pickingRow = -1;

    public PACompanyFragment() {
        // Required empty public constructor
    }

    public static PACompanyFragment newInstance() {
        return new PACompanyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_pa_company, container, false);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        // The sections are read from helper storage under the saved key, and that stored copy is
        // deleted at once; the key is also removed from the Bundle so a later pass over the same
        // Bundle does not look it up again.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            sections = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "sections");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
            // Falls back to -1, meaning no row is waiting for an agent, when the Bundle lacks the
            // entry.
            pickingRow = savedInstanceState.getInt("pickingRow", -1);
        }

        // A missing or empty restore falls back to a network fetch; restored sections rebuild the
        // list without a request.
        if (sections == null || sections.size() == 0) {
            fetchCells();
        } else {
            reloadData();
        }
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each save makes a new key and puts only that key and pickingRow in the Bundle; the
        // sections go to helper storage, and onCreateView deletes them once it reads them back.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        outState.putInt("pickingRow", pickingRow);
        // Before the first fetch has finished there are no sections, so only the key and
        // pickingRow are written.
        if (sections != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "sections", sections);
        }
    }

    private void fetchCells() {
        VPLog.d(_TAG, "--- Start fetchCells ---");
        // The progress view is handed to the client with the request; the answer arrives later in
        // the callback.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/companyCells", progressView(), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                // The result can arrive after the fragment has left its activity, so it is dropped
                // then; a failed request also leaves the sections and the list as they were.
                if (isAdded() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    // RESPONSE_JSON is a JSONObject, converted to nested maps before its
                    // "sections" list is read.
                    sections = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "sections");
                    reloadData();
                }
            }
        });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // cells is final and is emptied and refilled in place, so the list object passed to
        // CellAdapter on the first load stays the same instance across reloads.
        cells.clear();
        // Sections with 3 and 2 cells give five rows in order, and the second section's first cell
        // lands at position 3.
        for (HashMap<String, Object> section : sections) {
            cells.addAll(HashMapHelper.getArrayList(section, "CELLS"));
        }
        // The layout manager is replaced on every reload, while the adapter below is built only
        // once.
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only the first load creates the adapter; every later reload just tells it that the whole
        // list changed.
        if (cellList.getAdapter() == null) {
            cellList.setAdapter(new CellAdapter(getActivity(), this, cells));
        } else {
            cellList.getAdapter().notifyDataSetChanged();
        }
    }

    private View progressView() {
        // The progress view that each request is given and on which flashBrandedMessage shows its
        // messages.
        return mView.findViewById(R.id.fragment_progress_bar);
    }

    private void open(Intent intent) {
        // startActivity throws when no installed app can handle the intent; the action is then
        // only logged and the row stays as it is.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VPLog.w(_TAG, "No app for " + intent);
        }
    }

    /* Row actions */

    public void callAgent(HashMap<String, Object> values) {
        // Every character outside digits, '-', '+', '(' and ')' is stripped before dialling, e.g.
        // "+1 (555) 123 4567" becomes "+1(555)1234567".
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + HashMapHelper.getString(values, "phone").replaceAll("[^0-9-+()]", ""))));
    }

    public void emailAgent(HashMap<String, Object> values) {
        // The row's "email" value is the only recipient the chooser gets.
        ShareHelper.createEmailChooser(getContext(), new String[]{HashMapHelper.getString(values, "email")}, null, null);
    }

    public void launchWebLink(HashMap<String, Object> values) {
        // The row's "WL" value is parsed as the link just as it stands.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(HashMapHelper.getString(values, "WL"))));
    }

    public void driveDirectionsTap(HashMap<String, Object> values) {
        // Builds "lat,long" from the row's strings, e.g. "40.7,-74.0", and encodes it, so the
        // comma becomes %2C; setPackage restricts the intent to Google Maps, so without that app
        // open only logs.
        String destination = HashMapHelper.getString(values, "LL_RES_LAT") + "," + HashMapHelper.getString(values, "LL_RES_LONG");
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:mode=d&q=" + Uri.encode(destination))).setPackage("com.google.android.apps.maps"));
    }

    /**
     * Posts the form section holding the tapped button as a web lead, once its required fields
     * ("R") are filled; the answer's cells replace the form.
     */
    public void submitWebleadForm(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start submitWebleadForm ---");
        KeyboardHelper.hide(getActivity());
        // indexOfCellValues locates the tapped cell; the first index of its path picks the
        // section, and -1 is passed when no path is found.
        int[] path = VPUtil.indexOfCellValues(values, sections);
        final HashMap<String, Object> section = HashMapHelper.getHashMap(sections, path == null ? -1 : path[0]);
        // The section is wrapped in a one-element list so grabPostBackArgumentsFromSections
        // collects only this form's values and not those of other sections.
        ArrayList<HashMap<String, Object>> form = new ArrayList<HashMap<String, Object>>();
        form.add(section);
        HashMap<String, Object> lead = VPUtil.grabPostBackArgumentsFromSections(form, null);

        // "R" maps each required field key to the label used in the message; the first empty field
        // found stops the submit, and since HashMap order is undefined, which of several empty
        // fields is named is not fixed.
        HashMap<String, Object> required = HashMapHelper.getHashMap(section, "R");
        for (String key : required.keySet()) {
            if (!StringHelper.isStringValid(HashMapHelper.getString(lead, key))) {
                ((UniversalActivity) getActivity()).flashBrandedMessage(progressView(), getString(R.string.company_field_required, HashMapHelper.getString(required, key)));
                return;
            }
        }

        lead.put("WL_ACTION", "2");
        // A non-empty client id selects the logged-in endpoint; otherwise the lead goes to the
        // not-logged-in one.
        String webLeadPath = StringHelper.isStringValid(DataManager.getInstance().getClientId()) ? "connect/loggedInWebLead" : "connect/notLoggedInWebLead";
        VPPublicApiClient.getInstance().post(getActivity(), webLeadPath, lead, progressView(), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (isAdded() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    // The answer is handled only when the fragment is still added and the request
                    // succeeded; a failed post changes nothing.
                    HashMap<String, Object> answer = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    // A message means the lead was refused.
                    if (StringHelper.isStringValid(HashMapHelper.getString(answer, "message"))) {
                        ((UniversalActivity) getActivity()).flashBrandedMessage(progressView(), HashMapHelper.getString(answer, "message"));
                    } else {
                        // section is the same map object that sections holds, so putting the
                        // answer's cells into it and re-flattening replaces the form rows with the
                        // answer's rows.
                        section.put("CELLS", HashMapHelper.getArrayList(answer, "CELLS"));
                        reloadData();
                    }
                }
            }
        });
    }

    /**
     * Row action: loads the active agents and shows them in the picker.
     */
    public void pickAgent(HashMap<String, Object> row) {
        VPLog.d(_TAG, "--- Start pickAgent ---");
        // indexOf compares maps by equals, so two cells with identical contents resolve to the
        // first one; a row not found gives -1, which pickedValue ignores.
        pickingRow = cells.indexOf(row);
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", progressView(), null, new VPCallback() {
            @Override
            public void onPostExecute(Object result) {
                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (isAdded() && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    ArrayList<HashMap<String, Object>> agents = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "agents");
                    // An empty agent list opens no picker and gives no message.
                    if (agents.size() > 0) {
                        // The picker slides over the activity's main container and is put on the
                        // back stack, so Back closes it.
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                                .add(R.id.activity_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                                .addToBackStack(null).commit();
                    }
                }
            }
        });
    }

    /**
     * The picker's choice (null for Done): the row gets the agent's cd_Agent as V1 and name as V.
     */
    public void pickedValue(HashMap<String, Object> item) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        // Done (null), no pending row, or a stored index that lies past the list after a reload
        // all leave the rows untouched; pickingRow itself is not reset.
        if (item == null || pickingRow < 0 || pickingRow >= cells.size()) {
            return;
        }
        // V1 holds the agent's id and V the name shown; notifyItemChanged then redraws only that
        // one row.
        cells.get(pickingRow).put("V1", HashMapHelper.getString(item, "cd_Agent"));
        cells.get(pickingRow).put("V", HashMapHelper.getString(item, "A_FULLNAME"));
        cellList.getAdapter().notifyItemChanged(pickingRow);
    }
}

/*
 * Shows update groups as a list, each a title row followed by its listings while the group is
 * expanded, and opens a listing's detail screen. newInstance hands the update list over through a
 * shared data manager, which onCreate reads and clears, while the header text travels in the
 * arguments. reloadData flattens updates into flattenedCells for a CellAdapter. Rows carry "VA"
 * values matching the names of titleTapped and listingDetail. titleTapped flips "COLLAPSED" inside
 * the update maps themselves, so the expanded state is saved and restored along with updates.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPUpdatesFragmentDataManager;

public class VPUpdatesFragment extends Fragment
{
    private static final String _TAG= VPUpdatesFragment.class.getName();

    private static final String ARG_HEADER_TEXT = "ARG_HEADER_TEXT";
    private static final String ARG_UPDATES = "ARG_UPDATES";
    private static final String ARG_CD_SEARCHID = "ARG_CD_SEARCHID";
    private static final String ARG_DAYS_BACK = "ARG_DAYS_BACK";

    /**
     * Each map holds a "title", a "listings" list and an optional "COLLAPSED" flag that
     * titleTapped writes in place.
     */
    private ArrayList<HashMap<String,Object>> updates;
    private String headerText;
    /**
     * Rebuilt on every reload, reusing the same list object once it exists.
     */
    private ArrayList<HashMap<String,Object>> flattenedCells;
    private View mView;
    private TextView header;
    private RecyclerView cellList;
    /**
     * Set in onAttach from the app's NAVBAR_COLOR and carried through saved state.
     */
    private int headerBgColor;
    // The key of the last save; the next save deletes what was stored under it.
    private String lastInstanceStateKey;

    public VPUpdatesFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param updateList the updates to show
     * @param headerText the header text
     * @return A new instance of fragment VPUpdatesFragment.
     */
    public static VPUpdatesFragment newInstance(ArrayList<HashMap<String,Object>> updateList, String headerText)
    {
        VPUpdatesFragment fragment = new VPUpdatesFragment();
        Bundle args = new Bundle();
        // The list is handed over through the data manager rather than the arguments bundle, and
        // onCreate clears it after reading.
        VPUpdatesFragmentDataManager.getInstance().setUpdates(updateList);
        args.putString(ARG_HEADER_TEXT, headerText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            headerText= getArguments().getString(ARG_HEADER_TEXT);
        }

        updates= VPUpdatesFragmentDataManager.getInstance().getUpdates();
        VPUpdatesFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before the header and list are built, so restored text, color and updates are the
        // ones shown.
        restoreSavedInstanceState(savedInstanceState);
        // Inflate the layout for this fragment
        mView= inflater.inflate(R.layout.fragment_vp_updates, container, false);

        ImageView closeButton= (ImageView)mView.findViewById(R.id.close_button);
        View headerContainer= mView.findViewById(R.id.header_container);
        header= (TextView)mView.findViewById(R.id.header);
        header.setText(headerText);
        cellList= (RecyclerView)mView.findViewById(R.id.cell_list);

        headerContainer.setBackgroundColor(headerBgColor);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                done();
            }
        });

        // Must follow the findViewById calls, because reloadData uses cellList.
        reloadData();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the newest save is ever restored, so the previous one's stored items are deleted.
        String instanceStateKey= InstanceStateHelper.renewInstanceKey(getContext(), lastInstanceStateKey);
        lastInstanceStateKey= instanceStateKey;
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
        // Lists are stored by InstanceStateHelper under the key; only small values go into the
        // bundle.
        if(updates!=null) { InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "updates", updates); }
        if(flattenedCells!=null) { InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "flattenedCells", flattenedCells); }
        outState.putString("headerText", headerText);
        outState.putInt("headerBgColor", headerBgColor);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState)
    {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");
        if(savedInstanceState!=null)
        {
            // Using savedInstanceState to restore elements in the fragment
            if(savedInstanceState.containsKey("INSTANCE_STATE_KEY"))
            {
                String instanceStateKey= savedInstanceState.getString("INSTANCE_STATE_KEY");
                updates= InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "updates");
                flattenedCells= InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "flattenedCells");

                // Clean up
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            // Read without containsKey. A bundle missing these sets headerText to null and the
            // color to 0, replacing the color set in onAttach.
            headerText= savedInstanceState.getString("headerText");
            headerBgColor= savedInstanceState.getInt("headerBgColor");
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the color is ready when the header is built.
        headerBgColor= ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
    }

    private void done()
    {
        VPLog.d(_TAG, "--- Start done ---");
        getActivity().onBackPressed();
    }

    private void reloadData() { reloadData(0); }
    /**
     * Example: update A with 2 listings, expanded, and update B with 3 listings, collapsed, give 4
     * rows: A's title, A's 2 listings, then B's title.
     */
    private void reloadData(final int scrollPosition)
    {
        VPLog.d(_TAG, "--- Start reloadData ---");
        if(flattenedCells== null) { flattenedCells= new ArrayList<>(); } else { flattenedCells.clear(); }

        for(int i = 0; i< updates.size(); i++)
        {
            HashMap<String,Object> thisUpdateMap= updates.get(i);

            // --- Create title cell ---
            HashMap<String,Object> thisTitleCellMap= new HashMap<>();
            thisTitleCellMap.put("N", "VPUpdatesTitleTableViewCell");
            thisTitleCellMap.put("VA", "titleTapped");
            // Lets titleTapped find this row's update again.
            thisTitleCellMap.put("INDEX", i);
            flattenedCells.add(thisTitleCellMap);

            ArrayList<HashMap<String,Object>> listingArray= HashMapHelper.getArrayList(thisUpdateMap, "listings");
            // Set once the listing array has been read: the count, a space, then the title, e.g.
            // "3 Open houses".
            thisTitleCellMap.put("L", listingArray.size()+ " "+ HashMapHelper.getString(thisUpdateMap, "title"));

            // --- Add listings if this update is expanded ---
            if(!HashMapHelper.getBoolean(thisUpdateMap, "COLLAPSED"))
            {
                // --- Create listing cells ---
                for(int j=0; j<listingArray.size(); j++)
                {
                    HashMap<String,Object> thisListingMap= listingArray.get(j);
                    // Defaults only fill keys that are missing and are written into the listing
                    // map itself, so they stay in place for later reloads.
                    if(!thisListingMap.containsKey("SA")) { thisListingMap.put("SA", ""); }
                    if(!thisListingMap.containsKey("FI")) { thisListingMap.put("FI", "NO"); }
                    if(!thisListingMap.containsKey("VA")) { thisListingMap.put("VA", "listingDetail"); }
                    if(!thisListingMap.containsKey("CELL_PADDING"))
                    {
                        // 5dp padding on the left and right, none on top or bottom.
                        int paddingAmount= VPUtil.dpToPx(5, getResources());
                        HashMap<String,Object> paddingMap= new HashMap<>();
                        paddingMap.put("L", paddingAmount);
                        paddingMap.put("T", 0);
                        paddingMap.put("R", paddingAmount);
                        paddingMap.put("B", 0);
                        thisListingMap.put("CELL_PADDING", paddingMap);
                    }

                    flattenedCells.add(thisListingMap);
                }
            }
        }

        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built on the first call with ListingTableViewCell as its default cell;
        // later calls only swap in the rows and refresh.
        CellAdapter ca= (CellAdapter)cellList.getAdapter();
        if(ca== null)
        {
            ca= new CellAdapter(getActivity(), this, flattenedCells);
            ca.setDefaultTableViewCell("ListingTableViewCell");
            cellList.setAdapter(ca);
        }
        else
        {
            ca.setObjects(flattenedCells);
            ca.notifyDataSetChanged();
        }

        // Position 0 is skipped, so a tap on the first title leaves the scroll position unchanged.
        if(scrollPosition>0)
        {
            cellList.scrollToPosition(scrollPosition);
        }
    }

    public void titleTapped(HashMap<String,Object> sourceCellMap)
    {
        VPLog.d(_TAG, "--- Start titleTapped ---");
        CellAdapter ca= (CellAdapter)cellList.getAdapter();
        if(ca!=null)
        {
            int update_idx= HashMapHelper.getInt(sourceCellMap, "INDEX");
            HashMap<String,Object> updateMap= updates.get(update_idx);
            // "YES" becomes "NO", and any other value becomes "YES".
            if(HashMapHelper.getString(updateMap, "COLLAPSED").equals("YES"))
            {
                updateMap.put("COLLAPSED", "NO");
            }
            else
            {
                updateMap.put("COLLAPSED", "YES");
            }

            // Counts the rows above the tapped title: one per earlier title plus that update's
            // listings if it is expanded. Example: at index 2, with update 0 expanded holding 4
            // listings and update 1 collapsed, the count is 5 + 1 = 6.
            int scrollPosition= 0;
            for(int i = 0; i< update_idx; i++)
            {
                if(!HashMapHelper.getBoolean(updates.get(i), "COLLAPSED"))
                {
                    scrollPosition+= HashMapHelper.getArrayList(updates.get(i), "listings").size();
                }
                scrollPosition+= 1;
            }

            reloadData(scrollPosition);
        }
        else
        {
            VPLog.w(_TAG, "mAdapter is null");
        }
    }

    /**
     * The tapped row's map is the listing itself, wrapped as a one-item list and shown at index 0.
     */
    public void listingDetail(HashMap<String,Object> sourceCellMap)
    {
        VPLog.d(_TAG, "--- Start listingDetail ---");
        ArrayList<HashMap<String,Object>> listings= new ArrayList<>();
        listings.add(sourceCellMap);
        ListingDetailFragment nextFrag= ListingDetailFragment.newInstance(listings, 0);

        FragmentManager fm= getFragmentManager();
        // Pops any detail screen already on the back stack, inclusive, so at most one sits there
        // after the replace.
        fm.popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom).replace(R.id.activity_main_container, nextFrag, ListingDetailFragment.class.getName()).addToBackStack(ListingDetailFragment.class.getName()).commit();
        // Runs the commit now, so the replacement has taken effect before doPreGetListing is
        // called.
        getFragmentManager().executePendingTransactions();
        nextFrag.doPreGetListing();
    }

}

/*
 * Adapts a list of string-keyed maps to RecyclerView rows, where each row is drawn by a cell class
 * picked per item. getItemViewType reads a cell type name from the item, trying the cellTypeKey or
 * "N", then "EC" or "C" depending on edit mode, then the default. It turns that name into its
 * index in the static tableCellTypes array. onCreateViewHolder turns the index back into a name
 * and builds that class from the views package by reflection, and onBindViewHolder hands the item
 * map to the cell. One selected position, set directly or by matching "L_CD_MLS", is highlighted
 * on bind.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.PAAddCollaboratorsTableViewCell;
import org.vp.android.apps.search.common.views.PAAddPropertiesTableViewCell;
import org.vp.android.apps.search.common.views.PAMyCollectionCell;
import org.vp.android.apps.search.common.views.VPHostAgentContactInfoTableViewCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;

/**
 * The data source for VPTableViewCells
 */
public class CellAdapter extends RecyclerSwipeAdapter<CellAdapter.ViewHolder> {

    /**
     * Tag passed to every VPLog call in this adapter.
     */
    private static final String _TAG = CellAdapter.class.getName();

    /**
     * Prepended to the simple class name in onCreateViewHolder, so only cell classes in this
     * package can be loaded by name.
     */
    protected static final String _VIEW_PACKAGE = "org.vp.android.apps.search.common.views";

    /**
     * One map per row, kept by reference. getItemCount, binding, type lookup and selection all
     * index into this list.
     */
    protected List<HashMap<String, Object>> objects;
    /**
     * Handed unchanged to every cell constructor, including the fallback VPTableViewCell.
     */
    protected Object delegate;
    /**
     * Last-resort cell name in getItemViewType, used when the item names no cell type under any of
     * its keys.
     */
    private String defaultTableViewCell;

    // Position of the highlighted row, or NONE_SELECTED.
    private int selectedItemPosition;

    /**
     * Chosen below every valid index, so the "greater than NONE_SELECTED" test in
     * getSelectedItemCdMls rejects it.
     */
    public static final int NONE_SELECTED = -1;

    /**
     * Only affects which fallback key getItemViewType reads: "EC" when true, "C" when false.
     */
    private boolean editMode;
    protected HashMap<Integer, String> cellTypeList;

    // Allows you to explicitly set every row to be this class. Good for converting to a new cell type or diagnosing issues with a cell type.
    private String explicitCellType;

    private Context ctx;

    /**
     * Same as the three-argument constructor, but reads each item's cell type under cellTypeKey
     * instead of "N".
     */
    public CellAdapter(Context ctx, Object delegate, List<HashMap<String, Object>> objects, String cellTypeKey) {
        this(ctx, delegate, objects);

        // This key is used to look the value in the HashMap. If you need to override this key, use this constructor.
        this.cellTypeKey = cellTypeKey;

        defaultTableViewCell = "VPTableViewCell";
    }

    /**
     * Starts with edit mode off, no selection and VPTableViewCell as the default cell.
     */
    public CellAdapter(Context ctx, Object delegate, List<HashMap<String, Object>> objects) {
        this.ctx = ctx;
        this.delegate = delegate;
        this.objects = objects;
        cellTypeList = new HashMap<Integer, String>();
        editMode = false;

        defaultTableViewCell = "VPTableViewCell";
        selectedItemPosition = NONE_SELECTED;
    }

    // Return the resource id of the swipe layout
    // Resource id must be located in the cell itself.
    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position returns the same id, so each cell layout must contain a view with the id
        // swipe.
        return R.id.swipe;
    }

    /**
     * Keeps the cell object as well as its view, so onBindViewHolder can call
     * configureCellForValues on the cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public VPTableViewCell cell;

        public ViewHolder(VPTableViewCell cell) {
            // RecyclerView only tracks the cell's root view. The cell itself stays reachable
            // through the cell field.
            super(cell.getView());

            this.cell = cell;
        }
    }

    /**
     * When not valid per StringHelper.isStringValid, getItemViewType falls back to the key "N".
     */
    private String cellTypeKey;

    @Override
    public CellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        String cellType = tableCellTypes[viewType];

        // The override only applies here. getItemViewType still returns each item's own type, so
        // holders stay in separate recycle pools while all being built from the explicit class.
        if (StringHelper.isStringValid(explicitCellType))
            cellType = explicitCellType;

        VPLog.d(_TAG, "cellType: " + cellType);

        // The named class must have a public constructor taking (Object, ViewGroup) and must
        // extend VPTableViewCell for the cast below.
        try {
            // Load the class using reflection.
            Class<?> c = Class.forName(_VIEW_PACKAGE + "." + cellType);
            // Constructor and create a new instance for it.
            // Cell is base class of all table cells
            Constructor<?> ctor = c.getConstructor(Object.class, ViewGroup.class);
            return new ViewHolder((VPTableViewCell) ctor.newInstance(delegate, parent));
        }
        catch (InstantiationException | IllegalArgumentException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            // Any listed reflection failure, including an exception thrown inside the cell's own
            // constructor (wrapped as InvocationTargetException), is logged and replaced by a
            // plain VPTableViewCell.
            VPLog.w(_TAG, "Could not create cell: " + e.toString() + " - cellType: " + cellType);
            // Default to the simple cell.
            return new ViewHolder(new VPTableViewCell(delegate, parent));
        }
    }

    /**
     * Passes the row's map to the cell, which fills its views from it. The background is only set
     * for the selected position.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // In here, you are passing the object that will map to the cell.
        viewHolder.cell.configureCellForValues(ctx, objects.get(position));

        // Highlight selected row
        if (position == selectedItemPosition)
            viewHolder.cell.getView().setBackgroundColor(Color.parseColor("#ededed"));

    }

    // Return an integer that maps to a cellType if the client does not provide one.
    // In order for this to work, the cellType (value associated to N, or to the cellTypeKey if set)
    // needs to exist in tableCellTypes array. Otherwise "EC" (edit mode) or "C" is used, then the default cell.
    @Override
    public int getItemViewType(int position) {

        // Example: outside edit mode, an item with no valid "N" but with "C" set to
        // "ListingTableViewCell" resolves to that name, which sits at index 7 of tableCellTypes.
        HashMap<String, Object> item = objects.get(position);
        String cellType = HashMapHelper.getString(item, StringHelper.isStringValid(cellTypeKey) ? cellTypeKey : "N");

        if (!StringHelper.isStringValid(cellType)) {
            if (editMode)
                cellType = HashMapHelper.getString(item, "EC");
            else
                cellType = HashMapHelper.getString(item, "C");
        }

        if (!StringHelper.isStringValid(cellType))
            cellType = defaultTableViewCell;

        // A name missing from tableCellTypes maps to 0, so that row is created as VPTableViewCell.
        return getTableViewCellType(cellType);
    }

    @Override
    public int getItemCount() {
        // Row count follows the current list, so a list swapped in through setObjects is picked up
        // on the next layout.
        return objects.size();
    }

    /**
     * Only swaps the reference and does not notify RecyclerView, so the caller must trigger a
     * refresh itself.
     */
    public void setObjects(List<HashMap<String, Object>> objects) {
        this.objects = objects;
    }

    /**
     * Takes effect the next time getItemViewType is called, so rows already bound keep their type
     * until they are rebound.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Replaces the name used when an item names no cell type. If it is not in tableCellTypes,
     * those rows end up as index 0.
     */
    public void setDefaultTableViewCell(String defaultTableViewCell) {
        this.defaultTableViewCell = defaultTableViewCell;
    }

    /**
     * Read on each onCreateViewHolder call, so it only affects holders created after it is set.
     */
    public void setExplicitCellType(String explicitCellType) {
        this.explicitCellType = explicitCellType;
    }

    public List<HashMap<String, Object>> getObjects() {
        return objects;
    }

    /**
     * Logs each row from startPosition up to startPosition + count - 1. Example: start 2, count 3,
     * size 10 logs rows 2, 3 and 4.
     */
    public void debug(int startPosition, int count) {
        String ls;
        VPLog.d(_TAG, "--- Start debug ---");
        VPLog.d(_TAG, "startPosition: " + startPosition + " count: " + count + " objects size: " + objects.size());

        int endIndex = startPosition + count;

        // Uses a strict comparison, so a range ending exactly at the list size is reported as out
        // of bounds.
        if (endIndex < objects.size()) {
            for (int index = startPosition; index < endIndex; index++) {
                HashMap<String, Object> obj = objects.get(index);
                ls = HashMapHelper.getString(obj, "N");
                ls = HashMapHelper.getString(obj, "V1");
                VPLog.d(_TAG, index + ": " + obj);
            }
        }
        else {
            VPLog.d(_TAG, "Out of bounds");
        }
    }

    /**
     * Returns the selected row's "L_CD_MLS" value, or null when nothing is selected.
     */
    public String getSelectedItemCdMls() {
        if (selectedItemPosition > NONE_SELECTED)
            return HashMapHelper.getString(objects.get(selectedItemPosition), "L_CD_MLS");
        return null;
    }

    /**
     * Only stores the index. The highlight appears when the affected rows are bound again.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    /**
     * Clears the selection first, then takes the first row whose "L_CD_MLS" equals cdMls. If no
     * row matches, nothing is selected.
     */
    public void setSelectedItemCdMls(String cdMls) {

        selectedItemPosition = NONE_SELECTED;

        for (int index = 0; index < objects.size(); index++) {
            HashMap<String, Object> item = objects.get(index);
            String curCdMls = HashMapHelper.getString(item, "L_CD_MLS");
            if (curCdMls.equals(cdMls)) {
                selectedItemPosition = index;
                break;
            }
        }
    }

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /**
     * Linear search by name. The returned index is the view type that onCreateViewHolder maps back
     * to a name.
     */
    private int getTableViewCellType(String cellType) {

        for (int i = 0; i < tableCellTypes.length; i++) {
            if (tableCellTypes[i].equals(cellType))
                return i;
        }
        VPLog.w(_TAG, "cellType: " + cellType + " is not configured in tableCellTypes!");
        return 0;
    }

    public void setCellTypeKey(String cellTypeKey) {
        this.cellTypeKey = cellTypeKey;
    }

    /**
     * Built once per class load. The array order defines the view type numbers, and for a repeated
     * name the first index wins.
     */
    private static final String[] tableCellTypes = initTableCells();

    private static String[] initTableCells() {

        // Each entry must equal a simple class name in _VIEW_PACKAGE. Entries written with
        // getSimpleName follow renames of those classes.
        String[] outList = {
                "VPTableViewCell",
                "AgentDetailContactCell",
                "AgentDetailHeaderCell",
                "AgentDetailSocialCell",
                "AgentTableViewCell",
                "FavoriteNotificationTableViewCell",
                "GalleryTableViewCell",
                "ListingTableViewCell",
                "OfficeTableViewCell",
                "PAConnectionTableViewCell",
                "PASearchNotificationCell",
                "PASearchNotificationHeaderCell",
                PAAddCollaboratorsTableViewCell.class.getSimpleName(),
                PAAddPropertiesTableViewCell.class.getSimpleName(),
                PAMyCollectionCell.class.getSimpleName(),
                "StatsCell",
                "VPAdjustableTextViewCell",
                "VPChartTableViewCell",
                "VPCheckBoxTableViewCell",
                "VPCMAddressEditCell",
                "VPCMAddRowCell",
                "VPCMLabelValueEditCell",
                "VPCMListingTableViewCell",
                "VPCMSingleValueEditCell",
                "VPCriteriaCell",
                "VPCriteriaPickerTableViewCell",
                "VPCriteriaSortPickerTableViewCell",
                "VPDriveDirectionsTableViewCell",
                "VPExpandableTextViewTableViewCell",
                "VPExpandableTitleCell",
                "VPFiveColumnTableViewCell",
                "VPFixedLeftImageLabelTableViewCell",
                "VPFixedRightImageLabelTableViewCell",
                "VPFourColumnTableViewCell",
                "VPGalleryCell",
                "VPGalleryCollectionViewCell",
                "VPHTMLViewTableViewCell",
                VPHostAgentContactInfoTableViewCell.class.getSimpleName(),
                "VPImageLabelTableViewCell",
                "VPInlineMortgageCell",
                "VPLeftImageLabelTableViewCell",
                "VPLineBreakCell",
                "VPMapTableViewCell",
                "VPMultilineLabelViewCell",
                "VPOneColumnTableViewCell",
                "VPPOIMapTableViewCell",
                "VPReadOnlyTextPickerCell",
                "VPRightImageLabelTableViewCell",
                "VPSavedSearchesCell",
                "VPSimpleItemTableViewCell",
                "VPSimpleSwipeItemTableViewCell",
                "VPSingeValueTextViewEditTableViewCell",
                "VPSingleButtonTableViewCell",
                "VPSingleImageCell",
                "VPSingleValueEditTableViewCell",
                "VPSixColumnTableViewCell",
                "VPStatelessSegmentedControlCell",
                "VPStatsRow",
                "VPThreeColumnTableViewCell",
                "VPToggleCell",
                "VPTwoColumnTableViewCell",
                "VPTwoValueEditTableViewCell",
                "VPUpdatesTitleTableViewCell",
                "VPVerticalDividerCell",
                "VPWalkDirectionsTableViewCell",
        };

        return outList;
    }
}

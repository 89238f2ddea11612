/*
 * Builds a fixed table in the constructor: one header row and twelve VPStatsRow rows, separated by
 * weighted spacer views. configureCellForValues fills the table from the bound map. Header texts
 * come from Header1 to Header3. Each entry of the statistics list fills the row with the same
 * index, setting its label, three values and two optional drawable icons, and applying the font
 * sizes and typefaces held in the fields. On tablets all of this text uses 20dip instead of 12dip.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class StatsCell extends VPTableViewCell {
    //---------------------------------------
    //region Constants
    //---------------------------------------
    private final static String _TAG = StatsCell.class.getName();

    //endregion

    //---------------------------------------
    //region Ivars
    //---------------------------------------
    private float headerFontSize = 12;
    /**
     * Both sizes are in dip and start at 12; the constructor raises them to 20 when
     * R.bool.is_tablet is true, before any row is styled.
     */
    private float dataFontSize = 12;
    /**
     * Header and label text is bold, and the three value columns use the default face.
     */
    private Typeface headerStyle = Typeface.DEFAULT_BOLD;
    private Typeface dataStyle = Typeface.DEFAULT;

    /**
     * The thirteen rows are created once and reused on each bind; only their contents change.
     */
    private VPStatsRow headerRow;
    private VPStatsRow row1;
    private VPStatsRow row2;
    private VPStatsRow row3;
    private VPStatsRow row4;
    private VPStatsRow row5;
    private VPStatsRow row6;
    private VPStatsRow row7;
    private VPStatsRow row8;
    private VPStatsRow row9;
    private VPStatsRow row10;
    private VPStatsRow row11;
    private VPStatsRow row12;

    private ViewGroup container;

    /**
     * Holds the map from the latest bind and is read only inside configureCellForValues.
     */
    private HashMap<String, Object> stats;


    // endregion

    //---------------------------------------
    //region Constructors
    //---------------------------------------
    public StatsCell(Object object, ViewGroup parent) {
        super(object, parent);

        // This check must come before the header styling below, which reads headerFontSize.
        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            headerFontSize = 20;
            dataFontSize = 20;
        }

        mView = LayoutInflater.from(ctx).inflate(R.layout.stats_cell, parent, false);
        // Each VPStatsRow is built with ctx and supplies, through getView, the view added to the
        // container below.
        this.headerRow = new VPStatsRow(ctx);
        this.row1 = new VPStatsRow(ctx);
        this.row2 = new VPStatsRow(ctx);
        this.row3 = new VPStatsRow(ctx);
        this.row4 = new VPStatsRow(ctx);
        this.row5 = new VPStatsRow(ctx);
        this.row6 = new VPStatsRow(ctx);
        this.row7 = new VPStatsRow(ctx);
        this.row8 = new VPStatsRow(ctx);
        this.row9 = new VPStatsRow(ctx);
        this.row10 = new VPStatsRow(ctx);
        this.row11 = new VPStatsRow(ctx);
        this.row12 = new VPStatsRow(ctx);

        // The layout root is cast to ViewGroup, so it must be one; container and mView are the
        // same object.
        this.container = (ViewGroup) mView;

        // Anything the stats_cell layout defined inside its root is discarded, and the rows are
        // added in code instead.
        this.container.removeAllViews();

        // The children end up in the order header, spacer, row1, spacer, up to row12, spacer: 26
        // views in all, with each row followed by its own spacer.
        container.addView(this.headerRow.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row1.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row2.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row3.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row4.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row5.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row6.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row7.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row8.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row9.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row10.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row11.getView());
        container.addView(this.buildSpacerRow(this.ctx));
        container.addView(this.row12.getView());
        container.addView(this.buildSpacerRow(this.ctx));

        // The header keeps only text: the second and third value and image views are hidden and
        // their label views shown, so those columns hold titles instead of data.
        this.headerRow.getView().findViewById(R.id.secondRow).setVisibility(View.GONE);
        this.headerRow.getView().findViewById(R.id.secondRowImage).setVisibility(View.GONE);
        this.headerRow.getView().findViewById(R.id.secondRowLabel).setVisibility(View.VISIBLE);
        this.headerRow.getView().findViewById(R.id.thirdRow).setVisibility(View.GONE);
        this.headerRow.getView().findViewById(R.id.thirdRowImage).setVisibility(View.GONE);
        this.headerRow.getView().findViewById(R.id.thirdRowLabel).setVisibility(View.VISIBLE);

        // INVISIBLE, unlike GONE, keeps the label column's space, so the header's other columns
        // keep the same offset as in the data rows, which show this label.
        this.headerRow.getView().findViewById(R.id.labelRow).setVisibility(View.INVISIBLE);


        ((TextView) this.headerRow.getView().findViewById(R.id.firstRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.headerFontSize);
        ((TextView) this.headerRow.getView().findViewById(R.id.firstRow)).setTypeface(this.headerStyle);
        ((TextView) this.headerRow.getView().findViewById(R.id.secondRowLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.headerFontSize);
        ((TextView) this.headerRow.getView().findViewById(R.id.secondRowLabel)).setTypeface(this.headerStyle);
        ((TextView) this.headerRow.getView().findViewById(R.id.thirdRowLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.headerFontSize);
        ((TextView) this.headerRow.getView().findViewById(R.id.thirdRowLabel)).setTypeface(this.headerStyle);


    }

    //endregion

    //--------------------------------------------------
    //region Instance Methods
    //--------------------------------------------------

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start configureCellForValues ---");
        super.configureCellForValues(context, values);
        this.stats = values;

        // A null or empty map skips all updates, leaving the header and rows with their earlier
        // content.
        if(this.stats != null && this.stats.size() > 0){
            ((TextView) this.headerRow.getView().findViewById(R.id.firstRow)).setText(HashMapHelper.getString(this.stats, "Header1"));
            ((TextView) this.headerRow.getView().findViewById(R.id.secondRowLabel)).setText(HashMapHelper.getString(this.stats, "Header2"));
            ((TextView) this.headerRow.getView().findViewById(R.id.thirdRowLabel)).setText(HashMapHelper.getString(this.stats, "Header3"));

            //---------------------------------------------------------
            ArrayList<VPStatsRow> rowsArray = new ArrayList<>(12);

            // The list fixes the index mapping: statistics entry 0 goes to row1 and entry 11 to
            // row12.
            rowsArray.add(row1);
            rowsArray.add(row2);
            rowsArray.add(row3);
            rowsArray.add(row4);
            rowsArray.add(row5);
            rowsArray.add(row6);
            rowsArray.add(row7);
            rowsArray.add(row8);
            rowsArray.add(row9);
            rowsArray.add(row10);
            rowsArray.add(row11);
            rowsArray.add(row12);

            //----------------------------------------------------------
            for(int i=0; i< rowsArray.size(); i++){

                // The statistics list is fetched again on every pass, and its size decides which
                // rows get filled.
                ArrayList<HashMap<String, Object>> subItems = HashMapHelper.getArrayList(this.stats, "statistics");
                // Rows with no matching entry are not touched: with 8 entries, rows 1 to 8 are
                // filled and rows 9 to 12 keep what they showed before.
                if (subItems.size() > i) {
                    VPStatsRow currentRow = rowsArray.get(i);
                    HashMap<String, Object> currentSubItem = subItems.get(i);

                    ((TextView) currentRow.getView().findViewById(R.id.labelRow))
                            .setText(HashMapHelper.getString(currentSubItem,
                                    "label"));
                    ((TextView) currentRow.getView().findViewById(R.id.firstRow))
                            .setText(HashMapHelper.getString(currentSubItem,
                                    "first"));
                    ((TextView) currentRow.getView().findViewById(R.id.secondRow))
                            .setText(HashMapHelper.getString(currentSubItem,
                                    "second"));
                    //image
                    int imageId = VPUtil.getIdentifierWithString(context,
                            HashMapHelper.getString(currentSubItem, "secondImage"), "drawable");
                    // An identifier of 0 is treated as no icon; INVISIBLE keeps the icon's space
                    // in the row.
                    if(imageId != 0){
                        ((ImageView) currentRow.getView().findViewById(R.id.secondRowImage))
                                .setImageResource(imageId);
                        // Visibility is set in both branches, so a reused row never keeps showing
                        // an icon from an earlier bind.
                        currentRow.getView().findViewById(R.id.secondRowImage).setVisibility(View.VISIBLE);
                    }else{
                        currentRow.getView().findViewById(R.id.secondRowImage).setVisibility(View.INVISIBLE);
                    }
                    //third field
                    ((TextView) currentRow.getView().findViewById(R.id.thirdRow))
                            .setText(HashMapHelper.getString(currentSubItem,
                                    "third"));
                    //image
                    imageId = VPUtil.getIdentifierWithString(context,
                            HashMapHelper.getString(currentSubItem, "thirdImage"), "drawable");
                    // The same rule applies to thirdImage; the identifier is resolved again with
                    // the same arguments for setImageResource.
                    if (imageId != 0) {
                        ((ImageView) currentRow.getView().findViewById(R.id.thirdRowImage))
                                .setImageResource(VPUtil.getIdentifierWithString(context,
                                        HashMapHelper.getString(currentSubItem, "thirdImage"), "drawable"));
                        currentRow.getView().findViewById(R.id.thirdRowImage).setVisibility(View.VISIBLE);
                    } else {
                        currentRow.getView().findViewById(R.id.thirdRowImage).setVisibility(View.INVISIBLE);
                    }

                    //first field text
                    ((TextView) currentRow.getView().findViewById(R.id.labelRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.headerFontSize);
                    ((TextView) currentRow.getView().findViewById(R.id.labelRow)).setTypeface(this.headerStyle);

                    //second field text
                    ((TextView) currentRow.getView().findViewById(R.id.firstRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.dataFontSize);
                    ((TextView) currentRow.getView().findViewById(R.id.firstRow)).setTypeface(this.dataStyle);

                    //third field text
                    ((TextView) currentRow.getView().findViewById(R.id.secondRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dataFontSize);
                    ((TextView) currentRow.getView().findViewById(R.id.secondRow)).setTypeface(this.dataStyle);

                    ((TextView) currentRow.getView().findViewById(R.id.thirdRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.dataFontSize);
                    ((TextView) currentRow.getView().findViewById(R.id.thirdRow)).setTypeface(this.dataStyle);

                    // The Domania stats row is the last one and is hidden when configured so
                    if(AppDefaults.getInstance().hideDomStats() && i == rowsArray.size() - 1 ){

                        // This check sits inside the size test, so row12 is hidden only when
                        // statistics has 12 or more entries; for example, 11 entries leave row12
                        // untouched.
                        currentRow.getView().setVisibility(View.GONE);
                    }

                }//subitems
            }//for

        }
    }// end configure

    //endregion
    //----------------------------------------------------------------------------------------------
    //region Private Instance Methods
    //----------------------------------------------------------------------------------------------

    private ViewGroup buildSpacerRow(Context context) {
        // Each spacer is an empty LinearLayout with MATCH_PARENT on both axes and weight 1, so in
        // a LinearLayout parent all 13 spacers share any leftover space equally.
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        row.setLayoutParams(params);
        return row;
    }

    //endregion
}

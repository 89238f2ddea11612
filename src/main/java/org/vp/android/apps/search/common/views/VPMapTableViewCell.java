/*
 * Shows a static map of one row's coordinates with a sign marker and two buttons that switch
 * between road and satellite imagery. The constructor inflates the layout and fixes the map
 * height. configureCellForValues then reads the coordinates and the style flag SELECTED from the
 * row's values, loads the map and the sign, and binds the click listeners. The buttons go through
 * toggleMapStyle, which changes SELECTED, reloads the map, writes the flag back into the row's
 * values and recolours the buttons, so a cell configured again for the same row shows the same
 * style.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.transformations.DrawSignTransformation;

public class VPMapTableViewCell extends VPTableViewCell {

    private static final String _TAG = VPMapTableViewCell.class.getName();

    private String LL_RES_LAT;
    private String LL_RES_LONG;
    /**
     * Map style flag from the row's values: 0 requests roadmap and any other value requests
     * satellite, while updateButtonColors styles only 0 and 1.
     */
    private int SELECTED;
    private int mapWidth;
    private int mapHeight;
    private ImageView signView;
    private ImageView mapImage;
    private TextView mapButton;
    private TextView satelliteButton;
    private HashMap<String, Object> values;

    public VPMapTableViewCell(Object delegate, ViewGroup parentView) {
        super(delegate, parentView);
        mView = LayoutInflater.from(ctx)
                .inflate(R.layout.vp_map_table_view_cell, parentView, false);

        mapImage = (ImageView)mView.findViewById(R.id.mapImage);
        signView = (ImageView)mView.findViewById(R.id.signView);
        mapButton = (TextView)mView.findViewById(R.id.mapButton);
        satelliteButton = (TextView)mView.findViewById(R.id.satelliteButton);

        // The map spans the full screen width in pixels and is 230dp tall, or 320dp when the
        // is_tablet resource is true; the same height goes on the image and on the cell's root
        // view.
        mapWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        mapHeight = VPUtil.dpToPx(230, ctx.getResources());
        boolean isTablet = ctx.getResources().getBoolean(R.bool.is_tablet);
        if(isTablet){
            mapHeight = VPUtil.dpToPx(320, ctx.getResources());
        }

        mapImage.getLayoutParams().height = mapHeight;
        mView.getLayoutParams().height = mapHeight;
    }

    @Override
    public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);
    
       VPLog.d(_TAG, "--- Start configureCellForValues ---");

        // Kept in a field so loadMapImageRemote, which takes no arguments, can read the
        // coordinates as numbers.
        this.values = values;
        LL_RES_LAT = HashMapHelper.getString(values, "LL_RES_LAT");
        LL_RES_LONG = HashMapHelper.getString(values, "LL_RES_LONG");
        SELECTED = HashMapHelper.getInt(values, "SELECTED");

        loadMapImageRemote();

        signImage(values);

        // Listeners are set again on every configuration so they capture this row's values map
        // rather than the one of the row shown before.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapStyle(mapButton.getId(), values);
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapStyle(satelliteButton.getId(), values);
            }
        });
        signView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSign(values);
            }
        });
        updateButtonColors();
    }
    
    private void loadMapImageRemote(){
        
        // Both coordinates must be non-zero, so a row with LL_RES_LAT 0 or with no value falls to
        // the accent-coloured placeholder. The URL uses the coordinate strings as given, zoom 16,
        // a 640x640 size at scale 4, and a maptype chosen from SELECTED.
        if(HashMapHelper.getDouble(values, "LL_RES_LAT") != 0  && HashMapHelper.getDouble(values, "LL_RES_LONG") != 0) {

            Picasso.with(mView.getContext())
                    .load("https://maps.googleapis.com/maps/api/staticmap?center=" + LL_RES_LAT + ","
                            + LL_RES_LONG
                            + "&zoom=" + 16 + "&scale=4&size=640x640" + "&key=" + ctx.getString(R.string.google_maps_key)
                            + "&maptype=" + (SELECTED == 0 ? "roadmap" : "satellite"))
                    .placeholder(R.drawable.loading_small)
                    .error(R.drawable.download_error)
                    .into(mapImage);
        }else{
            // Drops the map of the row shown before, and its load if still pending.
            Picasso.with(mView.getContext()).cancelRequest(mapImage);
            // Clearing the previous image lets the accent background set next show through.
            mapImage.setImageDrawable(null);
            mapImage.setBackgroundColor(ctx.getResources().getColor(R.color.colorAccent));
        }
       
    }
    
    private void updateButtonColors(){
        // The casts need both buttons' backgrounds to be GradientDrawable shapes in the layout.
        // The selected button is filled blue with white text, the other is transparent with blue
        // text, and both keep a 1dp blue border.
        GradientDrawable mapDrawable = (GradientDrawable) mapButton.getBackground();
        GradientDrawable satelliteDrawable = (GradientDrawable) satelliteButton.getBackground();
        
        switch (SELECTED) {
            case 0:
                mapDrawable.setColor(Color.BLUE);
                mapDrawable.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                mapButton.setTextColor(Color.WHITE);
                satelliteDrawable.setColor(Color.TRANSPARENT);
                satelliteDrawable.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                satelliteButton.setTextColor(Color.BLUE);
                break;
            case 1:
                mapDrawable.setColor(Color.TRANSPARENT);
                mapDrawable.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                mapButton.setTextColor(Color.BLUE);
                satelliteDrawable.setColor(Color.BLUE);
                satelliteDrawable.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                satelliteButton.setTextColor(Color.WHITE);
            default:
                break;
        }
    }
    
    private void toggleMapStyle(int buttonViewId, HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggleMapStyle ---");
        // Only a tap on the button that is not selected changes the style; a tap on the active one
        // leaves SELECTED and the map unchanged and just repaints the buttons.
        if(SELECTED == 1 && buttonViewId == R.id.mapButton) {
            SELECTED = 0;
            loadMapImageRemote();
            values.put("SELECTED", SELECTED);
        }else if(SELECTED == 0 && buttonViewId == R.id.satelliteButton) {
            SELECTED = 1;
            loadMapImageRemote();
            values.put("SELECTED", SELECTED);
        }

        updateButtonColors();
    }

    private void signImage(HashMap<String, Object> values){
        // Builds a drawable name from sign_ plus the row's sign value and looks it up at run time;
        // an id of 0 means no such drawable, so the error image is shown. A found drawable is
        // transformed with the formatted price and the "lat,long" string, then scaled to 50dp
        // square.
        String sign = "sign_" + HashMapHelper.getString(values, "sign");
        String price = VPUtil.SIFormat(HashMapHelper.getString(values, "price"));

        int imgID = VPUtil.getIdentifierWithString(mView.getContext(), sign, "drawable");
        if(imgID > 0) {
            VPLog.d(_TAG, "signImage: " + sign);
            Picasso.with(ctx)
                    .load(imgID)
                    .transform(new DrawSignTransformation(ctx, price, LL_RES_LAT + "," + LL_RES_LONG))
                    .resize(VPUtil.dpToPx(50 ,ctx.getResources()),VPUtil.dpToPx(50 ,ctx.getResources()))
                    .into(signView);
        } else {
            signView.setImageResource(R.drawable.download_error);
        }
    }

    private void didTapSign(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didTapSign ---");

        performActionIfAvailable("viewMapTap",values);
    }

}

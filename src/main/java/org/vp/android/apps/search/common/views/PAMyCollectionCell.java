/*
 * Binds a saved-collection card. The name, date, price range, comment count and property count
 * come from the values map. Picasso loads the collection photo twice: in colour into the main
 * image and in grayscale into the video thumbnail. Edit, delete and video taps each send a fixed
 * action name with the same map to the base cell's performActionIfAvailable. Every text view is
 * set on each bind, so a recycled card shows none of its previous row's text.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.GrayscaleTransformation;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class PAMyCollectionCell extends VPTableViewCell {
    //--------------------
    //region Constants
    //--------------------
    private static final String _TAG = PAMyCollectionCell.class.getName();

    //endregion
    //--------------------
    // Constructor
    //--------------------
    //region Constructor

    public PAMyCollectionCell(Object object, ViewGroup parent) {
        super(object, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_my_collection_cell, parent, false);

    }

    //endregion
    //--------------------
    // Public Methods
    //--------------------
    //region Public Methods

    @Override
    public void configureCellForValues(final Context context, final HashMap<String, Object> values) {

        super.configureCellForValues(context, values);

        String collectionName = HashMapHelper.getString(values, "N");
        String lastUpdated = HashMapHelper.getString(values, "DT_C");
        String lastVisited = HashMapHelper.getString(values, "DT_LU");
        String priceRange = HashMapHelper.getString(values, "PR");
        int commentCount = HashMapHelper.getInt(values, "CGC");

        TextView collectionNameView = (TextView) mView.findViewById(R.id.collectionName);
        ImageButton editIconView = (ImageButton) mView.findViewById(R.id.editIcon);
        TextView commentCountView = (TextView) mView.findViewById(R.id.commentCount);
        ImageButton deleteIconView = (ImageButton) mView.findViewById(R.id.deleteIcon);
        ImageView mainImageView = (ImageView) mView.findViewById(R.id.mainImage);
        TextView propertyCountTextView = (TextView) mView.findViewById(R.id.propertyCount);
        ImageView watchVideoView = (ImageView) mView.findViewById(R.id.watchVideo);
        ImageView watchVideoOverlayView = (ImageView) mView.findViewById(R.id.watchVideoOverlay);
        TextView lastUpdatedView = (TextView) mView.findViewById(R.id.lastUpdated);
        TextView priceRangeView = (TextView) mView.findViewById(R.id.priceRange);

        collectionNameView.setText(collectionName);
        int tintColor =
                ColorHelper.parseColor(
                        AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE);
        // The collection name uses the app-wide DEFAULT_ICON_TINT colour, with Color.WHITE given
        // to ColorHelper as the second argument.
        collectionNameView.setTextColor(tintColor);

        lastUpdatedView.setText(lastVisited);
        priceRangeView.setText(priceRange);

        // A zero count sets empty text rather than "0", and the text is reset on every bind so a
        // recycled card never keeps an old count; 5 comments show as "5".
        if (commentCount == 0) {
            commentCountView.setText("");
        } else {
            commentCountView.setText(String.valueOf(commentCount));
        }

        // Each of the three listeners passes the same bound map and differs only in the action
        // name.
        editIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("addGeneralComment", values);
            }
        });

        deleteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("deleteExistingCollection", values);
            }
        });

        watchVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("doWatchVideo", values);
            }
        });

        //property count
        ArrayList<HashMap> listings = HashMapHelper.getArrayList(values, "listings");
        // Only exactly one listing takes the singular: 1 gives "1 property", while 0 and 3 give "0
        // properties" and "3 properties".
        if (listings.size() == 1) {
            propertyCountTextView.setText(listings.size() + " property");
        } else {
            propertyCountTextView.setText(listings.size() + " properties");
        }


        // PHOTO is read again for each load, and the placeholder and error drawables are the same
        // image, so a slow or failed load looks the same as having no photo.
        if (StringHelper.isStringValid(HashMapHelper.getString(values, "PHOTO"))) {
            Picasso
                    .with(context)
                    .load(HashMapHelper.getString(values, "PHOTO"))
                    .placeholder(R.drawable.nophotoapp)
                    .error(R.drawable.nophotoapp)
                    .into(mainImageView);

            // This second request loads the same URL into the video view through
            // GrayscaleTransformation, so that thumbnail is a grey copy of the main image.
            Picasso
                    .with(context)
                    .load(HashMapHelper.getString(values, "PHOTO"))
                    .placeholder(R.drawable.nophotoapp)
                    .error(R.drawable.nophotoapp)
                    .transform(new GrayscaleTransformation())
                    .into(watchVideoView);
        } else {
            // Without a valid PHOTO both views get the placeholder directly, and a load still
            // pending for the row this cell showed before is cancelled.
            Picasso.with(context).cancelRequest(mainImageView);
            Picasso.with(context).cancelRequest(watchVideoView);
            // The cancel must come first, or an earlier request finishing later could replace the
            // placeholder set here.
            mainImageView.setImageResource(R.drawable.nophotoapp);
            watchVideoView.setImageResource(R.drawable.nophotoapp);
        }

    }

    //endregion
}

/*
 * A gallery grid cell that loads a thumbnail from IMAGE_URL with Picasso. A tap hands the cell's
 * whole map, including INDEX, to the delegate's launchWithImage action.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

/**
 * A square photo thumbnail ({IMAGE_URL, INDEX}) in the three-column gallery grid; a tap calls
 * the delegate's launchWithImage.
 */
public class VPGalleryCollectionViewCell extends VPTableViewCell {

    public VPGalleryCollectionViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_gallery_collection_view_cell, parent, false);
        // The height is a third of the screen width, so in a grid of three equal columns the cell
        // is square. For example, 1080 px gives 360 px.
        mView.getLayoutParams().height = ctx.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    public void configureCellForValues(Context context, final HashMap<String, Object> map) {
        super.configureCellForValues(context, map);

        // fit() scales the image to the view's measured size, and centerCrop fills the square and
        // cuts off the overflow. The placeholder shows while loading, and the error drawable shows
        // if the load fails.
        Picasso.with(context).load(HashMapHelper.getString(map, "IMAGE_URL")).placeholder(Globals._LOADING_IMAGE)
                .error(R.drawable.download_error).fit().centerCrop().into((ImageView) mView.findViewById(R.id.image));
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("launchWithImage", map);
            }
        });
    }
}

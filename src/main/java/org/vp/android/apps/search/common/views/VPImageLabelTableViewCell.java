package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

/**
 * An image ("I": an http URL or a drawable name) beside a label ("V"), image on the left by
 * default. Subclasses only swap the layout, which must hold imgView and label too, so the views
 * are looked up on every bind.
 */
public class VPImageLabelTableViewCell extends VPTableViewCell {

    public VPImageLabelTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_left_image_label_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context context, final HashMap<String, Object> map) {
        super.configureCellForValues(context, map);

        // An image row hands itself to its action too: didTapFavorite flips this row's image.
        final String action = map.containsKey("VA") ? HashMapHelper.getString(map, "VA") : HashMapHelper.getString(map, "A");
        if (action.length() > 0) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(VPImageLabelTableViewCell.this, action, map);
                }
            });
        }

        ImageView image = (ImageView) mView.findViewById(R.id.imgView);
        String imageName = HashMapHelper.getString(map, "I");
        if (imageName.startsWith("http")) {
            Picasso.with(context).load(imageName).error(R.drawable.download_error).into(image);
        } else {
            image.setImageResource(VPUtil.getIdentifierWithString(context, imageName, "drawable"));
        }
        ((TextView) mView.findViewById(R.id.label)).setText(HashMapHelper.getString(map, "V"));
    }
}

/*
 * Shows one image at a height taken from the map, loaded with Picasso either from a URL or from a
 * drawable bundled in the app. The tint read from DEFAULT_ICON_TINT in the constructor colours the
 * glow that is placed behind remote images.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPSingleImageCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPSingleImageCell.class.getName();
	private int tintColor;

	public VPSingleImageCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_single_image_cell, _parentGroup, false);

		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}

	@Override
	public void configureCellForValues(Context _ctx,
			HashMap<String, Object> map)
	{
		super.configureCellForValues(_ctx, map);

		String I = HashMapHelper.getString(map, "I");
		int H = HashMapHelper.getInt(map, "H");
		
		// H arrives in dp and is converted to pixels before it is passed to resize.
		H = VPUtil.dpToPx(H, _ctx.getResources());
		
		//	I -- image
		//	H -- height
		
		ImageView image = (ImageView)mView.findViewById(R.id.image);
		View background = mView.findViewById(R.id.dropShadow);

		if(I.startsWith("http"))
		{
			background.setBackgroundResource(R.drawable.glow);
			NinePatchDrawable npd = (NinePatchDrawable) background.getBackground();
			// LightingColorFilter multiplies each colour channel by black, which zeroes it, then
			// adds the tint, so the glow's pixels take exactly the tint colour and keep their
			// alpha.
			npd.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));

			// resize(0, H) fixes the height and lets Picasso derive the width from the image's
			// aspect ratio.
			Picasso
				.with(_ctx)
				.load(I)
				.placeholder(Globals._LOADING_IMAGE)
				.error(R.drawable.download_error)
				.resize(0,H)
				.into(image);
		}
		else
		{
			// A bundled drawable has no glow behind it.
			background.setBackgroundResource(0);
			// The name is cut at its first dot and looked up as a drawable in the app's package,
			// so "logo.png" becomes the resource "logo".
			I = I.substring(0, I.indexOf("."));
			Picasso.with(_ctx).load(_ctx.getResources().getIdentifier(I, "drawable", _ctx.getPackageName()))
				.error(R.drawable.download_error)
				.resize(0,H)
				.into(image);
		}
	}
}

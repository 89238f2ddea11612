/*
 * Builds the header of an agent detail screen: a branding logo, the agent photo with a tinted drop
 * shadow, and an add-to-contacts label. The constructor inflates the layout and parses the shared
 * icon tint. configureCellForValues reads the map and loads the photo asynchronously through
 * Picasso. It routes taps on the photo and the label to performActionIfAvailable under fixed
 * action names, passing the same values map so the handler sees the row's data.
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class AgentDetailHeaderCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailHeaderCell.class.getName();
	private int tintColor;
	
	public AgentDetailHeaderCell(Object caller, ViewGroup parentView) {
		super(caller, parentView);

		mView = LayoutInflater.from(this.ctx).inflate(R.layout.agent_detail_header_cell, parentView, false);
		this.tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
		
	}

	@Override
	public void configureCellForValues(Context context, final HashMap<String,Object>  values) {
		super.configureCellForValues(context, values);
		
		String companyLogoDrawable = HashMapHelper.getString(values, "BRANDING_LOGO");
		String photoURL = HashMapHelper.getString(values, "PHOTO");
		
		
		ImageView companyImage = (ImageView)mView.findViewById(R.id.companyImage);
		TextView addToContacts = (TextView)mView.findViewById(R.id.addToContacts);
		ImageView agentImage = (ImageView)mView.findViewById(R.id.agentImage);
		View agentImageDropShadow = (View)mView.findViewById(R.id.agentImageDropShadow);
		
		// The logo is set only when a name is given. Otherwise the image view keeps whatever the
		// layout put there.
		if(StringHelper.isStringValid(companyLogoDrawable)) {
			companyImage.setImageResource(VPUtil.getIdentifierWithString(context, companyLogoDrawable, "drawable"));
		}
		
		addToContacts.setTextColor(this.tintColor);
		
		// Picasso shows the portrait placeholder while loading and the same image on failure, so
		// the view is never left empty. With no URL the placeholder is set directly and no request
		// is made.
		if(StringHelper.isStringValid(photoURL)) {
			Picasso.with(context)
				.load(photoURL)
				.placeholder(Globals._NO_PHOTO_IMAGE_PORTRAIT)
				.error(Globals._NO_PHOTO_IMAGE_PORTRAIT)
				.into(agentImage);
		} else {
			agentImage.setImageResource(Globals._NO_PHOTO_IMAGE_PORTRAIT);
		}
		
		agentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgentDetailHeaderCell.this.performActionIfAvailable("imgToFullScreen", values);
			}
		});
		
		// The cast requires the shadow view's background in the layout to be a nine-patch; any
		// other drawable type throws ClassCastException here. The black-multiply filter turns the
		// shadow the tint colour, while its alpha keeps the soft edge.
		NinePatchDrawable np = (NinePatchDrawable)agentImageDropShadow.getBackground();
		np.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));

		addToContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgentDetailHeaderCell.this.performActionIfAvailable("addToMyContacts", values);
			}
		});

	}
}

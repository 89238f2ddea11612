/*
 * Shows up to four social-network icons for an agent, one per URL key in the values map. Each icon
 * follows the same pattern. A valid URL tints the icon with the shared tint and sends taps to
 * performActionIfAvailable under that icon's own action name. A missing URL hides the icon with
 * GONE. The URLs are not handed to the listeners themselves; the handler receives the whole values
 * map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class AgentDetailSocialCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailSocialCell.class.getName();
	private int tintColor;

	public AgentDetailSocialCell(Object caller, ViewGroup parentView) {
		super(caller, parentView);

		mView = LayoutInflater.from(this.ctx).inflate(R.layout.agent_detail_social_cell, parentView, false);
		this.tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}

	@Override
	public void configureCellForValues(Context context, final HashMap<String,Object>  values) {
		super.configureCellForValues(context, values);
		
		String facebookURL = HashMapHelper.getString(values, "A_FACEBOOKURL");
		String twitterURL = HashMapHelper.getString(values, "A_TWITTERURL");
		String linkedinURL = HashMapHelper.getString(values, "A_LINKEDINURL");
		String pinterestURL = HashMapHelper.getString(values, "A_PINTERESTURL");
		
		ImageView facebookIcon = (ImageView)mView.findViewById(R.id.facebookIcon);
		ImageView twitterIcon = (ImageView)mView.findViewById(R.id.twitterIcon);
		ImageView linkedinIcon = (ImageView)mView.findViewById(R.id.linkedinIcon);
		ImageView pinterestIcon = (ImageView)mView.findViewById(R.id.pinterestIcon);

		// FACEBOOK ICON
		if(StringHelper.isStringValid(facebookURL)) {
			// Example: with a tint of 0xFF3366CC, a white or grey logo pixel becomes 0x3366CC and
			// keeps its own alpha, so only the icon's shape survives.
			facebookIcon.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));
			facebookIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action name is the only thing that tells the handler which icon was
					// tapped, because every listener passes the same values map.
					AgentDetailSocialCell.this.performActionIfAvailable("facebookClicked", values);
				}
			});
		} else {
			// GONE releases the icon's space in the layout, whereas INVISIBLE would leave a blank
			// slot.
			facebookIcon.setVisibility(View.GONE);
		}
		
		// TWITTER ICON
		if(StringHelper.isStringValid(twitterURL)) {
			twitterIcon.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));
			twitterIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AgentDetailSocialCell.this.performActionIfAvailable("twitterClicked", values);
				}
			});
		} else {
			twitterIcon.setVisibility(View.GONE);
		}
		
		// LINKEDIN ICON
		if(StringHelper.isStringValid(linkedinURL)) {
			linkedinIcon.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));
			linkedinIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AgentDetailSocialCell.this.performActionIfAvailable("linkedinClicked", values);
				}
			});
		} else {
			linkedinIcon.setVisibility(View.GONE);
		}
		
		// PINTEREST ICON
		if(StringHelper.isStringValid(pinterestURL)) {
			pinterestIcon.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));
			pinterestIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AgentDetailSocialCell.this.performActionIfAvailable("pinterestClicked", values);
				}
			});
		} else {
			pinterestIcon.setVisibility(View.GONE);
		}

	}
}

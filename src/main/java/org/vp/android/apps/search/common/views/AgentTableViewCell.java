/*
 * Fills one agent row in an agent list: photo, name, office, primary phone, a profile label, and a
 * heart icon. The heart's state depends on the client's current agent from DataManager. The whole
 * row and the profile label both trigger "viewAgentProfile", and the phone triggers "callOrText".
 * The heart, when it is in its clickable state, triggers "heartClicked". Each goes through
 * performActionIfAvailable with the row's values map.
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
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class AgentTableViewCell extends VPTableViewCell {
	private static final String _TAG = AgentTableViewCell.class.getName();
	private int tintColor;
	
	public AgentTableViewCell(Object caller, ViewGroup parentView) {
		super(caller, parentView);

		mView = LayoutInflater.from(this.ctx).inflate(R.layout.agent_table_view_cell, parentView, false);
		this.tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
		
	}

	@Override
	public void configureCellForValues(Context context, final HashMap<String,Object>  values) {
		super.configureCellForValues(context, values);
		
		// The row-wide listener is set before any field is read, so tapping anywhere outside the
		// child listeners opens the profile. This holds even when the profile label is hidden
		// below.
		this.mView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AgentTableViewCell.this.performActionIfAvailable("viewAgentProfile", values);
			}
			
		});
		
		
		// Any value that StringHelper.isStringValid accepts hides the profile label. The flag's
		// content is not otherwise inspected.
		String disableDetailPage = HashMapHelper.getString(values, "A_DISABLE_DETAILPAGE");
		String agentID = HashMapHelper.getString(values, "A_CD_AGENT"); 
		
		String facebookURL = HashMapHelper.getString(values, "A_FACEBOOKURL");
		String twitterURL = HashMapHelper.getString(values, "A_TWITTERURL");
		String linkedinURL = HashMapHelper.getString(values, "A_LINKEDINURL");
		String pinterestURL = HashMapHelper.getString(values, "A_PINTERESTURL");
		
		
		String phoneNumber = HashMapHelper.getString(values, "A_PRIMARYPHONE");
		
		String photoURL = HashMapHelper.getString(values, "PHOTO");
		String agentFullName = HashMapHelper.getString(values, "A_FULLNAME");
		String officeName = HashMapHelper.getString(values, "O_NM_OFFICE");
		HashMapHelper.getString(values, "O_ADDRESS_01");
		HashMapHelper.getString(values, "O_CITY");
		HashMapHelper.getString(values, "O_CD_STATE");
		HashMapHelper.getString(values, "O_ZIPCODE");
		HashMapHelper.getString(values, "A_EMAIL");
		HashMapHelper.getString(values, "A_MISC_TEXT");
		
		ImageView heart = (ImageView)mView.findViewById(R.id.heart);
		ImageView agentImage = (ImageView)mView.findViewById(R.id.agentImage);
		View agentImageDropShadow = (View)mView.findViewById(R.id.agentImageDropShadow);
		TextView agentNameTV = (TextView)mView.findViewById(R.id.agentName);
		TextView officeNameTV = (TextView)mView.findViewById(R.id.officeName);
		TextView primaryPhoneTV = (TextView)mView.findViewById(R.id.primaryPhone);
		TextView profileTV = (TextView)mView.findViewById(R.id.profileLabel);
	
		NinePatchDrawable np = (NinePatchDrawable)agentImageDropShadow.getBackground();
		// Same black-multiply tint as the icons: the nine-patch shadow takes the tint's RGB and
		// keeps its own alpha.
		np.setColorFilter(new LightingColorFilter(Color.BLACK, this.tintColor));

		profileTV.setTextColor(this.tintColor);
		profileTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgentTableViewCell.this.performActionIfAvailable("viewAgentProfile", values);
			}
		});
		
		// Both branches set visibility explicitly, so a reused row view cannot keep the previous
		// agent's label state.
		if(StringHelper.isStringValid(disableDetailPage)) {
			profileTV.setVisibility(View.GONE);
		} else {
			profileTV.setVisibility(View.VISIBLE);
		}
		
		// Heart Icon
		VPLog.d(_TAG, "clientAgent: " + StringHelper.intValue(DataManager.getInstance().getClientAgent()));
		VPLog.d(_TAG, "A_CD_AGENT: " + StringHelper.intValue(agentID));
		// The heart has three cases. First, the client agent parses to a positive number that
		// differs from this row's id, e.g. "12" vs "7", and the heart is hidden. Second, the
		// null-safe client agent string equals agentID exactly, e.g. "12" and "12", and it turns
		// green with no listener. Any other case gets the tint and becomes clickable.
		if (StringHelper.intValue(DataManager.getInstance().getClientAgent()) > 0 && StringHelper.intValue(agentID) != StringHelper.intValue(DataManager.getInstance().getClientAgent())) {
			heart.setVisibility(View.GONE);
		} else if (StringHelper.strSafe(DataManager.getInstance().getClientAgent()).equals(agentID)) {
			heart.setColorFilter(Color.GREEN);
		} else {
			heart.setColorFilter(this.tintColor);
			heart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AgentTableViewCell.this.performActionIfAvailable("heartClicked", values);
				}
			});
		}
		
		
		if (StringHelper.intValue(DataManager.getInstance().getClientAgent()) > 0 && StringHelper.intValue(agentID) != StringHelper.intValue(DataManager.getInstance().getClientAgent())) {
			// We do nothing here...
		}
		
		StringHelper.isStringValid(facebookURL);
		StringHelper.isStringValid(twitterURL);
		StringHelper.isStringValid(linkedinURL);
		StringHelper.isStringValid(pinterestURL);
		StringHelper.isStringValid(phoneNumber);
		StringHelper.isStringValid(phoneNumber);
		
		if(StringHelper.isStringValid(photoURL)) {
			// The loading image is shown while fetching and the portrait placeholder on error. The
			// header cell uses the portrait for both.
			Picasso.with(context)
				.load(photoURL)
				.placeholder(Globals._LOADING_IMAGE)
				.error(Globals._NO_PHOTO_IMAGE_PORTRAIT)
				.into(agentImage);
		} else {
			agentImage.setImageResource(Globals._NO_PHOTO_IMAGE_PORTRAIT);
		}
		
		agentNameTV.setText(agentFullName);
		officeNameTV.setText(officeName);
		primaryPhoneTV.setText(phoneNumber);
		// The listener is attached whether or not a phone number exists. What a tap then does
		// rests with the "callOrText" action.
		primaryPhoneTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgentTableViewCell.this.performActionIfAvailable("callOrText", values);
			}
		});

	}
}

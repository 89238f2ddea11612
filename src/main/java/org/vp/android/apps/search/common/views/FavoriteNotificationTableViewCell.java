/*
 * Renders a saved-listing notification row inside a swipe layout. The front shows the listing's
 * text fields, notification message, price tracker and photo. The back holds a delete button
 * revealed by swiping. configureCellForValues wires the content click to the action in "VA" and
 * the delete button to the action in "DA". setListing binds all text and the photo from the same
 * map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;

public class FavoriteNotificationTableViewCell extends VPTableViewCell {
	private static final String _TAG = FavoriteNotificationTableViewCell.class.getName();
	
	public FavoriteNotificationTableViewCell(Object caller, ViewGroup parentView) {
		super(caller, parentView);

		this.mView = LayoutInflater.from(this.ctx).inflate(R.layout.favorite_notification_table_view_cell, parentView, false);
	}

	@Override
	public void configureCellForValues(Context context, final HashMap<String,Object>  values) {
		super.configureCellForValues(context, values);
		
		final String action = HashMapHelper.getString(values, "VA");
		
		// The root listener is cleared so that the open action comes only from the content
		// container, not from the whole inflated view.
		mView.setOnClickListener(null);
		mView.findViewById(R.id.contentContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FavoriteNotificationTableViewCell.this.performActionIfAvailable(action, values);
				
			}
		});

		this.setListing(values);

		
		//
		// Fill back (swipe)
		//
		
		final String deleteAction = HashMapHelper.getString(values, "DA");
		
		SwipeLayout swipeLayout =  (SwipeLayout)mView.findViewById(R.id.swipe);
		// Right edge: the back with the delete button is revealed by dragging from the right side
		// of the row.
		swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
		
		View v = (View)mView.findViewById(R.id.action_button);
		TextView deleteButton = (TextView)v.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This three-argument overload also hands this cell to the handler, which the open
				// action above does not.
				FavoriteNotificationTableViewCell.this.performActionIfAvailable(FavoriteNotificationTableViewCell.this, deleteAction, values);
			}					
		});
    }
	
	public void setListing (HashMap<String,Object> values) {
		String informationLine = HashMapHelper.getString(values, "INFORMATION_LINE");
		String header = HashMapHelper.getString(values, "HEADER");
		String price = HashMapHelper.getString(values, "L_LISTING_PRICE");
		String status = HashMapHelper.getString(values, "L_LISTINGSTATUS");
		String line1 = HashMapHelper.getString(values, "LINE1");
		String line2 = HashMapHelper.getString(values, "LINE2");
		String line3 = HashMapHelper.getString(values, "LINE3");
		String line4 = HashMapHelper.getString(values, "LINE4");
		String favoriteNotification = HashMapHelper.getString(values, "MSFN_DS_MESSAGE");
		String favoriteNotificationDate = HashMapHelper.getString(values, "MSFN_DT_LASTVIEWED");
		String priceTracker = HashMapHelper.getString(values, "priceTracker");
		String photoUrl = HashMapHelper.getString(values, "PHOTO");
		String lpPhoto = HashMapHelper.getString(values, "LP_PHOTO_URL");
		String mlsNumber = HashMapHelper.getString(values, "L_MLS_NUMBER");
		

		
		TextView headerTextView = (TextView)mView.findViewById(R.id.addressWithInfoLine);
		TextView infoLineTV = (TextView)mView.findViewById(R.id.infoLine);
		
		headerTextView.setText(header);
		// The info line depends on key presence, not validity. A key mapped to an empty string
		// still shows an empty, VISIBLE line, while an absent key hides it.
		if(values.containsKey("INFORMATION_LINE")) {
			infoLineTV.setText(informationLine);
			infoLineTV.setVisibility(View.VISIBLE);
		} else {
			infoLineTV.setText("");
			infoLineTV.setVisibility(View.GONE);
		}
		
		TextView priceTV = (TextView)this.mView.findViewById(R.id.price);
		priceTV.setText(price);
		
		TextView statusTV = (TextView)this.mView.findViewById(R.id.status);
		statusTV.setText(status);
		
		TextView line1TV = (TextView)this.mView.findViewById(R.id.line1);
		line1TV.setText(line1);
		
		TextView line2TV = (TextView)this.mView.findViewById(R.id.line2);
		line2TV.setText(line2);
		
		TextView line3TV = (TextView)this.mView.findViewById(R.id.line3);
		line3TV.setText(line3);
		
		TextView line4TV = (TextView)this.mView.findViewById(R.id.line4);
		line4TV.setText(line4);
		
		// A blank message leaves the view's text and visibility untouched. When a message exists,
		// the date alone picks the style: both cases use 12dip, but a missing date also makes it
		// bold.
		if (StringHelper.isStringValid(favoriteNotification)) {
			TextView favoriteNotificationTV = (TextView)this.mView.findViewById(R.id.favoriteNotificationText);
			favoriteNotificationTV.setText(favoriteNotification);
			favoriteNotificationTV.setVisibility(View.VISIBLE);
			if (StringHelper.isStringValid(favoriteNotificationDate)) {
				favoriteNotificationTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			} else {
				favoriteNotificationTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				favoriteNotificationTV.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}
		
		TextView priceTrackerTV = (TextView)this.mView.findViewById(R.id.priceTracker);

		// Text and visibility follow the same test, so a blank tracker is both cleared and hidden.
		if (StringHelper.isStringValid(priceTracker)) {
			priceTrackerTV.setText(priceTracker);
		} else {
			priceTrackerTV.setText("");
		}
		
		if (StringHelper.isStringValid(priceTracker)) {
			priceTrackerTV.setVisibility(View.VISIBLE);
		} else {
			priceTrackerTV.setVisibility(View.GONE);
		}
		
		String photoToLoad;
		if (StringHelper.isStringValid(photoUrl)) {
			photoToLoad = URLHelper.decode(photoUrl);
		} else {
			photoToLoad = "http://" + lpPhoto + mlsNumber + "at.jpg";
		}
		
		ImageView listingPhoto = (ImageView)this.mView.findViewById(R.id.photo);
		
		// Uses the constructor's context rather than the one passed to configureCellForValues. It
		// shows loading_small while fetching and nophoto if the load fails.
		Picasso.with(this.ctx).load(photoToLoad).placeholder(R.drawable.loading_small).error(R.drawable.nophoto).into(listingPhoto);

	}

}

/*
 * Renders one saved search as a swipeable row and supplies static helpers that drive a statistics
 * area inside a cell's view. configureCellForValues fills the name and subtitle texts, sets the
 * row colour and binds four taps: the content area runs the action named under "VA", run and share
 * fire the fixed "runSearch" and "shareSearch" actions, and delete fires the one named under "DA".
 * blankStatsCell and updateStatsCell switch the statistics area between a loading spinner and
 * filled-in counts.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPSavedSearchesCell extends VPTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPSavedSearchesCell.class.getName();

	public VPSavedSearchesCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);

		mView = LayoutInflater.from(ctx).inflate(
				R.layout.vp_saved_searches_cell, _parentGroup, false);
	}

	@Override
	public void configureCellForValues(Context _ctx, final HashMap<String, Object> map)
	{
		super.configureCellForValues(_ctx, map);

		String BG = HashMapHelper.getString(map, "BG");
		String N = HashMapHelper.getString(map, "N");
		String S = HashMapHelper.getString(map, "S");
		HashMapHelper.getString(map, "D");
		String DT = HashMapHelper.getString(map, "DT");
		
		final String DA = HashMapHelper.getString(map, "DA");
		String CC = HashMapHelper.getString(map, "CC");
		
		final String VA = HashMapHelper.getString(map, "VA");
		
		// Removing the root's listener, including one left by an earlier configure call, leaves
		// contentContainer and the three buttons as the tap targets.
		mView.setOnClickListener(null);
		
		View contentContainer = mView.findViewById(R.id.contentContainer);
		contentContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				performActionIfAvailable(VA, map);
			}
		});
		
		// When "BG" fails isStringValid the row is reset to transparent, so a reused view does not
		// keep a previous row's colour.
		if(StringHelper.isStringValid(BG))
		{
			int color = ColorHelper.parseColor(BG, Color.RED);
			mView.setBackgroundColor(color);
		}
		else
		{
			mView.setBackgroundColor(Color.TRANSPARENT);
		}
				
		TextView txtName = (TextView)mView.findViewById(R.id.searchName);		
		txtName.setText(N);
		
		TextView lastUpdateDate = (TextView) mView.findViewById(R.id.contactName);
		lastUpdateDate.setText(S);
		
		SwipeLayout swipeLayout =  (SwipeLayout)mView.findViewById(R.id.swipe);
		// Run, share and delete are looked up inside the action_button view, so that view must
		// contain their ids.
		swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

	    View actionButton = mView.findViewById(R.id.action_button);
	    TextView share = (TextView)actionButton.findViewById(R.id.share_button);
	    TextView delete = (TextView)actionButton.findViewById(R.id.delete_button);
	    TextView run = (TextView)actionButton.findViewById(R.id.run_button);
	    
	    // The delete label changes only for a valid "DT"; otherwise it keeps whatever text the
	    // view already shows.
	    if(StringHelper.isStringValid(DT))
	    {
	    	delete.setText(DT);
	    }
	    
	    run.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				performActionIfAvailable("runSearch", map);
			}
	    });
	    
	    share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				performActionIfAvailable("shareSearch", map);
			}
	    });
	    
	    delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				// DA and VA are read once, at configuration; later edits to those map entries
				// reach these listeners only after configureCellForValues runs again.
				performActionIfAvailable(DA, map);
	    	}
	    });

	    // This overload also receives the cell itself, and it runs while the cell is configured
	    // rather than on a tap.
	    performActionIfAvailable(this, CC, map);
	}

	
	/**
	 * Hides the spinner, writes the four counts and the criteria text from the map into the cell's
	 * view, then fades the table and description in. The view must hold every id used here, since
	 * findViewById returns null otherwise and the next call on it throws.
	 */
	public static void updateStatsCell(final Context ctx, final VPTableViewCell cell,
			final HashMap<String, Object> map)
	{
		/*"criteria" = "Residential Detached, Active, within 100miles of Los Angeles, CA, 90210";
		 "offmarket" = 0;
		 "contract"  = 0;
		 "sold" = 0;
		 "closed" = 0;
		 "active" = 0;
		 */
		
		View v = cell.getView();
		
		ProgressBar searchingindicator = (ProgressBar)v.findViewById(R.id.searchingindicator);
		searchingindicator.setVisibility(View.GONE);
		
		TableLayout statsTable = (TableLayout)v.findViewById(R.id.statsTable);
		
		TextView activeValue = (TextView)v.findViewById(R.id.activeValue);
		TextView contractValue = (TextView)v.findViewById(R.id.contractValue);
		TextView soldValue = (TextView)v.findViewById(R.id.soldValue);
		TextView offMarketValue = (TextView)v.findViewById(R.id.offMarketValue);

		TextView theDescription = (TextView)v.findViewById(R.id.thedescription);
		
		activeValue.setText(HashMapHelper.getString(map, "active"));
		contractValue.setText(HashMapHelper.getString(map, "contract"));
		soldValue.setText(HashMapHelper.getString(map, "sold"));
		offMarketValue.setText(HashMapHelper.getString(map, "offmarket"));
		
		theDescription.setText(HashMapHelper.getString(map, "criteria"));
		
		AnimationHelper.fadeViewIn(ctx, statsTable);
		AnimationHelper.fadeViewIn(ctx, theDescription);
	}
	
	/**
	 * Returns the statistics area to its loading state. The table and description become
	 * INVISIBLE, which keeps their space in the layout until updateStatsCell fades them back in.
	 */
	public static void blankStatsCell(final VPTableViewCell cell)
	{
		View v = cell.getView();
		
		ProgressBar searchingindicator = (ProgressBar)v.findViewById(R.id.searchingindicator);
		searchingindicator.setVisibility(View.VISIBLE);

		TableLayout statsTable = (TableLayout)v.findViewById(R.id.statsTable);
		TextView theDescription = (TextView)v.findViewById(R.id.thedescription);
		
		statsTable.setVisibility(View.INVISIBLE);
		theDescription.setVisibility(View.INVISIBLE);
	}
}

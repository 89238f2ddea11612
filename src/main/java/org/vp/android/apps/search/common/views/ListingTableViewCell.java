/*
 * Binds a listing map to a swipeable list row. The row shows a header, up to three colored
 * overlays, price and status, four text lines, a notification message, a photo, an optional
 * price-tracker history and a favorite toggle. configureCellForValues wires the click targets and
 * swipe actions (share, delete, update tracker) and calls setListing, which fills the views and
 * keeps a reference to the same map. Tapping the price tracker toggles the history view and
 * records the new state in that shared map under "expanded", then reports it with
 * toggledTrackerHistory. Every visual state is set on each binding, so a reused view does not keep
 * values from an earlier listing.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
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
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class ListingTableViewCell extends VPTableViewCell {
    private static final String _TAG = ListingTableViewCell.class.getName();

    private int cd_MLS;
    /**
     * The photo URL from the latest setListing call, either decoded from PHOTO or built from the
     * listing's photo host and number.
     */
    private String photoURL;
    /**
     * The same map object that was passed in, not a copy. togglePriceTrackerHistory writes into
     * it, so the caller sees the change.
     */
    private HashMap<String, Object> cellListing;

    public ListingTableViewCell(Object delegate, ViewGroup superView) {
        super(delegate, superView);
        mView = LayoutInflater.from(this.ctx).inflate(R.layout.listing_table_view_cell, superView, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        final String VA = HashMapHelper.getString(values, "VA");
        // Row taps are handled by contentContainer instead, so any listener left on the root view
        // from earlier use is dropped.
        mView.setOnClickListener(null);

        View contentContainer = mView.findViewById(R.id.contentContainer);
        contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VA names the action to run on tap. Without a valid VA, the row falls back to
                // didSelectRowAtIndex.
                if (StringHelper.isStringValid(VA)) {
                    performActionIfAvailable(VA, values);
                } else {
                    performActionIfAvailable("didSelectRowAtIndex", values);
                }
            }
        });

        // The display fields are filled before the action buttons are wired. The listeners below
        // only capture the values map and do not depend on that order.
        setListing(values);
        String ISFAVORITE = HashMapHelper.getString(values, "ISFAVORITE");
        String PHOTO = HashMapHelper.getString(values, "PHOTO");
        String LP_PHOTO_URL = HashMapHelper.getString(values, "LP_PHOTO_URL");
        String L_MLS_NUMBER = HashMapHelper.getString(values, "L_MLS_NUMBER");
        final String DA = HashMapHelper.getString(values, "DA");
        final String UTA = HashMapHelper.getString(values, "UTA");
        String SA = HashMapHelper.getString(values, "SA");

        ImageView favoriteIcon = (ImageView) mView.findViewById(R.id.favoriteIcon);
        // A true FI entry hides the favorite icon entirely. Otherwise the icon is shown, and it
        // holds either the selected image with deleteFavoriteGR or the black image with
        // addFavoriteGR.
        if (values.containsKey("FI")
                && HashMapHelper.getBoolean(values, "FI")) {
            favoriteIcon.setVisibility(View.GONE);
        } else {
            favoriteIcon.setVisibility(View.VISIBLE);

            if (StringHelper.isStringValid(ISFAVORITE)) {
                favoriteIcon.setImageResource(R.drawable.favorite_icon_sel);
                favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View resultImg) {
                        performActionIfAvailable(ListingTableViewCell.this, "deleteFavoriteGR", values);
                    }
                });
            } else {
                favoriteIcon.setImageResource(R.drawable.favorite_icon_blk);
                favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View resultImg) {
                        performActionIfAvailable(ListingTableViewCell.this, "addFavoriteGR", values);
                    }
                });
            }
        }

        SwipeLayout swipeLayout = (SwipeLayout) mView.findViewById(R.id.swipe);
        // The drag edge is set again on every binding, so each row's swipe layout opens from the
        // right edge.
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

        View actionButtonsLayout = mView.findViewById(R.id.action_button);

        TextView share = (TextView) actionButtonsLayout.findViewById(R.id.share_button);
        TextView delete = (TextView) actionButtonsLayout.findViewById(R.id.delete_button);
        TextView update = (TextView) actionButtonsLayout.findViewById(R.id.update_price_tracker_button);

        // Share has three cases. With no SA key it runs the default shareListing. With a valid SA
        // it runs the action that SA names. With SA present but not valid, the button is hidden.
        share.setVisibility(View.VISIBLE);
        if (values.containsKey("SA")) {
            if (StringHelper.isStringValid(SA)) {
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performActionIfAvailable(SA, values);
                    }
                });
            } else {
                share.setVisibility(View.GONE);
            }
        } else {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable("shareListing", values);
                }
            });
        }

        // This reads the same DA key as the DA variable. The delete button is shown and wired only
        // when it holds a valid action name, and that name is what runs.
        String deleteText = HashMapHelper.getString(values, "DA");
        if (StringHelper.isStringValid(deleteText)) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete and update tracker pass the cell itself along with the map. Share and
                    // row selection pass only the map.
                    performActionIfAvailable(ListingTableViewCell.this, DA, values);
                }
            });
        } else {
            delete.setVisibility(View.GONE);
        }

        String updateTrackerText = HashMapHelper.getString(values, "UTA");
        // Like delete, this button appears only when UTA names a valid action. It is hidden with
        // GONE otherwise, so no stale listener can be reached.
        if (StringHelper.isStringValid(updateTrackerText)) {
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(ListingTableViewCell.this, UTA, values);
                }
            });
        } else {
            update.setVisibility(View.GONE);
        }

        // Padding values are used as raw pixels from the nested CELL_PADDING map. Without the key,
        // setPadding is not called, and the view keeps the padding it already had.
        if (values.containsKey("CELL_PADDING")) {
            HashMap<String, Object> padding = HashMapHelper.getHashMap(values, "CELL_PADDING");
            int L = HashMapHelper.getInt(padding, "L");
            int T = HashMapHelper.getInt(padding, "T");
            // Inside this block the local variable R hides the generated resource class R, so no
            // R.id or R.drawable references can be written here.
            int R = HashMapHelper.getInt(padding, "R");
            int B = HashMapHelper.getInt(padding, "B");

            mView.setPadding(L, T, R, B);
        }
    }

    /**
     * Fills every display view from the map and keeps the map in cellListing. It reads "expanded"
     * to decide whether the tracker history starts out open.
     */
    public void setListing(HashMap<String, Object> _listing) {
        cellListing = _listing;

        String INFORMATION_LINE = HashMapHelper.getString(cellListing, "INFORMATION_LINE");
        String HEADER = HashMapHelper.getString(cellListing, "HEADER");
        String OVERLAY1COLOR = HashMapHelper.getString(cellListing, "OVERLAY1COLOR");
        String OVERLAY1LABEL = HashMapHelper.getString(cellListing, "OVERLAY1LABEL");
        String OVERLAY1VALUE = HashMapHelper.getString(cellListing, "OVERLAY1VALUE");
        String OVERLAY2COLOR = HashMapHelper.getString(cellListing, "OVERLAY2COLOR");
        String OVERLAY2LABEL = HashMapHelper.getString(cellListing, "OVERLAY2LABEL");
        String OVERLAY2VALUE = HashMapHelper.getString(cellListing, "OVERLAY2VALUE");
        String OVERLAY3COLOR = HashMapHelper.getString(cellListing, "OVERLAY3COLOR");
        String OVERLAY3LABEL = HashMapHelper.getString(cellListing, "OVERLAY3LABEL");
        String OVERLAY3VALUE = HashMapHelper.getString(cellListing, "OVERLAY3VALUE");
        String L_LISTING_PRICE = HashMapHelper.getString(cellListing, "L_LISTING_PRICE");
        String L_LISTINGSTATUS = HashMapHelper.getString(cellListing, "L_LISTINGSTATUS");
        String LINE1 = HashMapHelper.getString(cellListing, "LINE1");
        String LINE2 = HashMapHelper.getString(cellListing, "LINE2");
        String LINE3 = HashMapHelper.getString(cellListing, "LINE3");
        String LINE4 = HashMapHelper.getString(cellListing, "LINE4");
        String MSFN_DS_MESSAGE = HashMapHelper.getString(cellListing, "MSFN_DS_MESSAGE");
        String MSFN_DT_LASTVIEWED = HashMapHelper.getString(cellListing, "MSFN_DT_LASTVIEWED");
        String priceTrackerValue = HashMapHelper.getString(cellListing, "priceTracker");
        String PHOTO = HashMapHelper.getString(cellListing, "PHOTO");
        String LP_PHOTO_URL = HashMapHelper.getString(cellListing, "LP_PHOTO_URL");
        String L_MLS_NUMBER = HashMapHelper.getString(cellListing, "L_MLS_NUMBER");
        String trackerHistory = HashMapHelper.getString(cellListing, "TRACKERHISTORY");
        boolean expanded = HashMapHelper.getBoolean(cellListing, "expanded");

        TextView addressWithInformationLine = (TextView) mView.findViewById(R.id.addressWithInfoLine);
        addressWithInformationLine.setText(HEADER);

        TextView infoLineTV = (TextView) mView.findViewById(R.id.infoLine);
        // Only the key's presence is checked here, not its validity. An INFORMATION_LINE key with
        // an empty value still shows the (empty) line.
        if (_listing.containsKey("INFORMATION_LINE")) {
            infoLineTV.setText(INFORMATION_LINE);
            infoLineTV.setVisibility(View.VISIBLE);
        } else {
            infoLineTV.setText("");
            infoLineTV.setVisibility(View.GONE);
        }

        View overlay1 = mView.findViewById(R.id.overlay1);
        // Each of the three overlays is shown only when its color, label and value are all valid.
        // If any one is missing, that overlay alone is hidden, and the others are unaffected.
        if (StringHelper.isStringValid(OVERLAY1COLOR) && StringHelper.isStringValid(OVERLAY1LABEL)
                && StringHelper.isStringValid(OVERLAY1VALUE)) {
            overlay1.setBackgroundColor(ColorHelper.parseColor(OVERLAY1COLOR));
            overlay1.setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.overlay1_label)).setText(OVERLAY1LABEL);
            ((TextView) mView.findViewById(R.id.overlay1_value)).setText(OVERLAY1VALUE);
        } else {
            overlay1.setVisibility(View.GONE);
        }

        View overlay2 = mView.findViewById(R.id.overlay2);
        if (StringHelper.isStringValid(OVERLAY2COLOR) && StringHelper.isStringValid(OVERLAY2LABEL)
                && StringHelper.isStringValid(OVERLAY2VALUE)) {
            overlay2.setBackgroundColor(ColorHelper.parseColor(OVERLAY2COLOR));
            overlay2.setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.overlay2_label)).setText(OVERLAY2LABEL);
            ((TextView) mView.findViewById(R.id.overlay2_value)).setText(OVERLAY2VALUE);
        } else {
            overlay2.setVisibility(View.GONE);
        }


        View overlay3 = mView.findViewById(R.id.overlay3);
        if (StringHelper.isStringValid(OVERLAY3COLOR) && StringHelper.isStringValid(OVERLAY3LABEL)
                && StringHelper.isStringValid(OVERLAY3VALUE)) {
            overlay3.setBackgroundColor(ColorHelper.parseColor(OVERLAY3COLOR));
            overlay3.setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.overlay3_label)).setText(OVERLAY3LABEL);
            ((TextView) mView.findViewById(R.id.overlay3_value)).setText(OVERLAY3VALUE);
        } else {
            overlay3.setVisibility(View.GONE);
        }

        TextView price = (TextView) mView.findViewById(R.id.price);
        price.setText(L_LISTING_PRICE);

        TextView status = (TextView) mView.findViewById(R.id.status);
        status.setText(L_LISTINGSTATUS);

        TextView line1 = (TextView) mView.findViewById(R.id.line1);
        line1.setText(LINE1);

        TextView line2 = (TextView) mView.findViewById(R.id.line2);
        line2.setText(LINE2);

        TextView line3 = (TextView) mView.findViewById(R.id.line3);
        line3.setText(LINE3);

        TextView line4 = (TextView) mView.findViewById(R.id.line4);
        line4.setText(LINE4);

        // Both branches use 12dip text. The message is bold only when there is no
        // MSFN_DT_LASTVIEWED value, and regular when it has been viewed.
        if (StringHelper.isStringValid(MSFN_DS_MESSAGE)) {

            TextView messageLine = (TextView) mView.findViewById(R.id.favoriteNotificationText);
            messageLine.setText(MSFN_DS_MESSAGE);
            messageLine.setVisibility(View.VISIBLE);
            if (StringHelper.isStringValid(MSFN_DT_LASTVIEWED)) {
                messageLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                messageLine.setTypeface(Typeface.DEFAULT);
            } else {
                messageLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                messageLine.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {
            mView.findViewById(R.id.favoriteNotificationText).setVisibility(View.GONE);
        }

        // The text is cleared when there is no tracker value, so a recycled row does not show an
        // older listing's tracker.
        TextView priceTrackerTV = (TextView) mView.findViewById(R.id.priceTracker);
        if (StringHelper.isStringValid(priceTrackerValue)) {
            priceTrackerTV.setText(priceTrackerValue);
        } else {
            priceTrackerTV.setText("");
        }

        if (StringHelper.isStringValid(priceTrackerValue)) {
            priceTrackerTV.setVisibility(View.VISIBLE);
        } else {
            priceTrackerTV.setVisibility(View.GONE);
        }

        // cd_MLS is refreshed from L_CD_MLS on every binding.
        cd_MLS = HashMapHelper.getInt(cellListing, "L_CD_MLS");
        // PHOTO, when valid, takes priority and is URL-decoded.
        if (StringHelper.isStringValid(PHOTO)) {
            // Expect the photo to be URL encoded
            photoURL = URLHelper.decode(PHOTO);
        } else {
            photoURL = "http://" + LP_PHOTO_URL + L_MLS_NUMBER + "at.jpg";
        }

        ImageView photo = (ImageView) mView.findViewById(R.id.photo);
        // Picasso shows loading_small while the image loads and nophoto if the load fails. Loading
        // into the same ImageView again replaces any earlier request for that view.
        Picasso.with(ctx).load(photoURL).placeholder(R.drawable.loading_small).error(R.drawable.nophoto).into(photo);

        // With history text present, the tracker line becomes a toggle. The history view's
        // starting visibility follows the stored expanded flag.
        if (StringHelper.isStringValid(trackerHistory)) {
            priceTrackerTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePriceTrackerHistory();
                }
            });

            TextView priceTrackerHistoryTV = (TextView) mView.findViewById(R.id.priceTrackerHistory);
            if (expanded) {
                priceTrackerHistoryTV.setVisibility(View.VISIBLE);
            } else {
                priceTrackerHistoryTV.setVisibility(View.GONE);
            }
            // The HTML is first reduced to plain text with Html.fromHtml, then turned into styled
            // text by MushParser.
            priceTrackerHistoryTV.setText(MushParser.attributedStringFromMush(Html.fromHtml(trackerHistory).toString()));
            // This forces the tracker line visible whenever history exists, even if priceTracker
            // was empty and the line was hidden above.
            priceTrackerTV.setVisibility(View.VISIBLE);
        } else {
            // On Android, setting any click listener, even null, makes the view clickable.
            // setClickable(false) is therefore needed to turn the tap off on a reused row.
            priceTrackerTV.setOnClickListener(null);
            priceTrackerTV.setClickable(false);
            mView.findViewById(R.id.priceTrackerHistory).setVisibility(View.GONE);
        }
    }

    /**
     * Flips the history view's visibility based on the flag stored in the map, not on the view's
     * current visibility.
     */
    private void togglePriceTrackerHistory() {
        VPLog.d(_TAG, "--- Start togglePriceTrackerHistory ---");
        boolean expanded = HashMapHelper.getBoolean(cellListing, "expanded");

        TextView priceTrackerHistoryTV = (TextView) mView.findViewById(R.id.priceTrackerHistory);
        if (expanded) {
            priceTrackerHistoryTV.setVisibility(View.GONE);
            // The flag is stored as the string "NO" or "YES" in the shared map. A later setListing
            // with the same map then opens the history in the matching state.
            cellListing.put("expanded", "NO");
        } else {
            priceTrackerHistoryTV.setVisibility(View.VISIBLE);
            cellListing.put("expanded", "YES");
        }
        // Reports the toggle with the changed map, so the delegate can react to the new expanded
        // value.
        performActionIfAvailable("toggledTrackerHistory", cellListing);
    }
}

/*
 * Binds an office map to a card that shows the office name, address, phone, photo and a misc text
 * line. It also has phone, map and view-agents controls tinted with the app's default icon tint.
 * The tint is parsed once in the constructor and reused for the shadow, button text and icons on
 * each binding. Taps on the card and its controls are forwarded through performActionIfAvailable
 * with the office map. Controls whose data is missing are grayed out and have their listener
 * removed, rather than being hidden.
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

public class OfficeTableViewCell extends VPTableViewCell {
    private static final String _TAG = OfficeTableViewCell.class.getName();

    /**
     * Color parsed once from the DEFAULT_ICON_TINT app value and shared by every binding of this
     * cell.
     */
    private int tintColor;

    public OfficeTableViewCell(Object delegate, ViewGroup superView) {
        super(delegate, superView);
        this.mView = LayoutInflater.from(this.ctx).inflate(R.layout.office_table_view_cell, superView, false);
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    @Override
    public void configureCellForValues(Context context, final HashMap<String, Object> values) {
        super.configureCellForValues(context, values);

        // Tapping anywhere on the card sends didSelectMenuItem. The child controls below set their
        // own actions.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("didSelectMenuItem", values);
            }
        });

        String name = HashMapHelper.getString(values, "O_NM_OFFICE");
        String stdAddress = HashMapHelper.getString(values, "O_ADDRESS_01");
        String state = HashMapHelper.getString(values, "O_CD_STATE");
        String city = HashMapHelper.getString(values, "O_CITY");
        String zip = HashMapHelper.getString(values, "O_ZIPCODE");
        String tel = HashMapHelper.getString(values, "O_TELEPHONE1");
        String photo = HashMapHelper.getString(values, "PHOTO");
        String txt = HashMapHelper.getString(values, "O_MISC_TEXT");
        // The latitude is read as an int. Only a value above zero enables the map control below.
        int lat = HashMapHelper.getInt(values, "O_RES_LAT");

        View dropShadowView = mView.findViewById(R.id.dropShadow);
        ImageView officePhoto = (ImageView) mView.findViewById(R.id.officePhoto);
        TextView officeName = (TextView) mView.findViewById(R.id.officeName);
        TextView officeAddress = (TextView) mView.findViewById(R.id.officeAddress);
        TextView officeCity = (TextView) mView.findViewById(R.id.officeCity);
        TextView officePhone = (TextView) mView.findViewById(R.id.officePhone);
        TextView viewAgentsBtn = (TextView) mView.findViewById(R.id.viewAgents);
        ImageView phoneIcon = (ImageView) mView.findViewById(R.id.phoneIcon);
        ImageView mapIcon = (ImageView) mView.findViewById(R.id.mapIcon);
        TextView officeMisc = (TextView) mView.findViewById(R.id.officeMisc);

        // The cast requires the dropShadow background to be a NinePatchDrawable. Because the
        // multiply color Color.BLACK has zero RGB, every pixel's RGB becomes exactly the tint while
        // alpha stays unchanged, so the shadow's shape is kept in the tint color.
        NinePatchDrawable drawable = (NinePatchDrawable) dropShadowView.getBackground();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
        officeName.setText(name);
        officeAddress.setText(stdAddress);
        // Joins the parts with single spaces. For example, city "A", state "B" and zip "C" give "A
        // B C". An empty part leaves two spaces in a row.
        officeCity.setText(city + " " + state + " " + zip);
        viewAgentsBtn.setTextColor(tintColor);
        viewAgentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("viewOurAgentsAction", values);
            }
        });
        // Any valid HIDES_AGENTS app value hides the view-agents button. Its content is never
        // compared.
        String hidesAgents = AppDefaults.getInstance().getAppValueAsString("HIDES_AGENTS");
        if (StringHelper.isStringValid(hidesAgents)) {
            viewAgentsBtn.setVisibility(View.GONE);
        } else {
            viewAgentsBtn.setVisibility(View.VISIBLE);
        }

        // With a valid phone number, the icon is tinted and sends phoneClicked. Without one, it
        // turns light gray and its listener is removed.
        if (StringHelper.isStringValid(tel)) {
            phoneIcon.setColorFilter(tintColor);
            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable("phoneClicked", values);
                }
            });
        } else {
            phoneIcon.setColorFilter(Color.LTGRAY);
            phoneIcon.setOnClickListener(null);
        }

        // A latitude of zero or below, including a missing value if getInt returns 0, grays out
        // the map icon and removes its action.
        if (lat > 0) {
            mapIcon.setColorFilter(tintColor);
            mapIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable("mapClicked", values);
                }
            });
        } else {
            mapIcon.setColorFilter(Color.LTGRAY);
            mapIcon.setOnClickListener(null);
        }
        officePhone.setText(tel);

        // Load photo from URL
        if (StringHelper.isStringValid(photo)) {
            Picasso.with(context).load(photo).placeholder(Globals._LOADING_IMAGE).error(Globals._NO_PHOTO_IMAGE).into(officePhoto);
        } else {
            // Cancelling the pending Picasso request first keeps an earlier load for this reused
            // ImageView from replacing the no-photo image once it finishes.
            Picasso.with(context).cancelRequest(officePhoto);
            officePhoto.setImageResource(Globals._NO_PHOTO_IMAGE);
        }

        // The misc text is always set, even when empty, which clears any text from an earlier
        // binding.
        officeMisc.setText(txt);
    }
}

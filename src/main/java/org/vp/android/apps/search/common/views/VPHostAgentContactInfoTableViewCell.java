/*
 * Fills the host agent row from its map: the name text, and Call and Email buttons tinted with the
 * DEFAULT_ICON_TINT app default. Each button is shown only when its field is a valid string, and a
 * tap passes the action name and the row map to performActionIfAvailable.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

/**
 * The host agent of a listing ("name") with Call ("phone") and Email ("email") controls, which
 * call the delegate's callAgent and emailAgent; a control without its value is hidden.
 */
public class VPHostAgentContactInfoTableViewCell extends VPTableViewCell {

    public VPHostAgentContactInfoTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_host_agent_contact_info_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context context, HashMap<String, Object> map) {
        super.configureCellForValues(context, map);

        ((TextView) mView.findViewById(R.id.name)).setText(HashMapHelper.getString(map, "name"));
        // The tint is read again from the app defaults on every bind, not cached in the cell.
        int tint = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        bindAction((TextView) mView.findViewById(R.id.call_button), map, "phone", "callAgent", tint);
        bindAction((TextView) mView.findViewById(R.id.email_button), map, "email", "emailAgent", tint);
    }

    private void bindAction(TextView button, final HashMap<String, Object> map, String key, final String action, int tint) {
        // GONE takes the button out of the layout, so a missing phone or email leaves no empty
        // gap. The button shows again when a later bind has the value.
        button.setVisibility(StringHelper.isStringValid(HashMapHelper.getString(map, key)) ? View.VISIBLE : View.GONE);
        button.setTextColor(tint);
        // The listener is set even on a hidden button. The map captured here is the one from this
        // bind, so a recycled cell acts on its current row.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable(action, map);
            }
        });
    }
}

package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPSingleValueEditTableViewCell extends VPTableViewCell {
	
	@SuppressWarnings("unused")
	private static final String _TAG = VPSingleValueEditTableViewCell.class.getName();
	
	private VPTextWatcher textWatcher;
	private EditText value;
	
	public VPSingleValueEditTableViewCell(Object _parent, ViewGroup _parentGroup) {
		super(_parent, _parentGroup);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_single_value_edit_table_view_cell, _parentGroup, false);
		
		value = (EditText)mView.findViewById(R.id.value);
		textWatcher = new VPTextWatcher(null, "V1" , value);
		value.addTextChangedListener(textWatcher);
	}

	@Override
	public void configureCellForValues(Context _ctx, final HashMap<String, Object> map) {

		super.configureCellForValues(_ctx, map);
		// Set before the setText calls below, so text changes they cause reach this map and not
		// the previous row's.
		textWatcher.setMap(map);
		
		String PH1 = HashMapHelper.getString(map, "PH1");
		String V1 = HashMapHelper.getString(map, "V1");
		String STE = HashMapHelper.getString(map, "STE");
		String borderColor = HashMapHelper.getString(map, "BC");
		
		int kta = HashMapHelper.getInt(map, "KTA");

		// Hint and text are cleared explicitly so a reconfigured view keeps nothing from an
		// earlier map.
		if(StringHelper.isStringValid(PH1))
		{
			value.setHint(PH1);
		}
		else
		{
			value.setHint("");
		}

		if(StringHelper.isStringValid(V1))
		{
			value.setText(V1);
		}
		else
		{
			value.setText("");
		}
		
		// Any non-empty "STE" masks the input and takes precedence over "KTA". Otherwise the input
		// type is "KTA", or plain text when "KTA" is zero or less, so a reused field drops an
		// earlier row's mask.
		if(StringHelper.isStringValid(STE))
		{
			value.setTransformationMethod(PasswordTransformationMethod.getInstance());
			value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			value.setInputType(kta > 0 ? kta : InputType.TYPE_CLASS_TEXT);
		}
		
		// The layout's background must be a GradientDrawable, or this cast throws. Mutated so the
		// border colour stays this field's own.
		GradientDrawable gd = (GradientDrawable) value.getBackground().mutate();

		int strokeColor = Color.LTGRAY;
		
		if(StringHelper.isStringValid(borderColor))
		{
			strokeColor = ColorHelper.parseColor(borderColor);
		}
		
		gd.setStroke(VPUtil.dpToPx(1, _ctx.getResources()), strokeColor);
		// The fill is reset to white on every configure, along with the 1 dp border.
		gd.setColor(Color.WHITE);
	}
}

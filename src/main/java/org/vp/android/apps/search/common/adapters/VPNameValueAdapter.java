/*
 * Renders a single-choice list whose rows come from maps. Each row shows the map's "LIST_VALUE"
 * text and is checked when its "LIST_NAME" equals the value stored in the shared data map under
 * keyForValue. getItem and getCount read the same objects list that getView indexes, so rows and
 * items stay aligned.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPNameValueAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private static final String _TAG = VPNameValueAdapter.class.getName();

	private List<HashMap<String, Object>> objects;
	private String keyForValue;
	private HashMap<String, Object> data;
	private View mView;

	public VPNameValueAdapter(Context context, int textViewResourceId,
			List<HashMap<String, Object>> objects,
			HashMap<String, Object> data, String _keyForValue) {

		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.data = data;
		this.keyForValue = _keyForValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses convertView when the list offers one, and only inflates the platform
		// single-choice row otherwise.
		mView = convertView;
		if (mView == null) {
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			mView = vi.inflate(android.R.layout.simple_list_item_single_choice,
					null);
		}

		HashMap<String, Object> valueAndDisplay = objects.get(position);
		String value = HashMapHelper.getString(valueAndDisplay, "LIST_VALUE");
		String display = HashMapHelper.getString(valueAndDisplay, "LIST_NAME");

		CheckedTextView text1 = (CheckedTextView) mView
				.findViewById(android.R.id.text1);
		text1.setText(value);

		// Read again on every getView, so a change to data shows once the list redraws.
		String selectedName = HashMapHelper.getString(data, keyForValue);

		// Highlight current selection
		if (selectedName.equals(display)) {
			text1.setChecked(true);
		} else
			text1.setChecked(false);

		return mView;
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return objects.get(position);
	}

	@Override
	public int getCount() {
		return objects.size();
	}
}

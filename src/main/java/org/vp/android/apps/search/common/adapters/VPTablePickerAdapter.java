/*
 * Renders each map in a list as a plain one-line row showing its value under key. getView, getItem
 * and getCount all read the objects field, so setValues swaps the source for all three together. A
 * redraw still depends on the caller notifying the adapter.
 */
package org.vp.android.apps.search.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPTablePickerAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private static final String _TAG = VPTablePickerAdapter.class.getName();

	private List<HashMap<String, Object>> objects;
	private String key;
	private View mView;

	public VPTablePickerAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> objects, String _key) {

		super(context, textViewResourceId, objects);
		this.objects = objects;
		key = _key;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		mView = convertView;
		if (mView == null) {
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			// Inflated only when the list has no recycled row to pass in as convertView.
			mView = vi.inflate(android.R.layout.simple_list_item_1, null);
		}

		HashMap<String, Object> valueAndDisplay = objects.get(position);
		// The key is fixed at construction, so every row shows the same field of its map.
		String display = HashMapHelper.getString(valueAndDisplay, key);

		TextView text1 = (TextView) mView.findViewById(android.R.id.text1);
		text1.setText(display);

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

	public void setValues(List<HashMap<String, Object>> objects) {
		this.objects = objects;
	}

}

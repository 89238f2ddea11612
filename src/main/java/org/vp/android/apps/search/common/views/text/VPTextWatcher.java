package org.vp.android.apps.search.common.views.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Writes what is typed into the row map under key. The map is swapped on every bind, so a
 * recycled view never writes into another row.
 */
public class VPTextWatcher implements TextWatcher {

    private HashMap<String, Object> map;
    private final String key;
    private final EditText editText;

    public VPTextWatcher(HashMap<String, Object> map, String key, EditText editText) {
        this.map = map;
        this.key = key;
        this.editText = editText;
    }

    public void setMap(HashMap<String, Object> map) {
        this.map = map;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (map != null) {
            map.put(key, editText.getText().toString());
        }
    }
}

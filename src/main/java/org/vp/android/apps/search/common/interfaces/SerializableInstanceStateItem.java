package org.vp.android.apps.search.common.interfaces;

import org.json.JSONObject;

/**
 * An object that InstanceStateHelper can save as JSON and restore. Implementers need a public
 * no-arg constructor.
 */
public interface SerializableInstanceStateItem {
    JSONObject serialize();

    void deserialize(JSONObject jo);
}

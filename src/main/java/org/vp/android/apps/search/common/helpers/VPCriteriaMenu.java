package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The search criteria, built from the app default CRITERIA_MENU, and the list dialog that picks a
 * value for one of them.
 */
public class VPCriteriaMenu {

    private static final String _TAG = VPCriteriaMenu.class.getName();

    /**
     * Told when the user has picked a new value.
     */
    public interface VPCriteriaMenuListener {
        void menuValueChanged();
    }

    private final ArrayList<VPCriteriaMenuItem> menuItems = new ArrayList<VPCriteriaMenuItem>();

    public VPCriteriaMenu() {
        Object definitions = AppDefaults.getInstance().getAppValue(AppDefaults._AD_CRITERIA_MENU);
        if (definitions instanceof ArrayList) {
            for (Object definition : (ArrayList<?>) definitions) {
                if (definition instanceof HashMap) {
                    menuItems.add(new VPCriteriaMenuItem((HashMap<String, Object>) definition));
                }
            }
        } else {
            VPLog.w(_TAG, "No CRITERIA_MENU in the app defaults");
        }
    }

    /**
     * The live list: the same instance on every call.
     */
    public ArrayList<VPCriteriaMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Each item's parameter with its current value ("" = any).
     */
    public HashMap<String, Object> getParameters() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        for (VPCriteriaMenuItem item : menuItems) {
            parameters.put(item.getParam(), item.getCurrentValue());
        }
        return parameters;
    }

    /**
     * Sets the items named in parameters (as getParameters gives them) to those values.
     */
    public void setParameters(HashMap<String, Object> parameters) {
        for (VPCriteriaMenuItem item : menuItems) {
            if (parameters.containsKey(item.getParam())) {
                item.setCurrentValue(HashMapHelper.getString(parameters, item.getParam()));
            }
        }
    }

    /**
     * Shows the options of item index in a list dialog; a pick sets the item and tells the
     * listener.
     */
    public void doMenuItemEntryForItem(Context ctx, final VPCriteriaMenuListener listener, FragmentManager fm, int index) {
        VPLog.d(_TAG, "--- Start doMenuItemEntryForItem ---");
        final VPCriteriaMenuItem item = menuItems.get(index);
        DialogHelper.showAlert(ctx, item.getOptionNames(), item.getTitle(), null, null, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.setCurrentValue(item.getOptionValue(which));
                listener.menuValueChanged();
            }
        }, null);
    }
}

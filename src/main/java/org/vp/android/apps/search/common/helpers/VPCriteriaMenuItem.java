package org.vp.android.apps.search.common.helpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One search criterion: a single-choice list with a request parameter, a title, its options
 * ({NAME, VALUE}) and a default value.
 */
public class VPCriteriaMenuItem {

    private final String param;
    private final String title;
    private final String defaultValue;
    private final ArrayList<HashMap<String, Object>> options;
    private String currentValue;

    /**
     * @param definition one CRITERIA_MENU entry: PARAM, TITLE, DEFAULT and OPTIONS
     */
    public VPCriteriaMenuItem(HashMap<String, Object> definition) {
        param = HashMapHelper.getString(definition, "PARAM");
        title = HashMapHelper.getString(definition, "TITLE");
        defaultValue = HashMapHelper.getString(definition, "DEFAULT");
        options = HashMapHelper.getArrayList(definition, "OPTIONS");
        currentValue = defaultValue;
    }

    public String getParam() {
        return param;
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = StringHelper.strSafe(currentValue);
    }

    public boolean isDefault() {
        return currentValue.equals(defaultValue);
    }

    /**
     * The NAME of the option holding the current value, or the value itself.
     */
    public String getDisplayValue() {
        for (HashMap<String, Object> option : options) {
            if (HashMapHelper.getString(option, "VALUE").equals(currentValue)) {
                return HashMapHelper.getString(option, "NAME");
            }
        }
        return currentValue;
    }

    public CharSequence[] getOptionNames() {
        CharSequence[] names = new CharSequence[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = HashMapHelper.getString(options.get(i), "NAME");
        }
        return names;
    }

    public String getOptionValue(int index) {
        return HashMapHelper.getString(options.get(index), "VALUE");
    }
}

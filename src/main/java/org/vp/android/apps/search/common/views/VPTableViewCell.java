/*
 * Base for the table cells: it holds the delegate object, the Context of the parent ViewGroup and
 * the cell view that subclasses inflate into mView. configureCellForValues applies the settings
 * that every row map shares, a background color and a tap action, and subclasses call it before
 * filling their own views. Actions are method names resolved by reflection on the delegate and
 * invoked with the row map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPTableViewCell {
    public static final String _TAG = VPTableViewCell.class.getName();

    protected Context ctx;
    protected View mView;
    /**
     * Receives the actions by reflection, so it needs public methods named after the action
     * strings.
     */
    protected Object delegate;

    /**
     * Declares the same callback shape as performActionIfAvailable(String, HashMap).
     */
    public interface PerformActionListener {
        void performActionIfAvailable(final String action, HashMap<String, Object> map);
    }

    public VPTableViewCell(Object delegate, ViewGroup parent) {
        this.delegate = delegate;
        // ctx comes from parent, so subclasses can inflate in their constructors as soon as super
        // returns.
        ctx = parent.getContext();
    }

    public void configureCellForValues(Context context, final HashMap<String, Object> map) {
        // It can be selectable and do an action if A or VA is set
        final String action = (map.containsKey("VA")) ? HashMapHelper.getString(map, "VA") : HashMapHelper.getString(map, "A");

        // Cell background color
        String cellBGColor = HashMapHelper.getString(map, "BG");

        if (mView != null) {
            if (map.containsKey("BG")) {
                // Color.RED is passed to ColorHelper as the fallback for a BG value. Without BG
                // the background is reset to transparent, so a reused view drops an earlier row's
                // color.
                mView.setBackgroundColor(ColorHelper.parseColor(cellBGColor, Color.RED));
            } else {
                mView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // An empty action leaves any existing listener in place. Subclasses that clear the
        // listener before calling here rely on that.
        if (mView != null && StringHelper.isStringValid(action)) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable(action, map);
                }
            });
        } else {
            if (mView == null) {
                VPLog.w(_TAG, "mView is null");
            }
        }
    }

    public View getView() {
        // A subclass that never inflates a view still returns a blank View, created once and then
        // kept in mView.
        if (mView == null) {
            mView = new View(ctx);
        }

        return mView;
    }

    public void performActionIfAvailable(String action, HashMap<String, Object> map) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        VPLog.d(_TAG, "action: " + action);

        if (StringHelper.isStringValid(action)) {
            try {
                // A trailing colon is stripped, so an action showDetail: looks up a method named
                // showDetail.
                action = action.replaceAll(":$", "");
                // getMethod finds only public methods, inherited ones included. The parameter must
                // be declared exactly as HashMap, so a method taking Map would not match.
                Method method = delegate.getClass().getMethod(action, HashMap.class);
                method.invoke(delegate, map);
            } catch (NoSuchMethodException ex) {
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalAccessException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalArgumentException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (InvocationTargetException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            }
        }
    }

    public void performActionIfAvailable(VPTableViewCell vpTableViewCell, String action, HashMap<String, Object> map) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        VPLog.d(_TAG, "action: " + action);

        if (StringHelper.isStringValid(action)) {
            try {
                action = action.replaceAll(":$", "");
                // Same lookup, but the delegate method must take (VPTableViewCell, HashMap) and
                // also receives the cell passed in.
                Method method = delegate.getClass().getMethod(action, VPTableViewCell.class, HashMap.class);
                method.invoke(delegate, vpTableViewCell, map);
            } catch (NoSuchMethodException ex) {
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalAccessException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalArgumentException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (InvocationTargetException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            }
        }
    }
}

/*
 * Shows a pop-up screen with a title and formatted information text, taken from a map that a data
 * manager singleton holds before launch. onCreate takes the map, clears the manager, fills the nav
 * bar title and text view, and colors the nav bar from the app's DEFAULT_ICON_TINT value. Across
 * recreation the map is stored through InstanceStateHelper under a per-save key, and
 * onRestoreInstanceState refills the views from it. The right bar button closes the screen with a
 * slide-out animation.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.listingsearch.datamanagers.VPListingInformationPopupActivityDataManager;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPListingInformationPopupActivity extends AppCompatActivity {

    //======================
    // Constants
    //======================
    public static final String EXTRA_VALUES = "EXTRA_VALUES";

    //======================
    // Log Tag
    //======================
    @SuppressWarnings("unused")
    private static final String _TAG = VPListingInformationPopupActivity.class.getName();

    //======================
    // Member Variables
    //======================
    private HashMap<String, Object> values;
    // The key of the last save; the next save deletes what was stored under it.
    private String lastInstanceKey;

    //======================
    // View Elements
    //======================
    private View navBar;
    private TextView navBarTitle;
    private Button rightBarButton;
    private TextView textView;
    private View pb;


    //======================
    // Overridden Methods
    //======================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vplisting_information_popup);

        //======================
        // Restore State
        //======================
        values = VPListingInformationPopupActivityDataManager.getInstance().getValues();
        // The manager is cleared right after reading, so a recreated activity finds nothing there
        // and has to rely on the saved state instead.
        VPListingInformationPopupActivityDataManager.getInstance().clear();

        //======================
        // UI Elements
        //======================
        navBar = findViewById(R.id.navBar);
        navBarTitle = (TextView) findViewById(R.id.navBarTitle);
        rightBarButton = (Button) findViewById(R.id.rightBarButton);
        textView = (TextView) findViewById(R.id.textView);
        pb = findViewById(R.id.fragment_progress_bar);

        //======================
        // Store Data
        //======================
        textView.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "INFOTEXT")));

        //======================
        // Events
        //======================
        rightBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        //======================
        // Initial Data Setup
        //======================
        navBarTitle.setText(HashMapHelper.getString(values, "TITLE"));
        // The nav bar color comes from the app-wide DEFAULT_ICON_TINT string parsed by
        // ColorHelper, not from the listing map.
        navBar.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // values is stored through InstanceStateHelper under a fresh key, and only that key is put
        // in the bundle. Only the newest save is ever restored, so the previous one's is deleted.
        String instanceKey = InstanceStateHelper.renewInstanceKey(this, lastInstanceKey);
        lastInstanceKey = instanceKey;
        outState.putString("INSTANCE_STATE_KEY", instanceKey);
        // When values is null only the key is saved, and nothing is stored under it.
        if (values != null) {
            InstanceStateHelper.saveHashMap(this, instanceKey, "values", values);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A bundle without the key leaves values and the views as onCreate set them.
        if(savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

            values = InstanceStateHelper.restoreHashMap(this, instanceKey, "values");
            // onCreate filled the views from the cleared manager, so they are filled again here.
            textView.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "INFOTEXT")));
            navBarTitle.setText(HashMapHelper.getString(values, "TITLE"));

            // Deleting the stored map and removing the key make this restore one-time; the next
            // save writes under a new key.
            InstanceStateHelper.deleteWithInstanceStateKey(this, instanceKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }
    }

    //======================
    // Private Methods
    //======================
    private void done() {
        // The exit slides down, while do_nothing keeps the screen beneath from animating in.
        finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_bottom);
    }
}

/*
 * Shows one photo, whose URL arrives in the ARG_PHOTO_URL extra, full screen in a zoomable
 * TouchImageView. A double tap and the back button both go through done(), which finishes with a
 * slide-down exit. The URL and the view's own zoom state are saved and restored across recreation.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.TouchImageView;

public class FullScreenPhotoActivity extends UniversalActivity {

    private static final String _TAG = FullScreenPhotoActivity.class.getName();
    public static final String ARG_PHOTO_URL = "ARG_PHOTO_URL";

    private String photoUrl;
    private TouchImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_photo);

        Intent intent = getIntent();
        if (intent != null) {
            photoUrl = intent.getStringExtra(ARG_PHOTO_URL);
        } else {
            // Without an intent the alert's button closes the screen through done().
            DialogHelper.showAlert(this, "Unexpected error, please try again.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    done();
                }
            });
        }

        Toast.makeText(this, "Double tap anywhere to exit.", Toast.LENGTH_SHORT).show();

        // The image is loaded into this view at the end of onCreate, showing
        // Globals._LOADING_IMAGE while loading and download_error if the load fails.
        photo = (TouchImageView) findViewById(R.id.photo);

        //max zooms in by default
        photo.setZoom(photo.getMaxZoom());

        photo.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are consumed so they do nothing; only a double tap leaves the
                // screen.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                FullScreenPhotoActivity.this.done();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });

        // Load, applying cache
        Picasso.with(this).load(photoUrl).placeholder(Globals._LOADING_IMAGE).error(R.drawable.download_error).into(photo);
    }

    @Override
    public void onBackPressed() {
        done();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(photoUrl != null)
            outState.putString("photoUrl", photoUrl);

        // Stores the view's own Parcelable state, such as its zoom, under "photo" so
        // onRestoreInstanceState can hand it back.
        outState.putParcelable("photo", photo.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        if (savedInstanceState.containsKey("photoUrl")) {
            photoUrl = savedInstanceState.getString("photoUrl");
        }
        if (savedInstanceState.containsKey("photo")) {
            photo.onRestoreInstanceState(savedInstanceState.getParcelable("photo"));
        }
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");

        this.finish();

        // Called right after finish(): 0 gives the screen underneath no enter animation while this
        // one slides out to the bottom.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}

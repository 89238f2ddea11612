/*
 * An AsyncTask that builds one map sign per point in the background and applies the signs on the
 * UI thread. onPreExecute shows the spinner. doInBackground returns a list that lines up index for
 * index with the points and holds null where no sign drawable exists. onPostExecute sets each
 * non-null sign as its marker's icon, makes every marker visible, then hides the spinner.
 */
package org.vp.android.apps.search.common.views.tasks;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.vp.android.apps.search.common.helpers.ProgressBarHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.transformations.DrawSignTransformation;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Draws each point's price sign ("sign_" + sign drawable, 50dp) in the background, then sets it on
 * the point's hidden marker and shows the marker. A point without a sign drawable keeps the
 * default marker; sold listings get grey text.
 */
public class DrawSignTextTask extends AsyncTask<Void, Void, List<Bitmap>> {

    private static final String _TAG = DrawSignTextTask.class.getName();

    private final Activity activity;
    private final List<MapPoint> points;
    private final View progressView;

    public DrawSignTextTask(Activity activity, List<MapPoint> points, View progressView) {
        this.activity = activity;
        // Callers clear and refill their list on the next load.
        this.points = new ArrayList<MapPoint>(points);
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        ProgressBarHelper.showSpinnerWithMessage(progressView, null);
    }

    @Override
    protected List<Bitmap> doInBackground(Void... params) {
        Resources res = activity.getResources();
        // 50dp becomes pixels for the screen density; at density 2.0 each sign is 100 × 100 px.
        int size = VPUtil.dpToPx(50, res);
        List<Bitmap> signs = new ArrayList<Bitmap>();
        for (MapPoint point : points) {
            Bitmap sign = null;
            // An id that is not above 0 skips decoding, and the point gets no sign.
            int id = VPUtil.getIdentifierWithString(activity, "sign_" + point.getSign(), "drawable");
            Bitmap source = id > 0 ? BitmapFactory.decodeResource(res, id) : null;
            if (source != null) {
                // The source is scaled to a square first, so the text size that drawSign derives
                // from the height is the same for every sign. Active listings get white text, and
                // the rest get light grey.
                sign = DrawSignTransformation.drawSign(Bitmap.createScaledBitmap(source, size, size, true),
                        String.valueOf(point.getDisplayPrice()), point.isActive() ? Color.WHITE : Color.LTGRAY);
            }
            // A null is still added, so signs.get(i) stays matched to points.get(i).
            signs.add(sign);
        }
        return signs;
    }

    @Override
    protected void onPostExecute(List<Bitmap> signs) {
        for (int i = 0; i < points.size(); i++) {
            Marker marker = points.get(i).getMarker();
            try {
                // A null sign keeps the marker's default icon, but the marker is still made
                // visible below.
                if (signs.get(i) != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(signs.get(i)));
                }
                marker.setVisible(true);
            } catch (RuntimeException e) {
                // The marker was removed by a later map.clear().
                VPLog.w(_TAG, "Could not update marker: " + e.toString());
            }
        }
        // The spinner is hidden only after every marker has been handled, including those that
        // threw.
        ProgressBarHelper.hide(progressView);
    }
}

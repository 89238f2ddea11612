package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view with pinch zoom (1 = fit, up to getMaxZoom), panning while zoomed and a double
 * tap listener. The zoom and the image point at the centre of the view are kept, applied once the
 * view has a size and a drawable, and saved as its state.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 3f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float zoom = 1f;
    // The image point (as a fraction of its size) shown at the centre of the view.
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                clampAndShow();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public void setZoom(float scale) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        applyState();
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener l) {
        gestureDetector.setOnDoubleTapListener(l);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can get here before the fields are set.
        if (values != null) {
            applyState();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    clampAndShow();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putFloat("zoom", zoom);
        state.putFloat("centerX", centerX);
        state.putFloat("centerY", centerY);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            zoom = bundle.getFloat("zoom", zoom);
            centerX = bundle.getFloat("centerX", centerX);
            centerY = bundle.getFloat("centerY", centerY);
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
            applyState();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Rebuilds the matrix from zoom and the centre point, once there is a size and a drawable.
     */
    private void applyState() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = zoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - centerX * d.getIntrinsicWidth() * scale,
                getHeight() / 2f - centerY * d.getIntrinsicHeight() * scale);
        clampAndShow();
    }

    /**
     * Keeps the image over the view (centred where it is smaller), shows the matrix and notes the
     * centre point.
     */
    private void clampAndShow() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(clampShift(r.left, r.right, getWidth()), clampShift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);

        matrix.getValues(values);
        centerX = (getWidth() / 2f - values[Matrix.MTRANS_X]) / (values[Matrix.MSCALE_X] * d.getIntrinsicWidth());
        centerY = (getHeight() / 2f - values[Matrix.MTRANS_Y]) / (values[Matrix.MSCALE_Y] * d.getIntrinsicHeight());
    }

    private static float clampShift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}

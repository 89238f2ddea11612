// Stand-in for the AndroidSwipeLayout class of the same name: the last child (the surface) is
// dragged sideways to reveal the child before it (the back view) on the drag edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Swipeable row. The back view sits at the drag edge under the surface and is shown only while
 * the surface is moved. Taps reach the children unless a horizontal drag is under way; only
 * Left and Right edges drag.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Top, Right, Bottom }

    /**
     * Told when a drag by the user leaves the layout open or closed.
     */
    public interface OnSwipeListener {

        void onSwipe(SwipeLayout layout, boolean open);
    }

    private DragEdge dragEdge = DragEdge.Right;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private boolean open;
    private OnSwipeListener listener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge edge) {
        dragEdge = edge;
        requestLayout();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        setOpen(true, false);
    }

    public void close() {
        setOpen(false, false);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View back() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    /** The surface's shift when open: the back view's width, negative for the Right edge. */
    private int openOffset() {
        View back = back();
        if (back == null) {
            return 0;
        }
        return dragEdge == DragEdge.Right ? -back.getWidth() : dragEdge == DragEdge.Left ? back.getWidth() : 0;
    }

    private void setOffset(float offset) {
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(offset);
        }
        View back = back();
        if (back != null) {
            back.setVisibility(offset != 0 ? VISIBLE : INVISIBLE);
        }
    }

    private void setOpen(boolean open, boolean byUser) {
        this.open = open;
        setOffset(open ? openOffset() : 0);
        if (byUser && listener != null) {
            listener.onSwipe(this, open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View back = back();
        if (back != null && (dragEdge == DragEdge.Left || dragEdge == DragEdge.Right)) {
            int width = back.getMeasuredWidth();
            int x = dragEdge == DragEdge.Right ? getWidth() - getPaddingRight() - width : getPaddingLeft();
            back.layout(x, back.getTop(), x + width, back.getBottom());
        }
        if (!dragging) {
            setOffset(open ? openOffset() : 0);
        }
    }

    /** Follows a gesture; true while a horizontal drag is under way. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface() != null ? surface().getTranslationX() : 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                int max = openOffset();
                if (!dragging && max != 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    setOffset(Math.max(Math.min(startOffset + dx, Math.max(0, max)), Math.min(0, max)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpen(Math.abs(surface().getTranslationX()) * 2 > Math.abs(openOffset()), true);
                    return true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }
}

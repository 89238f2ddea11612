/*
 * Turns touches on a RecyclerView into swipe callbacks without consuming them. Each intercepted
 * event whose y is greater than minY is fed to a GestureDetector. Its inner GestureListener sorts
 * a fling by its dominant axis and calls one of the four overridable onSwipe methods.
 * onInterceptTouchEvent always returns false, so the RecyclerView still scrolls and handles clicks
 * itself. Subclasses override the swipe hooks, and setMinY can move the vertical cutoff at any
 * time.
 */
package org.vp.android.apps.search.common.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class RecyclerSwipeTouchListener implements RecyclerView.OnItemTouchListener
{

	private final GestureDetector gestureDetector;
	private static final int DEFAULT_SWIPE_THRESHOLD = 100;
	private static final int DEFAULT_SWIPE_VELOCITY_THRESHOLD = 100;

	@SuppressWarnings("unused")
	private final static String TAG = RecyclerSwipeTouchListener.class.getName();

	/**
	 * Vertical cutoff in the RecyclerView's coordinates. Events with y at or above it, meaning y
	 * <= minY, never reach the detector. The one-argument constructor sets it to 0.
	 */
	private int minY;

	public RecyclerSwipeTouchListener(Context context)
	{
		this(context, DEFAULT_SWIPE_THRESHOLD, DEFAULT_SWIPE_VELOCITY_THRESHOLD, 0);
	}

	public RecyclerSwipeTouchListener(Context context, int swipeThreshold, int swipeVelocityThreshold, int minY)
	{
		gestureDetector = new GestureDetector(context, new GestureListener(swipeThreshold, swipeVelocityThreshold));
		this.minY = minY;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
	{
		e.getX();

		// The comparison is strict, so with minY 0 a touch exactly at y = 0 is skipped.
		if (e.getY() > this.minY)
		{

			gestureDetector.onTouchEvent(e);
		}

		// only return true if, thats what this listener should capture
		// click... etc
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e)
	{
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}

	/**
	 * Hook whose result becomes GestureListener.onDown's return value; the default is true.
	 */
	public boolean onDownPress()
	{
		return true;
	}

	public void onSwipeRight()
	{
	}

	public void onSwipeLeft()
	{
	}

	public void onSwipeTop()
	{
	}

	public void onSwipeBottom()
	{
	}

	public void setMinY(int minY)
	{
		this.minY = minY;
	}

	/**
	 * Holds the two thresholds passed to the outer constructor and maps detector callbacks onto
	 * the outer class's hooks.
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private int SWIPE_THRESHOLD;
		private int SWIPE_VELOCITY_THRESHOLD;

		public GestureListener(int swipeThreshold, int swipeVelocityThreshold)
		{
			this.SWIPE_THRESHOLD = swipeThreshold;
			this.SWIPE_VELOCITY_THRESHOLD = swipeVelocityThreshold;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return RecyclerSwipeTouchListener.this.onDownPress();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;

			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The horizontal branch wins only when |diffX| is strictly larger than |diffY|;
				// ties go vertical. Example with the defaults of 100 and 100: diffX 150, diffY -40
				// and velocityX 300 call onSwipeRight. Both checks are strict, so a distance of
				// exactly 100 does nothing.
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffX > 0)
						{
							RecyclerSwipeTouchListener.this.onSwipeRight();
						} else
						{
							RecyclerSwipeTouchListener.this.onSwipeLeft();
						}
					}
				} else
				{
					// Screen y grows downward, so a positive diffY means the finger moved down and
					// onSwipeBottom is called.
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffY > 0)
						{
							RecyclerSwipeTouchListener.this.onSwipeBottom();
						} else
						{
							RecyclerSwipeTouchListener.this.onSwipeTop();
						}
					}
				}
				// Set to true once classification finishes, even when neither threshold was passed
				// and no hook ran. Only an exception leaves it false.
				result = true;
			} catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}
}

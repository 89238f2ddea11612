package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;

public class AnimationHelper {

    private static final String _TAG = AnimationHelper.class.getName();

    /**
     * Performs a constant started pulse animation to get the users attention.
     * Always pulses infinitely with a fixed duration of 1000ms.
     * @param view                  the view to be affected
     * @param duration              currently ignored
     * @param repeat                currently ignored
     */
    public static void pulseView(View view, long duration, int repeat) {
        // Alpha swings between 0.3 and 1. With REVERSE and INFINITE, one second fades up and the
        // next fades back, endlessly, until clearAnimation is called on the view. The first cycle
        // starts after 100 ms.
        Animation pulse = new AlphaAnimation(0.3f, 1f);
        pulse.setDuration(1000);
        pulse.setStartOffset(100);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        view.startAnimation(pulse);

    }

    /**
     * Summary:
     *      This method sets the new text and fades it in.
     *
     * @param ctx
     * @param textView
     * @param value
     */
    public static void animateTextChange(Context ctx, final TextView textView, final String value) {
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
        // Cancels any animation still running on this view before the new fade starts.
        textView.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The text is swapped as the fade begins, so the new text is what fades in.
                textView.setText(value);
            }
            @Override
            public void onAnimationEnd(Animation animation) { } //do nothing
            @Override
            public void onAnimationRepeat(Animation animation) { } //do nothing
        });
        textView.startAnimation(anim);
    }

    /**
     * Unlike the String overload, the text is set only when the fade ends. The old text runs
     * through the fade and the new text appears at the end.
     */
    public static void animateTextChange(Context ctx, final TextView textView, final Spannable value) {
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
        textView.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(value);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { } //do nothing
            @Override
            public void onAnimationStart(Animation animation) { } //do nothing
        });
        textView.startAnimation(anim);
    }

    /**
     *
     * Set the VISIBILITY of a subview to GONE with a fade out effect.
     * @param ctx   the context in which the animation to be performed
     * @param view  the parent containing the child view
     * @param id    the resource id of the child view
     */
    public static void fadeViewOut(Context ctx, View view, int id) {
        // A null container only logs. A child id that is not found reaches fadeViewOut as null,
        // which also only logs.
        if (view != null) {
            fadeViewOut(ctx, view.findViewById(id));
        }
        else {
            VPLog.w(_TAG,"Warn: container is null");
        }
    }

    /**
     *
     * Set the VISIBILITY of a subview to VISIBLE with a fade in effect
     * @param ctx   the context in which the animation to be performed
     * @param view  the parent containing the child view
     * @param id    the resource id of the child view
     */
    public static void fadeViewIn(Context ctx, View view, int id) {
        if (view != null) {
            fadeViewIn(ctx, view.findViewById(id));
        }
        else {
            VPLog.w(_TAG,"Warn: container is null");
        }
    }

    /**
     * Set the VISIBILITY of a view to GONE with a fade out effect
     * @param ctx   - the context in which the animation is to be performed
     * @param view  - the view to be faded out
     */
    public static void fadeViewOut(Context ctx, View view) {
        fadeViewOut(ctx, view, null);
    }

    /**
     * Fade out a view and optionally specify a callback.
     * @param ctx
     * @param view
     * @param cb
     */
    public static void fadeViewOut(Context ctx, final View view, final VPCallback cb) {
        if (view != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
            view.clearAnimation();
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // GONE is set as the fade starts, not when it ends, so layout treats the view
                    // as gone for the whole animation.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (cb!=null) {
                        // The callback runs after the fade and always receives null.
                        cb.onPostExecute(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {/*do nothing*/}
            });
            view.startAnimation(fadeOut);
        } else {
            VPLog.w(_TAG,"Warn: view is null");
        }
    }

    /**
     * Set the VISIBILITY of a view to INVISIBLE with a fade out effect and leave the space of the view in tact
     * @param ctx   - the context in which the animation is to be performed
     * @param view  - the view to be faded out
     */
    public static void fadeViewOutToInvisible(Context ctx, View view) {
        fadeViewOutToInvisible(ctx, view, null);
    }

    /**
     * Fade out a view and optionally specify a callback.
     * @param ctx
     * @param view
     * @param cb
     */
    public static void fadeViewOutToInvisible(Context ctx, final View view, final VPCallback cb) {
        if (view != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
            view.clearAnimation();
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // INVISIBLE keeps the view's space in the layout, unlike the GONE used by
                    // fadeViewOut.
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (cb!=null) {
                        cb.onPostExecute(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {/*do nothing*/}
            });
            view.startAnimation(fadeOut);
        } else {
            VPLog.w(_TAG,"Warn: view is null");
        }
    }

    /**
     * Set the VISIBILITY of a view to VISIBLE with a fade in effect
     * @param ctx   - the context in which the animation is to be performed
     * @param view  - the view to be faded in
     */
    public static void fadeViewIn(Context ctx, final View view) {
        if (view != null) {
            Animation fadeIn = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
            view.clearAnimation();
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // VISIBLE is set as the fade begins, so the view is shown for the whole
                    // fade-in.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {/*do nothing*/}

                @Override
                public void onAnimationRepeat(Animation animation) {/*do nothing*/}
            });
            view.startAnimation(fadeIn);
        } else {
            VPLog.w(_TAG,"Warn: view is null");
        }
    }

    /**
     * None of the slide methods checks for null, so view must not be null. The top and bottom
     * variants change visibility when the slide starts; the left and right variants change it when
     * the slide ends.
     */
    public static void slideViewOutToTop(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewInFromTop ---");
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_up_from_top);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewInFromLeft.onAnimationStart ---");
                // GONE at the start of the slide-out, as in fadeViewOut.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { /*do nothing*/ }

            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/}
        });
        view.startAnimation(anim);
    }

    public static void slideViewInFromTop(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewInFromTop ---");

        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_down_from_top);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewInFromLeft.onAnimationStart ---");
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { /*do nothing*/ }

            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/}
        });
        view.startAnimation(anim);
    }

    public static void slideViewInFromBottom(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewInFromBottom ---");

        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_up_from_bottom);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewInFromLeft.onAnimationStart ---");
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { /*do nothing*/ }

            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/}
        });
        view.startAnimation(anim);
    }

    public static void slideViewOutToBottom(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewOutToBottom ---");
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_down_to_bottom);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { /*do nothing*/ }

            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/}
        });
        view.startAnimation(anim);
    }

    /**
     * Summary:
     *      Slides a view onto the screen (VISIBLE) from the left.
     * @param ctx   the context in which the animation is to be performed
     * @param view  the view to slide into position
     */
    public static void slideViewInFromLeft(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewInFromLeft ---");
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_from_left);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewInFromLeft.onAnimationStart ---");
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) { /*do nothing*/ }
            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/}
        });
        view.startAnimation(anim);
    }

    /**
     * Summary:
     *      Slides a view off the screen (GONE) to the left.
     * @param ctx   the context in which the animation is to be performed
     * @param view  the view to slide out of position
     */
    public static void slideViewOutToLeft(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewOutToLeft ---");
        Animation anim = AnimationUtils.loadAnimation(ctx,R.anim.slide_out_to_left);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewOutToLeft.onAnimationEnd ---");
                // GONE only after the slide ends, so the view keeps its layout space while it
                // slides.
                view.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/ }
            @Override
            public void onAnimationStart(Animation animation) { /*do nothing*/ }
        });
        view.startAnimation(anim);

    }

    public static void slideViewInFromRight(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewInFromRight ---");
        Animation anim = AnimationUtils.loadAnimation(ctx,R.anim.slide_in_from_right);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewInFromRight.onAnimationEnd ---");
                // VISIBLE is set only after the slide ends.
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/ }
            @Override
            public void onAnimationStart(Animation animation) { /*do nothing*/ }
        });
        view.startAnimation(anim);
    }

    public static void slideViewOutToRight(Context ctx, final View view) {
        VPLog.d(_TAG,"--- Start slideViewOutToRight ---");
        Animation anim = AnimationUtils.loadAnimation(ctx,R.anim.slide_out_to_right);
        view.clearAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                VPLog.d(_TAG,"--- Start slideViewOutToRight.onAnimationEnd ---");
                // GONE only after the slide ends, as in slideViewOutToLeft.
                view.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/ }
            @Override
            public void onAnimationStart(Animation animation) { /*do nothing*/ }
        });
        view.startAnimation(anim);
    }

    /**
     * Flips two views, one in and the other out
     * @param ctx           the execution context
     * @param flipOutView   the view to flip out (OUT)
     * @param flipInView    the view to flip back (IN)
     */
    public static void flipViews(Context ctx, final View flipOutView, final View flipInView) {
        // Two-phase flip: the out view shrinks to its middle, then the in view expands from the
        // middle. Both animations share one listener, which tells them apart by reference.
        final Animation animToMiddle = AnimationUtils.loadAnimation(ctx, R.anim.shrink_to_middle_horizontal);
        final Animation animFromMiddle = AnimationUtils.loadAnimation(ctx, R.anim.expand_from_middle_horizontal);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (animation == animFromMiddle) {
                    flipInView.setVisibility(View.VISIBLE);
                }
                else if(animation == animToMiddle) {
                    // flipOutView turns INVISIBLE as its shrink starts and keeps its space.
                    // flipInView becomes VISIBLE only when its expand starts.
                    flipOutView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation == animToMiddle) {
                    //set the show view to the correct initial position
                    flipInView.clearAnimation();
                    flipInView.setAnimation(animFromMiddle);
                    // The expand starts only after the shrink has ended, so the two halves never
                    // overlap.
                    flipInView.startAnimation(animFromMiddle);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { /*do nothing*/ }
        };
        animToMiddle.setAnimationListener(animationListener);
        animFromMiddle.setAnimationListener(animationListener);
        flipOutView.clearAnimation();
        flipOutView.setAnimation(animToMiddle);
        flipOutView.startAnimation(animToMiddle);
    }

    /**
     * This method is used for flipping an image view horizontally while replacing its image resource.
     * @param ctx            execution context
     * @param imageViewToFlip view to be modified
     * @param resId          the new image source to replace flipped in
     * @param callback       optional callback invoked when the first half of the flip ends
     */
    public static void flipImageViewResource(Context ctx, final ImageView imageViewToFlip, final int resId, final VPCallback callback) {
        // Both ctx and the image view must be non-null; otherwise only a warning is logged.
        if (ctx != null && imageViewToFlip != null) {
            final Animation animToMiddle = AnimationUtils.loadAnimation(ctx, R.anim.shrink_to_middle_horizontal);
            final Animation animFromMiddle = AnimationUtils.loadAnimation(ctx, R.anim.expand_from_middle_horizontal);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The old image shrinks out; the new one is set as the expand begins.
                    if (animation == animFromMiddle) {
                        imageViewToFlip.setImageResource(resId);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animation == animToMiddle) {
                        //set the show view to the correct initial position
                        imageViewToFlip.clearAnimation();
                        imageViewToFlip.setAnimation(animFromMiddle);
                        imageViewToFlip.startAnimation(animFromMiddle);
                        // The callback fires once, at the end of the first half, after the expand
                        // has already started. It receives null.
                        if (callback != null) {
                            callback.onPostExecute(null);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { /*do nothing*/ }
            };
            animToMiddle.setAnimationListener(animationListener);
            animFromMiddle.setAnimationListener(animationListener);
            imageViewToFlip.clearAnimation();
            imageViewToFlip.setAnimation(animToMiddle);
            imageViewToFlip.startAnimation(animToMiddle);
        } else {
            VPLog.w(_TAG,"view is null");
        }
    }

    /**
     * Summary:
     *      Expands a view from a top aligned vertical center axis
     * @param view the parent object containing the child
     * @param id  the id of the child object
     */
    public static void expandFromTopVertical(View view, int id) {
        if (view != null) {
            expandFromTopVertical(view.findViewById(id));
        }
        else {
            VPLog.w(_TAG,"Warn: container is null");
        }
    }

    /**
     * Summary:
     *      Expands a view from a top aligned vertical center axis
     * @param v the view to be expanded
     */
    public static void expandFromTopVertical(final View v) {
        if (v != null) {
            // Reads the natural height at the parent's width before the height is forced to 0.
            v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targtetHeight = v.getMeasuredHeight();

            // Height is set to 0 before VISIBLE so the view never shows at full size for a frame.
            v.getLayoutParams().height = 0;
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height returns to WRAP_CONTENT rather than the fixed
                    // target, so later content changes still resize the view.
                    v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // 1dp/ms
            a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density) + 100);
            // Duration is the target height in dp plus 100 ms. For example, 300 px at density 2.0
            // is 150 dp, so 250 ms.
            v.startAnimation(a);
        }
        else {
            VPLog.w(_TAG,"Warn: v is null");
        }
    }

    /**
     * Summary:
     *      Collapses a view to a top aligned vertical center axis
     * @param view the parent object containing the child
     * @param id  the id of the child object
     */
    public static void collapseToTopVertical(View view, int id) {
        if (view != null) {
            // A null container only logs.
            collapseToTopVertical(view.findViewById(id),null);
        }
        else {
            VPLog.w(_TAG,"Warn: container is null");
        }
    }

    /**
     * Summary:
     *      Collapses a view to a top aligned vertical center axis
     * @param v the view to be collapsed
     */
    public static void collapseToTopVertical(View v) {
        collapseToTopVertical(v, null);
    }


    /**
     * Summary:
     *      Collapses a view to a top aligned vertical center axis
     * @param v the view to be collapsed
     * @param cb an optional callback for handling animation completion.
     */
    public static void collapseToTopVertical(final View v, final VPCallback cb) {
        if (v != null) {
            // Starts from the measured height of the last layout. A view never laid out gives 0,
            // so nothing shrinks and the duration is 100 ms.
            final int initialHeight = v.getMeasuredHeight();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the view turns GONE and the callback receives the view
                    // itself, unlike the fade callbacks, which receive null. The height layout
                    // param stays at its last shrunk value until expandFromTopVertical sets it
                    // again.
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.GONE);
                        if (cb!=null) {
                            cb.onPostExecute(v);
                        }
                    } else {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };


            // 1dp/ms
            a.setDuration((int) (initialHeight  / v.getContext().getResources().getDisplayMetrics().density) + 100);
            // Duration uses the same rule as the expand: 480 px at density 3.0 is 160 dp, so 260
            // ms.
            v.startAnimation(a);
        }
        else {
            VPLog.w(_TAG,"Warn: v is null");
        }
    }
}

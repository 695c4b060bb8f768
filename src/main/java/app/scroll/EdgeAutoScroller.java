/*
 * On each down or move event, turns the touch position into a signed velocity per axis and stores
 * it in the shared ScrollState. If the list can still move vertically in that direction, it starts
 * one reusable AutoScrollRunnable; the first start in a gesture is delayed by the tap timeout. Up
 * and cancel events go to stepScroll. The per-axis arrays hold horizontal values at index 0 and
 * vertical values at index 1.
 */
package app.scroll;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import widget.ScrollListView;

/**
 * Touch listener that auto-scrolls a list while the touch stays near one of its edges.
 */
public final class EdgeAutoScroller implements View.OnTouchListener {
    /**
     * Used as delayMillis, so a short tap ends before any auto-scroll starts.
     */
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    // Index of the horizontal values in the per-axis arrays.
    private static final int HORIZONTAL = 0;

    // Index of the vertical values in the per-axis arrays.
    private static final int VERTICAL = 1;
    // Default minimum scroll velocity, scaled by the display density.
    private static final int DEFAULT_MIN_NORMAL_VIEW_VELOCITY_PX = 315;

    // Default maximum scroll velocity, scaled by the display density.
    private static final int DEFAULT_MAX_NORMAL_VIEW_VELOCITY_PX = 1575;

    // Edge types handled by computeEdgeFactor.
    private static final int EDGE_TYPE_INSIDE = 0;
    private static final int EDGE_TYPE_INSIDE_EXTEND = 1;
    private static final int EDGE_TYPE_OUTSIDE = 2;

    /**
     * Fraction of the touched view's size on each axis that forms the edge band, capped by
     * maxEdge; 0.2 of a 1000 px view gives a 200 px band.
     */
    public final float[] edgeRatio;
    public final float[] maxEdge;
    /**
     * Speed per pixel of list size at full edge depth; 1/1000 times a 1000 px list gives 1 px per
     * ms before clamping.
     */
    public final float[] acceleration;
    public final float[] minVelocity;
    public final float[] maxVelocity;
    public final ScrollListView listView;
    public final ScrollListView listTarget;
    public final int edgeType;
    public final int delayMillis;
    public final ScrollState scroller;
    public final AccelerateInterpolator interpolator;
    /**
     * Set when a run starts. While it is true, later moves only refresh the velocities, and with
     * the extend edge type a touch outside the view keeps full strength in computeEdgeFactor.
     */
    public boolean overscrollActive;
    public boolean enabled;

    /**
     * Has the scroller recently initiated an edge scrolling.
     */
    public boolean runPending;
    /**
     * Set together with overscrollActive; stepScroll only clears overscrollActive when this is
     * true.
     */
    public boolean animating;
    public boolean touchDown;
    public AutoScrollRunnable animationRunnable;

    public EdgeAutoScroller(ScrollListView v) {
        scroller = new ScrollState();
        scroller.startTime = Long.MIN_VALUE;
        scroller.lastTime = -1;
        scroller.offsetTime = 0;
        interpolator = new AccelerateInterpolator();
        // Defaults edge scroll parameters.
        edgeRatio = new float[]{ 0, 0 };
        maxEdge = new float[]{ Float.MAX_VALUE, Float.MAX_VALUE };
        acceleration = new float[]{ 0, 0 };
        minVelocity = new float[]{ 0, 0 };
        maxVelocity = new float[]{ Float.MAX_VALUE, Float.MAX_VALUE };
        listView = v;
        float density = Resources.getSystem().getDisplayMetrics().density;
        // At density 2, 1575 * 2 + 0.5 truncates to 3150, or 3.15 px per ms; the minimum works out
        // to 630, or 0.63 px per ms.
        float maxV = (int) (DEFAULT_MAX_NORMAL_VIEW_VELOCITY_PX * density + 0.5f) / 1000f;
        maxVelocity[HORIZONTAL] = maxV;
        maxVelocity[VERTICAL] = maxV;
        maxV = (int) (DEFAULT_MIN_NORMAL_VIEW_VELOCITY_PX * density + 0.5f) / 1000f;
        minVelocity[HORIZONTAL] = maxV;
        minVelocity[VERTICAL] = maxV;
        // Default edge type
        edgeType = EDGE_TYPE_INSIDE_EXTEND;
        maxEdge[HORIZONTAL] = maxEdge[VERTICAL] = Float.MAX_VALUE;
        edgeRatio[HORIZONTAL] = edgeRatio[VERTICAL] = 0.2f;
        acceleration[HORIZONTAL] = acceleration[VERTICAL] = 1 / 1000f;
        delayMillis = tapTimeout;
        scroller.rampDuration = 500;
        scroller.maxDuration = 500;
        listTarget = v;
    }

    /**
     * The max test comes first, so if min exceeds max the result is max.
     */
    public static float clamp(float n, float min, float max) {
        if (n > max) {
            return max;
        } else if (n < min) {
            return min;
        } else {
            return n;
        }
    }

    /**
     * Returns a signed speed in px per ms: negative near the start edge, positive near the end
     * edge and zero in the middle. Example at density 2 with srcSize and dstSize 1000 and
     * coordinate 50: the band is 200, the left factor is 0.75 and the right is 0. The total of
     * -0.75 interpolates, as t squared, to -0.5625, times 1.0 gives 0.5625, which is raised to the
     * 0.63 minimum, so the result is -0.63.
     */
    public final float computeScrollVelocity(int direction, float coordinate, float srcSize, float dstSize) {
        final float velocity;
        final float relativeVelocity;
        final float value;
        float edge = clamp(edgeRatio[direction] * srcSize, 0, maxEdge[direction]);
        float valueLeft = computeEdgeFactor(coordinate, edge);
        float valueRight = computeEdgeFactor(srcSize - coordinate, edge);
        float totalValue = valueRight - valueLeft;
        if (totalValue < 0) {
            // The interpolator works on the magnitude and the sign is restored afterwards, so both
            // directions speed up along the same curve.
            value = -interpolator.getInterpolation(-totalValue);
            relativeVelocity = clamp(value, -1, 1);
        } else if (totalValue > 0) {
            value = interpolator.getInterpolation(totalValue);
            relativeVelocity = clamp(value, -1, 1);
        } else {
            relativeVelocity = 0;
        }
        if (relativeVelocity == 0) {
            velocity = 0;
        } else {
            final float requiredVelocity = acceleration[direction] * dstSize;
            final float minV = minVelocity[direction];
            final float maxV = maxVelocity[direction];
            if (relativeVelocity > 0) {
                // Any nonzero relative value reaches at least minV, so a touch just inside the
                // band already scrolls at the minimum speed.
                velocity = clamp(relativeVelocity * requiredVelocity, minV, maxV);
            } else {
                velocity = -clamp(-relativeVelocity * requiredVelocity, minV, maxV);
            }
        }
        return velocity;
    }

    /**
     * For the inside types, the factor falls linearly from 1 at the edge to 0 at the band's width;
     * 50 px into a 200 px band gives 0.75. A negative coordinate, meaning the touch has left the
     * view, gives 1 only with the extend type while overscrollActive is true, and 0 otherwise. The
     * outside type scales by the distance past the edge. A zero band returns 0 before any
     * division.
     */
    public final float computeEdgeFactor(float coordinate, float leading) {
        if (leading != 0) {
            switch (edgeType) {
                case EDGE_TYPE_OUTSIDE: {
                    if (coordinate < 0) {
                        return coordinate / -leading;
                    }
                    break;
                }
                case EDGE_TYPE_INSIDE:
                case EDGE_TYPE_INSIDE_EXTEND: {
                    if (coordinate < leading) {
                        if (coordinate >= 0) {
                            return 1 - (coordinate / leading);
                        }
                        if (overscrollActive && edgeType == EDGE_TYPE_INSIDE_EXTEND) {
                            return 1;
                        }
                    }
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * If a run has started, only overscrollActive is cleared. Otherwise it stores the elapsed time
     * since startTime, clamped to 0 through maxDuration, the step returned by ScrollState.advance,
     * and the current time.
     */
    public final void stepScroll() {
        if (animating) {
            overscrollActive = false;
            return;
        }
        long time = AnimationUtils.currentAnimationTimeMillis();
        ScrollState scrollState = scroller;
        int elapsed = (int) (time - scrollState.startTime);
        int duration = scrollState.maxDuration;
        if (elapsed > duration)
            elapsed = duration;
        else if (elapsed < 0)
            elapsed = 0;
        scrollState.elapsed = elapsed;
        scrollState.stepAmount = scrollState.advance(time);
        scrollState.lastTime = time;
    }

    public final boolean canScrollFurther() {
        ScrollState scrollState = scroller;
        // Only the vertical velocity counts. Its sign is found by division: -0.63 / 0.63 gives -1,
        // while a zero velocity gives 0/0, which is NaN and casts to 0, so the method reports no
        // scroll.
        int vY = (int) (scrollState.velocityY / Math.abs(scrollState.velocityY));
        if (vY != 0) {
            final ScrollListView list = listTarget;
            final int itemCount = list.getCount();
            if (itemCount != 0) {
                final int childCount = list.getChildCount();
                final int firstPosition = list.getFirstVisiblePosition();
                // Downward, it is true while items lie past the visible children or the last
                // child's bottom extends below the list's height.
                if (vY > 0) {
                    // Are we already showing all items?
                    if (firstPosition + childCount < itemCount ||
                            // Is last child fully visible?
                            list.getChildAt(childCount - 1).getBottom() > list.getHeight()) {
                        return true;
                    }
                } else if (vY < 0) {
                    // Are we already showing the first item?
                    if (firstPosition > 0) {
                        return true;
                    }
                    // Is the first child fully visible?
                    final View child = list.getChildAt(0);
                    if (child.getTop() < 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (!enabled)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                // Clearing runPending on each press makes the first start of every gesture wait
                // for delayMillis.
                runPending = false;
                //noinspection fallthrough
            case MotionEvent.ACTION_MOVE: {
                // The edge bands come from the touched view's size, while the speed scales with
                // listView's size.
                float velocity_x = computeScrollVelocity(HORIZONTAL, event.getX(), view.getWidth(), listView.getWidth());
                float velocity_y = computeScrollVelocity(VERTICAL, event.getY(), view.getHeight(), listView.getHeight());
                scroller.velocityX = velocity_x;
                scroller.velocityY = velocity_y;
                if (!overscrollActive) {
                    if (canScrollFurther()) {
                        if (animationRunnable == null) {
                            animationRunnable = new AutoScrollRunnable(this);
                        }
                        overscrollActive = true;
                        animating = true;
                        // The first start in a gesture is posted after delayMillis. A restart
                        // later in the same gesture, with runPending already set, runs at once.
                        if (runPending || delayMillis <= 0) {
                            animationRunnable.run();
                        } else {
                            listView.postOnAnimationDelayed(animationRunnable, delayMillis);
                        }
                        runPending = true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel leave the velocities at their last values; only stepScroll
                // runs.
                stepScroll();
                break;
        }
        return false;
    }
}

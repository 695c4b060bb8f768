package app.scroll;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

/**
 * EdgeAutoScroller's animation frame: each frame while scrolling is on and the list can scroll
 * further, it scrolls the list by the step and posts itself again.
 */
public final class AutoScrollRunnable implements Runnable {
    public final EdgeAutoScroller autoScroller;

    public AutoScrollRunnable(EdgeAutoScroller scroller) {
        this.autoScroller = scroller;
    }

    @Override
    public final void run() {
        final EdgeAutoScroller helper = this.autoScroller;
        if (!helper.overscrollActive) {
            return;
        }
        final ScrollState state = helper.scroller;
        final long time = AnimationUtils.currentAnimationTimeMillis();
        // The first frame of a scroll starts the ramp.
        if (helper.animating) {
            helper.animating = false;
            state.startTime = time;
            state.lastTime = -1;
            state.offsetTime = time;
            state.stepAmount = 0.5f;
        }
        final boolean rampedDown = state.lastTime > 0 && time > state.lastTime + state.elapsed;
        if (rampedDown || !helper.canScrollFurther()) {
            helper.overscrollActive = false;
            return;
        }
        // The list is scrolled from now on, so the touch that started it no longer acts on it.
        if (helper.touchDown) {
            helper.touchDown = false;
            final long eventTime = SystemClock.uptimeMillis();
            final MotionEvent cancel = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            helper.listTarget.onTouchEvent(cancel);
            cancel.recycle();
        }
        final float value = state.advance(time);
        final float speed = 4 * value * (1 - value);
        final long step = time - state.offsetTime;
        state.offsetTime = time;
        helper.listTarget.scrollListBy((int) (step * speed * state.velocityY));
        helper.listTarget.postOnAnimation(this);
    }
}

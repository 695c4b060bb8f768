package app.scroll;

/**
 * Timing and velocity of an edge auto-scroll. The scroll ramps up over rampDuration from
 * startTime; once EdgeAutoScroller.stepScroll has recorded lastTime, the elapsed ramp and the
 * stepAmount reached, it ramps down over elapsed from there.
 */
public final class ScrollState {
    public long startTime;
    // When the stop was recorded, or -1 while scrolling goes on.
    public long lastTime;
    // When the last scroll step was taken.
    public long offsetTime;
    public int rampDuration;
    public int maxDuration;
    public int elapsed;
    public float stepAmount;
    public float velocityX;
    public float velocityY;

    /**
     * Returns the ramp value at the given time: 0 before the start, rising to 0.5 over
     * rampDuration; after a stop, rising from 1 - stepAmount to 1 over elapsed. The scroll speed
     * is 4v(1 - v) of a value v, so it is full at 0.5 and none at 0 or 1.
     */
    public float advance(long time) {
        if (time < startTime) {
            return 0f;
        }
        if (lastTime < 0 || time < lastTime) {
            return 0.5f * EdgeAutoScroller.clamp((time - startTime) / (float) rampDuration, 0, 1);
        }
        return (1 - stepAmount) + stepAmount * EdgeAutoScroller.clamp((time - lastTime) / (float) elapsed, 0, 1);
    }
}

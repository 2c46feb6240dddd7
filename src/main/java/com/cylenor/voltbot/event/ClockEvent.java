/*
 * Counts poll ticks; reset adds one rather than clearing, so time only grows.
 */
package com.cylenor.voltbot.event;

/**
 * Posted by MainActivity's poll timer every 100 ms; time counts those ticks.
 */
public class ClockEvent {
    public long time = 0;

    /**
     * Moves the clock on by one tick, after each post.
     */
    public void reset() {
        time++;
    }
}

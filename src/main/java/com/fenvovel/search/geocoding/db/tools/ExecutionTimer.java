/*
 * Measures elapsed wall-clock milliseconds: start() and end() record System.currentTimeMillis(),
 * and duration() returns end minus start.
 */
package com.fenvovel.search.geocoding.db.tools;

// simple stopwatch, durations in milliseconds
public class ExecutionTimer {
    private long start;
    private long end;

    public void start() {
        start = System.currentTimeMillis();
    }

    public void end() {
        end = System.currentTimeMillis();
    }

    public long duration() {
        return end - start;
    }
}

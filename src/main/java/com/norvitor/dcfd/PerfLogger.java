/*
 * Logs elapsed milliseconds under the tag TIMING, both since construction and since the previous
 * record call, for timing stretches of code.
 */
package com.norvitor.dcfd;

import android.util.Log;

public class PerfLogger {
    
    private long start;
    private long lastRecord;

    public PerfLogger() {
        start = lastRecord = System.currentTimeMillis();
    }

    public void record(String msg) {
        long temp = System.currentTimeMillis();
        Log.d("TIMING", msg + ": " + (temp-start) + " incremental: " + (temp - lastRecord));
        lastRecord = temp;
    }

}

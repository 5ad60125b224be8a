/*
 * Paces frames against a start time fixed at construction; sleep is a plain blocking wait.
 */
package com.jallevex.mgp;

import android.os.SystemClock;

public class MgpDelay {
    
    double m_start, m_interval;
    
    public MgpDelay(int delay, int frame) {
        assert delay > 0 && frame > 0;
        m_interval = delay / (1000.0 * frame);
        m_start = current();
    }
    
    public int delay(int frame) {
        // Milliseconds until the frame is due, or -1 if it is late: a delay of 1000 over 25 frames
        // gives 0.04 s each, so frame 10 with 0.35 s elapsed leaves about 50.
        double duration = m_interval * frame - (current() - m_start);
        return duration >= 0 ? (int)(duration * 1000) : -1;
    }
    
    public void sleep(int duration) {
        assert duration > 0;
        SystemClock.sleep(duration);
    }
    
    private static double current() {
        return System.currentTimeMillis() / 1000.0;
    }
    
}

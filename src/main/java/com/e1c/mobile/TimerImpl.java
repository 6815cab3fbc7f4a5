/*
 * Runs native timers on one shared java.util.Timer and delivers their ticks on the UI thread. On
 * the timer thread, run posts this same task to the current activity's UI thread, and that second
 * run calls the native tick. mSending marks a tick in flight, so ticks that fire before the UI
 * thread catches up are dropped instead of queued.
 */
package com.e1c.mobile;

import java.util.Timer;
import java.util.TimerTask;

public class TimerImpl extends TimerTask {
    
    static Timer sTimer;
    
    public static void free () {
        // Cancels the shared timer and every task on it; the next start creates a new Timer.
        if (sTimer != null) {
            sTimer.cancel ();
            sTimer.purge ();
            sTimer = null;
        }
    }
    
    long    mNativeTimer;
    boolean mSending;
    
    TimerImpl (long aNativeTimer) {
        mNativeTimer = aNativeTimer;
        mSending = false;
    }
    
    @Override
    public void run () {
        if (UIThread.isMainThread ()) {
            // A cleared mSending means the task was cancelled after the post, so the tick is
            // skipped.
            if (mSending) {
                mSending = false;
                tick (mNativeTimer);
            }
        } else {
            // With no current activity the tick is dropped.
            if (!mSending && UIThread.getCurActivity () != null) {
                mSending = true;
                UIThread.getCurActivity ().runOnUiThread (this);
            }
        }
    }
    
    static native void tick (long aNativeTimer);
    
    public static TimerImpl start (long aNativeTimer, long aDelay, boolean aRepeat) {
        TimerImpl result = null;
        if (sTimer == null) {
            sTimer = new Timer ();
        }
        if (sTimer != null) {
            result = new TimerImpl (aNativeTimer);
            if (aRepeat) {
                sTimer.schedule (result, aDelay, aDelay);
            } else {
                sTimer.schedule (result, aDelay);
            }
        }
        return result;
    }
    
    @Override
    public boolean cancel () {
        // Cleared first so a run already posted to the UI thread doesn't tick after cancellation;
        // purge then removes the cancelled task from the timer queue.
        mSending = false;
        boolean result = super.cancel ();
        if (sTimer != null) {
            sTimer.purge ();
        }
        return result;
    }

}

package com.norrivan.start.guard;

import android.app.Activity;

public class FinishGuard {
    public static boolean finishFlag;
    public boolean suppressed;

    public FinishGuard() {
        // suppressed is always false here, so every construction refreshes finishFlag.
        if (!suppressed) {
            // Constructing a Probe sets up its static flag before it is copied.
            new Probe();
            finishFlag = Probe.flag;
        }
    }

    public static void finishIfFlagMatches(boolean cmpFlag, Activity activity) {
        // Before any FinishGuard exists, finishFlag is false, so passing false finishes.
        if (cmpFlag == finishFlag) {
            activity.finish();
        }
    }
}

/*
 * Counts steps three ways, as step counter deltas, step detector footfalls and accelerometer
 * pulses from WalkingStepDetector, and reports the largest of the three.
 */
package com.teltalin.templewalk.webview;

/// Keeps whichever physical step signal is richest.
final class PilgrimageStepTracker {
    private final WalkingStepDetector motion = new WalkingStepDetector();
    private int counted;
    private int footfalls;
    private int pulses;
    private long lastCounterAt;
    private long lastFootfallAt;
    private int lastCounter = -1;

    void onCounter(int total, long timestampNanos) {
        // Negative totals and events not newer than the last counter event are ignored.
        if (total < 0 || timestampNanos <= lastCounterAt) return;
        // The first reading only sets the baseline, and a lower total adds nothing but becomes the
        // new baseline. For example, 5000 then 5004 gives counted 4.
        if (lastCounter >= 0 && total > lastCounter) counted += total - lastCounter;
        lastCounter = total;
        lastCounterAt = timestampNanos;
    }

    void onFootfall(long timestampNanos) {
        if (timestampNanos <= lastFootfallAt) return;
        lastFootfallAt = timestampNanos;
        footfalls++;
    }

    void onAcceleration(float x, float y, float z, long timestampNanos) {
        if (motion.sample(x, y, z, timestampNanos)) pulses++;
    }

    int steps() {
        return Math.max(counted, Math.max(footfalls, pulses));
    }

    String diagnostics() {
        return "counterSteps=" + counted +
            " detectorSteps=" + footfalls +
            " motionSteps=" + pulses;
    }
}

/*
 * Detects walking steps from accelerometer samples. Each sample updates three exponential averages
 * of the acceleration magnitude: a fast smoothed value, a slow baseline and an activity level of
 * their difference. A two-phase state machine first waits for a rise from the trough past an
 * adaptive threshold, then waits for a fall back from the peak. The pulse counts as a step if its
 * size and duration fit and enough time has passed since the last step.
 */
package com.teltalin.templewalk.webview;

/**
 * 计步器：对加速度计三轴样本的模长做平滑和基线跟踪，再用峰谷检测识别每一步。
 */
final class WalkingStepDetector {
    /**
     * In nanoseconds: a 240 ms gap resets the detector, pulses must last 60–380 ms, and steps must
     * be at least 280 ms apart.
     */
    private static final long MAX_SAMPLE_GAP = 240_000_000L;
    private static final long MIN_PULSE_DURATION = 60_000_000L;
    private static final long MAX_PULSE_DURATION = 380_000_000L;
    private static final long MIN_STEP_INTERVAL = 280_000_000L;

    private long sampledAt, pulseStartedAt, lastStepAt;
    private double smooth, baseline, activity, peak, trough;

    boolean sample(float x, float y, float z, long timestampNanos) {
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(magnitude) || timestampNanos <= sampledAt) return false;
        long delta = timestampNanos - sampledAt;
        if (sampledAt == 0 || delta > MAX_SAMPLE_GAP) {
            // 首个样本或采样中断时只重新锚定基线，不判定脚步。
            sampledAt = timestampNanos;
            smooth = baseline = magnitude;
            activity = trough = 0;
            pulseStartedAt = 0;
            return false;
        }
        sampledAt = timestampNanos;

        double deltaMillis = delta / 1_000_000.0;
        smooth += (magnitude - smooth) * (1 - Math.exp(-deltaMillis / 38));
        baseline += (smooth - baseline) * (1 - Math.exp(-deltaMillis / 560));
        double signal = smooth - baseline;
        activity += (Math.abs(signal) - activity) * (1 - Math.exp(-deltaMillis / 800));
        // The threshold follows activity but stays within 0.23–0.85. Example: activity 0.4 gives
        // 0.5.
        double threshold = Math.max(.23, Math.min(.85, activity * 1.25));

        if (pulseStartedAt == 0) {
            trough = Math.min(trough, signal);
            if (signal >= threshold * .6 && signal - trough >= threshold) {
                pulseStartedAt = timestampNanos;
                peak = signal;
            }
            return false;
        }
        peak = Math.max(peak, signal);
        long duration = timestampNanos - pulseStartedAt;
        if (peak - signal < Math.max(.07, threshold * .28) && duration < MAX_PULSE_DURATION)
            return false;
        boolean valid = peak >= threshold && (trough <= -threshold * .28 || peak >= .52);
        pulseStartedAt = 0;
        trough = Math.min(0, signal);
        if (!valid || duration < MIN_PULSE_DURATION || duration >= MAX_PULSE_DURATION) return false;
        if (lastStepAt != 0 && timestampNanos - lastStepAt < MIN_STEP_INTERVAL) return false;
        lastStepAt = timestampNanos;
        return true;
    }
}

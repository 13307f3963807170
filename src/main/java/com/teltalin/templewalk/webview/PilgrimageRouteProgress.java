/*
 * Turns a step count into a position on a route whose first approachSegments segments are walked
 * once, after which the remaining segments loop as a circuit. The constructor checks and sums the
 * segment lengths, update maps steps to distance and then to a segment, fraction and circuit
 * count, and the getters read the last result.
 */
package com.teltalin.templewalk.webview;

final class PilgrimageRouteProgress {
    /**
     * Each step advances 0.42 route length units.
     */
    private static final double DISTANCE_PER_STEP = 0.42;

    private final int approachSegments;
    private final double approachLength;
    private final double circuitLength;
    private final double[] lengths;
    private int segment;
    private double fraction;
    private int circuits;

    /**
     * Requires at most 128 segments and an approach count that leaves at least one circuit
     * segment; lengths must be finite and non-negative, and the circuit total positive, so update
     * never divides by zero.
     */
    PilgrimageRouteProgress(int approachSegments, double[] segmentLengths) {
        if (segmentLengths == null || segmentLengths.length > 128
                || approachSegments < 0 || approachSegments >= segmentLengths.length) {
            throw new IllegalArgumentException("Invalid pilgrimage route");
        }
        this.approachSegments = approachSegments;
        lengths = segmentLengths;
        double approach = 0;
        double circuit = 0;
        for (int index = 0; index < segmentLengths.length; index++) {
            double length = segmentLengths[index];
            if (!Double.isFinite(length) || length < 0) {
                throw new IllegalArgumentException("Invalid segment length");
            }
            if (index < approachSegments) approach += length;
            else circuit += length;
        }
        if (!Double.isFinite(approach) || !Double.isFinite(circuit) || circuit <= 0) {
            throw new IllegalArgumentException("Invalid pilgrimage circuit");
        }
        approachLength = approach;
        circuitLength = circuit;
        update(0);
    }

    void update(int totalSteps) {
        double distance = totalSteps * DISTANCE_PER_STEP;
        int first;
        int end;
        // With no approach segments, approachLength is 0 and any non-negative distance goes
        // straight to the circuit branch.
        if (distance < approachLength) {
            first = 0;
            end = approachSegments;
            circuits = 0;
        } else {
            // Past the approach, the walker loops the circuit segments.
            double circuitDistance = distance - approachLength;
            // Example: lengths {2,3,5} with one approach segment, 30 steps: distance 12.6, circuit
            // distance 10.6, circuits 1, remainder 2.6, which the loop below places on segment 1
            // at fraction 0.867.
            circuits = (int) (circuitDistance / circuitLength);
            distance = circuitDistance % circuitLength;
            first = approachSegments;
            end = lengths.length;
        }

        segment = first;
        // The loop stops at the last segment of the range, which absorbs any leftover; zero-length
        // segments are skipped, and fraction is capped at 1.
        while (segment < end - 1 && distance >= lengths[segment]) {
            distance -= lengths[segment];
            segment++;
        }
        fraction = lengths[segment] == 0 ? 0 : Math.min(1, distance / lengths[segment]);
    }

    int segment() { return segment; }
    double fraction() { return fraction; }
    int circuits() { return circuits; }
}

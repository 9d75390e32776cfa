package com.evnovex.pevaconnector.constants;

import java.time.Instant;

public final class MetricConstants {

    private MetricConstants() {
    }

    // Current time in epoch seconds: the gauges report ages in seconds.
    public static long getNow() {
        return Instant.now().getEpochSecond();
    }
}

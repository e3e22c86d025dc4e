/*
 * Pairs a result with its nanoTime-measured latency and token counts; ComprehensionService builds
 * it through of after reading per-thread usage.
 */
package io.moderne.prethink.ai;

import java.time.Duration;
import java.util.function.Supplier;

import lombok.Value;

/**
 * Captures latency and token usage for an operation.
 */
@Value
public class Timed<T> {
    Duration latency;
    T value;
    long inputTokens;
    long outputTokens;

    /**
     * Times only the supplier call and records zero tokens; a supplier exception propagates, so no
     * Timed is built.
     */
    public static <T> Timed<T> record(Supplier<T> supplier) {
        long start = System.nanoTime();
        T value = supplier.get();
        Duration latency = Duration.ofNanos(System.nanoTime() - start);
        return new Timed<>(latency, value, 0, 0);
    }

    public static <T> Timed<T> of(Duration latency, T value, long inputTokens, long outputTokens) {
        return new Timed<>(latency, value, inputTokens, outputTokens);
    }

    /**
     * Truncates, so 1.9 ms reports 1.
     */
    public long latencyMillis() {
        return latency.toMillis();
    }
}

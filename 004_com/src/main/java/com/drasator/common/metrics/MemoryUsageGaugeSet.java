package com.drasator.common.metrics;

/**
 * Gauges of the JVM's memory: heap, non-heap and each memory pool (init, used, committed, max and
 * usage ratio), as reported by the platform's memory beans.
 */
public class MemoryUsageGaugeSet extends com.codahale.metrics.jvm.MemoryUsageGaugeSet {
}

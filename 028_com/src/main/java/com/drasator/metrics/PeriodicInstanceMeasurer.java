package com.drasator.metrics;

import com.codahale.metrics.MetricRegistry;

/**
 * A {@link Measurer} of the whole server, run once on each scheduled metrics update after the databases are
 * measured. Bound into a Guice set of {@code PeriodicInstanceMeasurer}.
 */
public interface PeriodicInstanceMeasurer extends Measurer {

    /**
     * Records the instance's metrics in the registry.
     */
    void measure(MetricRegistry theRegistry);
}

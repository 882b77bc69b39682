package com.drasator.metrics;

import com.selrobex.common.base.Option;

/**
 * Server options (drasator.properties) of the knowledge graph metrics that {@link KGMetricsModule} computes.
 */
public final class KGMetricsOptions {

    /**
     * When the metrics of every database are computed again: a Quartz cron expression (by default at 2:00 every day)
     */
    public static final Option<String> UPDATE_SCHEDULE = Option.create("kga.update.schedule", "0 0 2 * * ?");

    /**
     * Whether the metrics are computed with reasoning
     */
    public static final Option<Boolean> USE_REASONING = Option.create("kga.use.reasoning", false);

    /**
     * Whether the metrics of a new database are computed when it is created
     */
    public static final Option<Boolean> UPDATE_ON_CREATE = Option.create("kga.update.on.create", true);

    /**
     * The most classes whose instance counts are read into the metrics
     */
    public static final Option<Integer> CLASS_LIMIT = Option.create("kga.class.limit", 100);

    /**
     * How long a query that computes a metric may run, a duration such as "5m"
     */
    public static final Option<String> METRICS_TIMEOUT = Option.create("kga.metrics.timeout", "5m");

    private KGMetricsOptions() {
        throw new AssertionError();
    }
}

package com.drasator.metrics;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.db.DatabaseConnection;

/**
 * A {@link Measurer} run for each database on each scheduled metrics update.
 */
public interface PeriodicDatabaseMeasurer extends Measurer {

    /**
     * Records the metrics of the database of the connection in the registry.
     */
    void measure(MetricRegistry theRegistry, DatabaseConnection theConn);
}

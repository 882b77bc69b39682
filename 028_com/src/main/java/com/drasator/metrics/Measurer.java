package com.drasator.metrics;

/**
 * Something that records knowledge graph metrics: on kernel events ({@link EventMeasurer}), per database on each
 * scheduled update ({@link PeriodicDatabaseMeasurer}), or for the whole instance ({@link PeriodicInstanceMeasurer}).
 */
public interface Measurer {
}

package com.selrobex.drasator.index.statistics;

/**
 * This interface is used to iterate over statistics keyed by a single
 * long key (e.g. property) by calling the consumer with each key and its statistics object.
 * <p>
 * Since we need a `consume` method that takes a `long` and an object, that allows for
 * primitive specialization, we cannot use `BiConsumer`. Still, this interface
 * is pretty much a `BiConsumer<long, T>`.
 * </p>
 */
@FunctionalInterface
public interface LongStatisticsConsumer<T> {
    /**
     * Its (long, Object) shape lets theConsumer::consume be adapted to an HPPC
     * LongObjectProcedure, as MemPropertyStatistics.forEach does.
     */
    void consume(long theKey, T theValue);
}

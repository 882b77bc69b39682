package com.selrobex.drasator.index.statistics;

/**
 * Maps property ids to statistics values, with lookup, a size and iteration. The empty instance
 * returns null for every id, has size 0 and never calls the consumer.
 */
public interface IndexedStatisticsMap<T> {

    T get(long theProperty);

    long size();

    void forEach(LongStatisticsConsumer<T> theConsumer);

    static <T> IndexedStatisticsMap<T> empty() {
        return new IndexedStatisticsMap<T>() {
            @Override
            public T get(long theProperty) {
                return null;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public void forEach(LongStatisticsConsumer<T> theConsumer) {
                // no-op, empty
            }
        };
    }
}

package com.selrobex.drasator.analytics;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Iterable collection of instances. Closing it releases whatever backs it, so iterate before
 * close().
 */
public interface Dataset<T extends Instance> extends Iterable<T>, AutoCloseable {

    /**
     * Returns the size of this dataset.
     *
     * @return the size of this dataset
     */
    long size();

    /**
     * Collects instances one at a time. build() produces a dataset from everything added so far.
     */
    interface DatasetBuilder<T extends Instance> {

        /**
         * Adds another instance, built from the given features and target, to this dataset.
         *
         * @param theFeatures The feature vector of the instance
         * @param theTarget   The target of the instance
         * @param theMappings The mapping dictionary
         * @return this builder
         */
        DatasetBuilder<T> add(long[] theFeatures, long theTarget, MappingDictionary theMappings);

        /**
         * Adds another instance to this dataset.
         *
         * @param theInstance The instance to be added to this dataset.
         * @return this builder
         */
        DatasetBuilder<T> add(T theInstance);

        /**
         * Builds the dataset.
         * @return the dataset created from the added instances
         */
        Dataset<T> build();
    }
}

package com.drasator.spark.utils;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Helpers of the Spark loaders.
 */
public final class LoaderUtils {

    private LoaderUtils() {
    }

    /**
     * The dataset repartitioned into the number of partitions under the given option; as it is when the option is
     * absent. Each partition is written by one writer.
     */
    public static Dataset<Row> partitionDataset(Dataset<Row> theDataset, String theRepartitionKey, Map<String, String> theOptions) {
        String aValue = theOptions.get(theRepartitionKey);
        if (aValue == null || aValue.trim().isEmpty()) {
            return theDataset;
        }
        final int aPartitions;
        try {
            aPartitions = Integer.parseInt(aValue.trim());
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%s must be a number of partitions: %s", theRepartitionKey, aValue), e);
        }
        if (aPartitions <= 0) {
            throw new IllegalArgumentException(theRepartitionKey + " must be positive: " + aValue);
        }
        return theDataset.repartition(aPartitions);
    }
}

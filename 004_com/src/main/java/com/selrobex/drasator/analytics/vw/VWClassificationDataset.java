/*
 * File-backed dataset of classification instances whose targets are renumbered from dictionary ids
 * to consecutive class numbers starting at 1. The mapping is kept so that model predictions can be
 * translated back to dictionary ids. The builder assigns numbers as new targets appear and hands
 * the inverted mapping to the finished dataset.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.FileDataset;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

public class VWClassificationDataset extends FileDataset<VWInstance.VWClassificationInstance> {

    /**
     * Class number to the dictionary id of its target, the inverse of the builder's map.
     */
    private final Map<Integer, Long> mInternalIDs;

    public VWClassificationDataset(final Path theFile,
                                   final long theSize,
                                   final Map<Integer, Long> theInternalIDs) {
        super(theFile, theSize);
        mInternalIDs = theInternalIDs;
    }

    public Map<Integer, Long> getInternalIDs() {
        return mInternalIDs;
    }

    @Override
    protected Class<VWInstance.VWClassificationInstance> getSerializedClass() {
        return VWInstance.VWClassificationInstance.class;
    }


    public static class Builder extends FileDataset.FileDatasetBuilder<VWInstance.VWClassificationInstance> {

        /**
         * Dictionary id to class number; being bidirectional guarantees each number has one target
         * and lets build invert it directly.
         */
        private final BiMap<Long, Integer> mMappings = HashBiMap.create();

        @Override
        public Dataset.DatasetBuilder<VWInstance.VWClassificationInstance> add(final long[] theInstance,
                                                                               final long theTarget,
                                                                               final MappingDictionary theMappings) {
            Preconditions.checkArgument(theTarget != 0, "Predict variable must be bounded");

            // The next number is the current size plus one, so the first three distinct targets
            // get 1, 2 and 3, and a repeated target reuses its number.
            int aClass = mMappings.computeIfAbsent(theTarget, k -> mMappings.size() + 1);
            return add(new VWInstance.VWClassificationInstance(aClass, VWFormat.format(theInstance, theMappings)));
        }

        @Override
        public VWClassificationDataset build() {
            try {
                // The output is closed even if constructing the dataset throws; the inverted
                // mapping is copied into a plain HashMap.
                return new VWClassificationDataset(mFile, mSize, Maps.newHashMap(mMappings.inverse()));
            } finally {
                mOutput.close();
            }
        }
    }
}

/*
 * Holds XGBoost classification instances in a file. Its Builder gives each distinct target
 * dictionary ID a dense class index in first-seen order and labels each sparse point with that
 * index. build() records the reverse map from class index back to dictionary ID, which the model
 * later uses to translate predicted class positions into IDs.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.FileDataset;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

public class XGBClassificationDataset extends FileDataset<XGBClassificationInstance> {

    private final Map<Integer,Long> mInternalIDs;

    public XGBClassificationDataset(Path theFile, long theSize, Map<Integer, Long> theInternalIDs) {
        super(theFile, theSize);
        mInternalIDs = theInternalIDs;
    }

    public Map<Integer, Long> getInternalIDs() {
        return mInternalIDs;
    }

    @Override
    protected Class<XGBClassificationInstance> getSerializedClass() {
        return XGBClassificationInstance.class;
    }

    public static class Builder extends FileDatasetBuilder<XGBClassificationInstance> {

        private final BiMap<Long,Integer> mMappings = HashBiMap.create();

        @Override
        public Dataset.DatasetBuilder<XGBClassificationInstance> add(long[] theInstance, long theTarget, MappingDictionary theMappings) {
            // A target ID of 0 is rejected, so every instance must have a bound target value.
            Preconditions.checkArgument(theTarget != 0, "Predict variable must be bounded");

            // The size is read before the new entry is inserted, so indices run 0, 1, 2 in order.
            // For example, targets 42, 17, 42 map to classes 0, 1, 0.
            int aClass = mMappings.computeIfAbsent(theTarget, k -> mMappings.size());
            return add(new XGBClassificationInstance(XGBFormat.create(aClass, theInstance, theMappings)));
        }

        @Override
        public XGBClassificationDataset build() {
            try {
                // The inverse bimap is copied into a plain HashMap keyed by class index, and the
                // output is closed even if this throws.
                return new XGBClassificationDataset(mFile, mSize, Maps.newHashMap(mMappings.inverse()));
            } finally {
                mOutput.close();
            }
        }
    }
}

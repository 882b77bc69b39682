/*
 * Stores sparse vector instances in a file-backed dataset. The Builder turns each row of
 * dictionary ids into a hashed sparse vector and writes it, and build wraps the written file and
 * count in a dataset.
 */
package com.selrobex.drasator.analytics.similarity;

import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.FileDataset;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.nio.file.Path;

public class SparseVectorDataset extends FileDataset<SparseVectorInstance> {

    public SparseVectorDataset(Path theFile, long theSize) {
        super(theFile, theSize);
    }

    @Override
    protected Class<SparseVectorInstance> getSerializedClass() {
        return SparseVectorInstance.class;
    }

    public static class Builder extends FileDatasetBuilder<SparseVectorInstance> {

        @Override
        public Dataset.DatasetBuilder<SparseVectorInstance> add(long[] theInstance, long theTarget, MappingDictionary theMappings) {
            // The row's ids are hashed into a sparse vector through the mapping dictionary before
            // the instance is written.
            return add(new SparseVectorInstance(VectorUtils.asVector(theInstance, theMappings), theTarget));
        }

        @Override
        public SparseVectorDataset build() {
            // The output is closed in finally so the file is released even if creating the dataset
            // throws.
            try {
                return new SparseVectorDataset(mFile, mSize);
            } finally {
                mOutput.close();
            }
        }
    }
}

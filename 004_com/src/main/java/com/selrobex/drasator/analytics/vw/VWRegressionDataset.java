/*
 * Holds regression instances in a file, together with the smallest and largest target values seen
 * while the dataset was built. Its Builder resolves each target ID to a float literal, widens the
 * min/max bounds with it, formats the features in Vowpal Wabbit text form, and appends the
 * instance. The recorded bounds are later passed to VWRegressionModel.Builder, which uses them to
 * scale targets.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.FileDataset;
import com.selrobex.drasator.analytics.vw.VWInstance.VWRegressionInstance;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.nio.file.Path;

public class VWRegressionDataset extends FileDataset<VWRegressionInstance> {

    private final float mMin;
    private final float mMax;

    public VWRegressionDataset(Path theFile, long theSize, float theMin, float theMax) {
        super(theFile, theSize);
        mMin = theMin;
        mMax = theMax;
    }

    public float getMin() {
        return mMin;
    }

    public float getMax() {
        return mMax;
    }

    @Override
    protected Class<VWRegressionInstance> getSerializedClass() {
        return VWRegressionInstance.class;
    }

    public static class Builder extends FileDatasetBuilder<VWRegressionInstance> {

        /**
         * These start as sentinels so the first target sets both bounds. If nothing is added,
         * build() passes Float.MAX_VALUE as min and -Float.MAX_VALUE as max.
         */
        private float mMin = Float.MAX_VALUE;
        private float mMax = -Float.MAX_VALUE;

        @Override
        public Dataset.DatasetBuilder<VWRegressionInstance> add(long[] theInstance, long theTarget, MappingDictionary theMappings) {
            Value aValue = theMappings.getValue(theTarget);
            // A non-literal target throws below. A literal that does not parse as a float throws
            // here, wrapped in AnalyticsException.
            if (aValue instanceof Literal) {
                final float aTarget;
                try {
                    aTarget = Literal.floatValue((Literal) aValue);
                } catch (IllegalArgumentException theE) {
                    throw new AnalyticsException("Predict value needs to be a number: " + aValue, theE);
                }
                // For example, targets 3, 7, 5 leave mMin = 3 and mMax = 7.
                if (aTarget > mMax) {
                    mMax = aTarget;
                }
                if (aTarget < mMin) {
                    mMin = aTarget;
                }
                return add(new VWRegressionInstance(aTarget, VWFormat.format(theInstance, theMappings)));
            }
            throw new AnalyticsException("Predict value needs to be a number: " + aValue);
        }

        @Override
        public VWRegressionDataset build() {
            // The output stream is closed even if construction throws, so the builder cannot
            // accept more instances afterwards.
            try {
                return new VWRegressionDataset(mFile, mSize, mMin, mMax);
            } finally {
                mOutput.close();
            }
        }
    }
}

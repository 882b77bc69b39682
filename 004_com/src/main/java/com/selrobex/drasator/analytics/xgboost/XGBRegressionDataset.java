/*
 * A file-backed dataset of regression instances. Its builder turns each row of feature ids plus a
 * target id into an XGBRegressionInstance, and it requires the target to resolve to a numeric
 * literal. build then wraps the builder's file and size into a dataset and closes the builder's
 * output.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.FileDataset;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.nio.file.Path;

public class XGBRegressionDataset extends FileDataset<XGBRegressionInstance> {

    public XGBRegressionDataset(Path theFile, long theSize) {
        super(theFile, theSize);
    }

    @Override
    protected Class<XGBRegressionInstance> getSerializedClass() {
        return XGBRegressionInstance.class;
    }

    public static class Builder extends FileDataset.FileDatasetBuilder<XGBRegressionInstance> {

        @Override
        public Dataset.DatasetBuilder<XGBRegressionInstance> add(long[] theInstance, long theTarget, MappingDictionary theMappings) {
            // The target arrives as a dictionary id and is resolved to its value, and only
            // literals are accepted.
            Value aValue = theMappings.getValue(theTarget);
            if (aValue instanceof Literal) {
                try {
                    // A literal that Literal.floatValue rejects with IllegalArgumentException is
                    // reported as a non-numeric target.
                    float aTarget = Literal.floatValue((Literal)aValue);
                    return add(new XGBRegressionInstance(XGBFormat.create(aTarget, theInstance, theMappings)));
                } catch (IllegalArgumentException e) {
                    throw new AnalyticsException("Predict value needs to be a number: " + aValue, e);
                }
            }

            // Reached for any non-literal value, including a null lookup result, since instanceof
            // is false for null.
            throw new AnalyticsException("Predict value needs to be a number: " + aValue);
        }

        @Override
        public XGBRegressionDataset build() {
            try {
                return new XGBRegressionDataset(mFile, mSize);
            } finally {
                // The finally block closes the output even if the dataset constructor throws.
                mOutput.close();
            }
        }
    }
}

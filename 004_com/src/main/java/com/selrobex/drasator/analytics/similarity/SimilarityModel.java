/*
 * Wraps a cluster-pruning index as a model that answers with the targets of the stored instances
 * most similar to a query vector. The Builder takes exactly one dataset of sparse vector instances
 * and builds the index from it with a minimum cluster size. Prediction converts dictionary ids to
 * a hashed sparse vector, asks the index for the best matches, and returns each match's target
 * with its similarity as the score. Kryo serializes the model as just its index.
 */
package com.selrobex.drasator.analytics.similarity;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.similarity.index.ClusterPruningIndex;
import com.selrobex.drasator.analytics.similarity.index.IndexResult;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;

@DefaultSerializer(SimilarityModel.SimilarityModelSerializer.class)
public class SimilarityModel implements Model<SparseVectorInstance> {

    /**
     * Default for both limit and clusters when the caller's parameters omit them.
     */
    private static final Literal ONE = Values.literal(1);

    private final ClusterPruningIndex mIndex;

    public SimilarityModel(ClusterPruningIndex theIndex) {
        mIndex = theIndex;
    }

    /**
     * Single-instance prediction is not supported, so any evaluation path that calls it fails with
     * this exception.
     */
    @Override
    public SparseVectorInstance predict(SparseVectorInstance theInstance) {
        throw new AnalyticsException("Similarity Model doesn't support automatic validation");
    }

    @Override
    public Prediction[] predict(long[] theFeatures, MappingDictionary theMappings, Map<IRI, Literal> theParameters) {
        SparseVector aFeatures = VectorUtils.asVector(theFeatures, theMappings);

        // With no limit and no clusters given, one result is returned after searching one cluster.
        int aLimit = Literal.intValue(theParameters.getOrDefault(AnalyticsVocabulary.limit, ONE));
        int aClusters = Literal.intValue(theParameters.getOrDefault(AnalyticsVocabulary.clusters, ONE));

        List<IndexResult> aSimilar = mIndex.mostSimilar(theMappings, new SparseVectorInstance(aFeatures), aLimit, aClusters);

        // Results keep the order returned by the index; each target is the id stored with the
        // matched instance.
        return aSimilar.stream()
                .map(e -> new Prediction(e.getInstance().getTarget(), e.getSimilarity()))
                .toArray(Prediction[]::new);
    }

    @Override
    public void close() throws Exception {

    }

    /**
     * add must be called once before build; a second add fails the state check.
     */
    public static class Builder implements ModelBuilder<SparseVectorInstance> {

        /**
         * Used as the minimum cluster size when the parameters do not set one.
         */
        private static final Literal MIN_CLUSTER_SIZE = Values.literal(100);

        private final MappingDictionary mDictionary;
        private final int mMinClusterSize;

        private Dataset<SparseVectorInstance> mInstances;

        public Builder(MappingDictionary theDictionary, Map<IRI, Literal> theParameters) {
            mDictionary = theDictionary;
            mMinClusterSize = Literal.intValue(theParameters.getOrDefault(AnalyticsVocabulary.minClusterSize, MIN_CLUSTER_SIZE));
        }

        @Override
        public Builder add(Iterable<SparseVectorInstance> theInstances) {
            Preconditions.checkState(mInstances == null, "Multiple datasets not supported");
            // Only a Dataset is accepted because the index is built from the dataset object
            // itself, not from a plain iterable.
            Preconditions.checkArgument(theInstances instanceof Dataset, "Invalid dataset type %s", theInstances.getClass());
            mInstances = (Dataset) theInstances;

            return this;
        }

        @Override
        public SimilarityModel build() {
            return new SimilarityModel(ClusterPruningIndex.build(mInstances, mMinClusterSize, mDictionary));
        }
    }

    /**
     * Only the index is written, with its class, so reading needs no other model state.
     */
    public static class SimilarityModelSerializer extends Serializer<SimilarityModel> {
        @Override
        public void write(Kryo kryo, Output output, SimilarityModel object) {
            kryo.writeClassAndObject(output, object.mIndex);
        }

        @Override
        public SimilarityModel read(Kryo kryo, Input input, Class<SimilarityModel> type) {
            return new SimilarityModel((ClusterPruningIndex) kryo.readClassAndObject(input));
        }
    }
}

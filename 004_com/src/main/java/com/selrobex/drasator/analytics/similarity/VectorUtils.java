/*
 * Converts rows of dictionary ids into hashed sparse vectors and finds the stored instances most
 * similar to a query vector by cosine similarity. asVector produces keys in ascending order, which
 * SparseVector's similarity walk relies on.
 */
package com.selrobex.drasator.analytics.similarity;

import com.selrobex.drasator.analytics.similarity.index.IndexResult;
import com.selrobex.drasator.analytics.utils.FeatureHashing;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

public class VectorUtils {
    /**
     * Passed to FeatureHashing as its size; with 1 << 19 that is 524288.
     */
    private static final int N_BITS = 1 << 19;
    private static final FeatureHashing HASHING = new FeatureHashing(N_BITS);

    public static SparseVector asVector(long[] theInstance, MappingDictionary theMappings) {
        // A TreeMap keeps feature ids sorted, so the resulting key array is ascending as
        // cosineSimilarity requires.
        SortedMap<Integer, Float> aFeatures = Maps.newTreeMap();
        for (int i = 0; i < theInstance.length; i++) {
            long aIndex = theInstance[i];
            Value aValue = theMappings.getValue(aIndex);
            // Features from different columns that hash to the same id are summed rather than
            // overwritten.
            HASHING.asFeatures(aValue, aIndex, i).forEach(x -> aFeatures.merge(x.mId, x.mValue, Float::sum));
        }
        return new SparseVector(aFeatures.keySet().stream().mapToInt(Integer::intValue).toArray(),
                                aFeatures.values().stream().mapToDouble(Float::doubleValue).toArray());
    }

    /**
     * Returns null for an empty collection; on equal similarity the first instance seen is kept.
     */
    public static SparseVectorInstance mostSimilar(SparseVectorInstance aVector, Collection<SparseVectorInstance> aOthers) {
        SparseVectorInstance aBest = null;
        // Starting at the most negative finite double lets any finite similarity, even a negative
        // one, become the first best.
        double aBestSim = -Double.MAX_VALUE;

        for (SparseVectorInstance aOther : aOthers) {
            double aSim = aVector.getFeatures().cosineSimilarity(aOther.getFeatures());
            if (aSim > aBestSim) {
                aBest = aOther;
                aBestSim = aSim;
            }
        }

        return aBest;
    }

    public static List<IndexResult> mostSimilar(SparseVectorInstance aVector, Collection<SparseVectorInstance> aOthers, int theN) {
        List<IndexResult> aTopN = new ArrayList<>();

        for (SparseVectorInstance aOther : aOthers) {
            double aSim = aVector.getFeatures().cosineSimilarity(aOther.getFeatures());
            aTopN.add(new IndexResult(aOther, aSim));
        }

        // Every candidate is scored, then the theN greatest by IndexResult's natural order are
        // returned, greatest first.
        return Ordering.<IndexResult>natural().greatestOf(aTopN, theN);
    }
}

/*
 * Turns dictionary-encoded instances into sparse XGBoost LabeledPoints over a fixed hashed feature
 * space. It also converts literal parameters into XGBoost options keyed by each IRI's local name.
 * Feature values that hash to the same slot are summed, so each index appears once per point.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.carrotsearch.hppc.IntFloatHashMap;
import com.selrobex.drasator.analytics.utils.FeatureHashing;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Map;

import ml.dmlc.xgboost4j.LabeledPoint;

public class XGBFormat {

    /**
     * This value is 1 << 19 = 524288. It is used both as the size of the hashed feature space and
     * as the size of every LabeledPoint.
     */
    private static final int N_BITS = 1 << 19;
    private static final FeatureHashing HASHING = new FeatureHashing(N_BITS);

    public static Map<String, Object> options(Map<IRI, Literal> theParameters) {
        ImmutableMap.Builder<String, Object> aOptions = ImmutableMap.builder();

        for (Map.Entry<IRI, Literal> aParam : theParameters.entrySet()) {
            String aArgument = aParam.getKey().localName();
            Literal aValue = aParam.getValue();
            // Floating-point literals become doubles and integer literals become ints. Anything
            // else is passed as its lexical string.
            if (EvalUtil.isFloatingPointDatatype(aValue.datatype())) {
                aOptions.put(aArgument, Literal.doubleValue(aValue));
            } else if (EvalUtil.isIntegerDatatype(aValue.datatype())) {
                aOptions.put(aArgument, Literal.intValue(aValue));
            } else {
                aOptions.put(aArgument, Value.lex(aValue));
            }
        }
        return aOptions.build();
    }

    public static LabeledPoint create(float theTarget, long[] theInstance, MappingDictionary theMappings) {
        IntFloatHashMap map = new IntFloatHashMap();

        for(int i = 0; i < theInstance.length; i++) {
            long aIndex = theInstance[i];
            Value aValue = theMappings.getValue(aIndex);
            // Colliding hashes accumulate through addTo. For example, two features that both land
            // in slot 5 with value 1.0 give slot 5 the value 2.0.
            HASHING.asFeatures(aValue, aIndex, i).forEach(x -> map.addTo(x.mId, x.mValue));
        }

        // Keys and values come from the same map, so the two arrays are parallel: index k pairs
        // with value k.
        return point(theTarget, map.keys().toArray(), map.values().toArray());
    }

    /**
     * A sparse point over the hashed feature space (its size is the number of hashed features).
     */
    public static LabeledPoint point(float theLabel, int[] theIndices, float[] theValues) {
        return new LabeledPoint(theLabel, N_BITS, theIndices, theValues);
    }
}

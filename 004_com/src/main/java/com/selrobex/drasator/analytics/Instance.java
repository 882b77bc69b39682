/*
 * Pairs a target with features. The subinterfaces fix the target type to Float, Integer or Long.
 */
package com.selrobex.drasator.analytics;

public interface Instance<K, V> {

    K getTarget();

    V getFeatures();

    interface RegressionInstance<V> extends Instance<Float, V> {}

    interface ClassificationInstance<V> extends Instance<Integer, V> {}

    interface SimilarityInstance<V> extends Instance<Long, V> {}
}

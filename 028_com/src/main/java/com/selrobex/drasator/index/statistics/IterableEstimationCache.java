/*
 * Adds iteration over key and cardinality entries to an estimation cache.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Map;

public interface IterableEstimationCache<K extends EstimationKey> extends EstimationCache<K>, Iterable<Map.Entry<K, Cardinality>> {
}

package com.selrobex.drasator.graph.collections;

/**
 * <p>A {@link Multimap} interface that is also a {@link FailSafeIterationDictionary}.</p>
 * 
 */
public interface FailSafeIterationMultimap<K, V> extends Multimap<K, V>, FailSafeIterationDictionary<K, V> {

}

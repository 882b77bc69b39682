package com.selrobex.drasator.graph.collections;

import java.util.Map;

/**
 * <p>A {@link Map} interface that is also a {@link FailSafeIterationDictionary}.</p>
 * 
 */
public interface FailSafeIterationMap<K, V> extends Map<K, V>, FailSafeIterationDictionary<K, V> {

}

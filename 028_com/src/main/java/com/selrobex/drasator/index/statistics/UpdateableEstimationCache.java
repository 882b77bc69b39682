package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public interface UpdateableEstimationCache<K extends EstimationKey> extends EstimationCache<K> {

	/**
	 * Add the given node to the cache
	 *
	 * @param theNodes
	 * @param theCardinality
	 */
	void update(K theNodes, Cardinality theCardinality);

	/**
	 * Clear all elements of the cache
	 */
	void clear();

	/**
	 * create a dummy update-able estimation cache -- that is very simple
	 * @param <K> the key-type to use for this cache
	 * @return a dummy estimation cache that does always compute
	 */
	public static <K extends EstimationKey> UpdateableEstimationCache<K> dummy() {
		// This cache keeps nothing. Update and populate discard their input, and the size is
		// always 0. Every get runs the estimate function on the key's nodes, so no result is ever
		// reused.
		return new UpdateableEstimationCache<K>() {
			@Override
			public void update(K theNodes, Cardinality theCardinality) {

			}

			@Override
			public int estimatedSize() {
				return 0;
			}

			@Override
			public Cardinality get(K theNodes, Function<Set<? extends PlanNode>, Cardinality> theEstimateFunc) {
				return theEstimateFunc.apply(theNodes.nodes());
			}

			@Override
			public void populate(Iterator<Map.Entry<K, Cardinality>> theEstimations) {

			}

			@Override
			public void clear() {

			}
		};
	}
}

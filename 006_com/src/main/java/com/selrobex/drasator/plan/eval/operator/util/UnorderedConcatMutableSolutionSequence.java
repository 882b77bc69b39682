package com.selrobex.drasator.plan.eval.operator.util;

import com.google.common.collect.Maps;

/**
 * <p>A concat mutable solution sequence backed by a hash map, so without any ordering.</p>
 */
final class UnorderedConcatMutableSolutionSequence extends AbstractConcatMutableSolutionSequence {
	/**
	 * A hash map gives no defined iteration order.
	 */
	public UnorderedConcatMutableSolutionSequence() {
		super(Maps.newHashMap());
	}
}

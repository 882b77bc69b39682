package com.selrobex.drasator.plan.eval.operator.util;

import com.google.common.collect.Maps;

/**
 * Concat solution sequence that maintains ordering of the input sequences
 *
 * @see AbstractConcatMutableSolutionSequence
 */
final class OrderedConcatMutableSolutionSequence extends AbstractConcatMutableSolutionSequence {
	public OrderedConcatMutableSolutionSequence() {
		// A linked map iterates in insertion order, and that order is what keeps the inputs in
		// sequence.
		super(Maps.newLinkedHashMap());
	}
}

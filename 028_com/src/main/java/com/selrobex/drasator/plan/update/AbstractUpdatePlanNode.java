package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPlanNode;
import com.google.common.collect.ImmutableSet;

/**
 * Base of the update operations. An update binds no variable and returns no solutions: its variable
 * sets are empty, it has no duplicates, and it is done once (cardinality one).
 */
public abstract class AbstractUpdatePlanNode extends AbstractPlanNode implements UpdatePlanNode {

	protected AbstractUpdatePlanNode() {
		super(false, 0d, Cardinality.of(1d), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
		      ImmutableSet.of(), ImmutableSet.of());
	}

	protected AbstractUpdatePlanNode(final AbstractUpdatePlanNode theNode) {
		super(theNode);
	}
}

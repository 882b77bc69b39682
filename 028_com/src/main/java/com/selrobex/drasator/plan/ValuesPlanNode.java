/*
 * Declares a leaf plan node that supplies a fixed table of rows: each Bindings row maps variable
 * ids to values, may leave variables unbound, and can be copied. The node exposes the rows in
 * order and the declared variable set. Its builder sets both together and returns its own type
 * from chained setters.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Value;

public interface ValuesPlanNode extends PlanNode, BindingPlanNode, LeafNode {

	interface Binding extends Copyable<Binding> {
		int getVariable();

		Value getValue();
	}

	interface Bindings extends Iterable<Binding>, Copyable<Bindings> {
		boolean isBound(int theVar);

		Value get(int theVar);
	}

	ImmutableList<Bindings> getBindings();

	ImmutableSet<Integer> getVars();

	@Override
	ValuesPlanNodeBuilder toBuilder();

	@Override
	ValuesPlanNode copy();

	interface ValuesPlanNodeBuilder extends PlanNodeBuilder<ValuesPlanNode> {

		Iterable<Bindings> getBindings();

		Iterable<Integer> getVars();

		ValuesPlanNodeBuilder setBindings(Iterable<Integer> theVars, Iterable<Bindings> theBindings);

		@Override
		ValuesPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		ValuesPlanNodeBuilder cost(double theCost);
	}
}

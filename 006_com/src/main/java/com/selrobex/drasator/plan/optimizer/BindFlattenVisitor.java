package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Stack;

/**
 * A specialized {@link TransformingPlanNodeVisitor} that flattens a series of bind nodes into a single node.  All bindings will be applied in a single bind.
 * <p/>
 * Visit the tree from the top down so as to first encounter the first bind node in the chain.
 */
public final class BindFlattenVisitor extends TransformingPlanNodeVisitor {

	/**
	 * Instances are only created through flatten.
	 */
	private BindFlattenVisitor() {
	}

	public static PlanNode flatten(final PlanNode theNode) {
		final BindFlattenVisitor aVisitor = new BindFlattenVisitor();
		theNode.accept(aVisitor);
		return aVisitor.getNode();
	}

	@Override
	protected PlanNode transform(final BindPlanNode node) {

		// The outermost bind is pushed first, so the innermost one is popped first.
		Stack<BindPlanNode> aNodes = new Stack<BindPlanNode>();
		aNodes.push(node);

		PlanNode aArg;
		// Descends through directly nested binds. The loop ends with aArg on the first non-bind
		// node, which becomes the argument of the merged bind.
		for (aArg = node.getArg(); aArg instanceof BindPlanNode; aArg = ((BindPlanNode) aArg)
				.getArg()) {
			aNodes.push((BindPlanNode) aArg);
		}

		// Inner bindings go in first and outer ones overwrite them. For bind(?x=1) over
		// bind(?x=2), the result binds ?x=1.
		Map<Integer, ValueProvider> aMappings = Maps.newLinkedHashMap();
		while (!aNodes.empty()) {
			aMappings.putAll(aNodes.pop().getBindings());
		}

		return PlanNodes.bind().bindAll(aMappings).arg(aArg).build();
	}
}

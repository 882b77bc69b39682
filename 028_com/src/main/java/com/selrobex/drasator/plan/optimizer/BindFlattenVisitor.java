/*
 * Collapses a chain of directly nested bind nodes into one bind node over the first non-bind node
 * beneath them.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Stack;

/**
 * Visitor to turn nested bind nodes into a flattened structure.
 */
public final class BindFlattenVisitor extends TransformingPlanNodeVisitor {

	private BindFlattenVisitor() {

	}

	public static PlanNode flatten(final PlanNode theNode) {
		BindFlattenVisitor aVisitor = new BindFlattenVisitor();
		theNode.accept(aVisitor);
		return aVisitor.getNode();
	}

	@Override
	protected PlanNode transform(final BindPlanNode theNode) {
		Stack<BindPlanNode> aNodes = new Stack<BindPlanNode>();
		aNodes.push(theNode);
		PlanNode aArg = theNode.getArg();

		// Descends only while the argument is itself a bind, so the stack ends with the innermost
		// bind on top.
		while (aArg instanceof BindPlanNode) {
			aNodes.push((BindPlanNode)aArg);
			aArg = ((BindPlanNode)aArg).getArg();
		}

		Map<Integer, Expression> aMappings = Maps.newLinkedHashMap();
		// Popping applies the innermost bindings first, so on a shared key the outer binding
		// overwrites the inner.
		while (!aNodes.empty()) {
			aMappings.putAll(aNodes.pop().getBindings());
		}

		// For example, Bind{1:a}(Bind{2:b}(X)) becomes Bind{2:b, 1:a}(X).
		return PlanNodes.bind().bindAll(aMappings).arg(aArg).build();
	}
}

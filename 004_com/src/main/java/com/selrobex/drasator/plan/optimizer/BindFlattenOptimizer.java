/*
 * Collapses a chain of binds, where each bind's argument is another bind or a single-child scope
 * holding one, into one bind over the first non-bind argument. That argument is optimized first,
 * and any scopes passed on the way down are dropped.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Stack;

/**
 * Merge together consecutive nested bind operations into a single Bind
 * 
 */
public final class BindFlattenOptimizer extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "binds.flatten";
	}

	@Override
	public boolean essential() {
		return false;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {
			@Override
			protected boolean updatedVars() {
				// No variables change, because the merged bind keeps every key and expression from
				// the chain.
				return false;
			}

			@Override
			protected PlanNode transform(final BindPlanNode theNode) {

				// Nodes are pushed outermost first, so popping yields them innermost first.
				final Stack<BindPlanNode> aNodes = new Stack<BindPlanNode>();

				aNodes.push(theNode);

				PlanNode aArg = theNode.getArg();
				BindPlanNode bindNode = getBindChild(aArg);

				while (bindNode != null) {
					aNodes.push(bindNode);
					aArg = (bindNode).getArg();

					bindNode = getBindChild(aArg);
				}

				aArg = BindFlattenOptimizer.this.optimizeNode(aArg, theContext);

				Map<Integer, Expression> aMappings = Maps.newLinkedHashMap();

				// Inner bindings go in first, and outer ones overwrite equal keys in place: inner
				// {1, 2} followed by outer {2} keeps the outer expression for 2, with key order 1,
				// 2.
				while (!aNodes.empty()) {
					aMappings.putAll(aNodes.pop().getBindings());
				}

				return PlanNodes.bind().bindAll(aMappings).arg(aArg).build();
			}

			private BindPlanNode getBindChild(PlanNode node) {
				BindPlanNode ret = null;

				// A scope continues the chain only when it has exactly one joined node and that
				// node is a bind; anything else ends the chain.
				if (node.getType() == PlanNodeType.Scope && ((ScopeNode) node).getSize() == 1) {
					PlanNode child = Iterables.get(((ScopeNode) node).getJoined(), 0, null);

					if (child != null && child.getType() == PlanNodeType.Bind) {
						ret = (BindPlanNode) child;
					}
				}
				else if (node.getType() == PlanNodeType.Bind) {
					ret = (BindPlanNode) node;
				}

				return ret;
			}
		};
	}
}

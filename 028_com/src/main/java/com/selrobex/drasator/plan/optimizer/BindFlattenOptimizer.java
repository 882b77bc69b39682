/*
 * Collapses a chain of nested bind nodes into one bind over the innermost non-bind argument. A
 * chain may pass through scope nodes that wrap exactly one bind; those scopes are dropped. The
 * innermost argument is then optimized recursively through optimizeNode.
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
 * An optimizer which merges adjacent binds (possibly separated
 * by scope nodes) into a single bind node
 */
@OptionalOptimizer
public final class BindFlattenOptimizer extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "binds.flatten";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new OptimizingVisitor() {

			@Override
			protected PlanNode transform(BindPlanNode theNode) {
				// The stack holds the chain from outermost to innermost. Popping therefore merges
				// the inner bindings first, and an outer binding of the same variable overwrites
				// them. For example, Bind(x:=1, Scope{Bind(x:=2, y:=3, T)}) becomes Bind(x:=1,
				// y:=3, T).
				Stack<BindPlanNode> aNodes = new Stack<>();
				aNodes.push(theNode);
				PlanNode aArg = theNode.getArg();
				BindPlanNode bindNode;
				while((bindNode = getBindChild(aArg)) != null) {
					aNodes.push(bindNode);
					aArg = bindNode.getArg();
				}
				aArg = BindFlattenOptimizer.this.optimizeNode(aArg, theContext);
				Map<Integer,Expression> aMappings = Maps.newLinkedHashMap();
				while(!aNodes.empty()) {
					aMappings.putAll(aNodes.pop().getBindings());
				}
				return PlanNodes.bind().bindAll(aMappings).arg(aArg).build();
			}

			private BindPlanNode getBindChild(PlanNode node) {
				// Only a scope of size one whose single joined member is a bind is looked through.
				// Iterables.get with a null default copes with an empty joined collection.
				if(node.getType() == PlanNodeType.Scope && ((ScopeNode) node).getSize() == 1) {
					PlanNode child = Iterables.get(((ScopeNode) node).getJoined(), 0, null);
					if ( child != null && child.getType() == PlanNodeType.Bind) {
						return (BindPlanNode) child;
					}
				}
				else if (node.getType() == PlanNodeType.Bind) {
					return (BindPlanNode) node;
				}
				return null;
			}

			@Override
			protected boolean updatedVars() {
				return false;
			}

		};
	}
}

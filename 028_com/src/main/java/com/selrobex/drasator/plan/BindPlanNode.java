package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Represents (B)IND(ing) a set of variables.
 * 
 *
 */
public interface BindPlanNode extends UnaryPlanNode, BindingPlanNode {	
	/**
	 * Return the set of variables bound to expressions.
	 * @return
	 */
	ImmutableMap<Integer, Expression> getBindings();
	
	/**
	 * Returns a builder based on this node.
	 * @return
	 */
	BindPlanNodeBuilder toBuilder();
	
	/**
	 * Builds a {@link BindPlanNode}
	 *
	 *
	 */
	interface BindPlanNodeBuilder extends UnaryPlanNodeBuilder<BindPlanNode> {
		
		/**
		 * Return the currently set bindings
		 * @return
		 */
		ImmutableMap<Integer, Expression> getBindings();
		
		/**
		 * Bind {@code theOutput} to the given {@code theValueProvider}.
		 * @param theOutput
		 * @param theValueProvider
		 * @return
		 */
		BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider);
		
		/**
		 * Bind the variables to the given {@code theBindings}
		 * @param theBindings
		 * @return
		 */
		BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, Expression>> theBindings);

		/**
		 * Bind the variables to the given {@code theBindings}
		 * @param theBindings
		 * @return
		 */
		BindPlanNodeBuilder bindAll(Map<Integer, Expression> theBindings);
		
		/**
		 * Specify the argument node for this operation
		 * @param theNode
		 * @return
		 */
		BindPlanNodeBuilder arg(PlanNode theNode);
		
		/**
		 * Specify the estimated cardinality of this node
		 * @param theCardinality
		 * @return
		 */
		BindPlanNodeBuilder cardinality(double theCardinality);
		
		/**
		 * Specify the estimated cost of this node
		 * @param theCost
		 * @return
		 */
		BindPlanNodeBuilder cost(double theCost);
	}
}

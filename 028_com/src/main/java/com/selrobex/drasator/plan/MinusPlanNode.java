package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * The simplest form of the Minus PlanNode. It has no optional arguments. Subclasses contain declarations
 * for optional arguments, which can be set by the builder. This allows for a specialized node to have any
 * number of parameters.
 *
 */
public interface MinusPlanNode extends BinaryPlanNode {

	/**
	 * Strategies a minus node can be evaluated with. The builder selects one through evaluation.
	 */
	enum Evaluation {
		/** Keys in memory from the lookup plan; keys must be sorted, both sides that is.*/
		HashLookup,
		/** Exclude rows on scan; needs sorted inputs.*/
		SortedHashLookup,
		/** Skip scan on right, not necessarily requiring sorted right input. */
		SkipLookup,
		/** Scan left side, lookup right side for each row. */
		Loop;
	}

	/**
	 * Narrowed so callers get a MinusPlanNodeBuilder directly.
	 */
	@Override
	public MinusPlanNodeBuilder toBuilder();

	@Override
	public MinusPlanNode copy();

	Evaluation getEvaluation();

	/**
	 * The builder interface for declaring a minus plan node. Each type of BinaryPlanNode should have
	 * its own builder interface. A return type on the subinterface of builders should be declared and
	 * every method that returns a MinusPlanNodeBuilder type should be overriden.
	 *
	 * Every newly added method should be added in MinusPlanNodeBuilderImpl
	 */
	public interface MinusPlanNodeBuilder extends BinaryPlanNodeBuilder<MinusPlanNode> {

		/**
		 * Each override returns MinusPlanNodeBuilder, so chained calls can still reach evaluation
		 * without a cast.
		 */
		@Override
		public MinusPlanNodeBuilder left(PlanNode theLeft);

		@Override
		public MinusPlanNodeBuilder right(PlanNode theRight);

		@Override
		public MinusPlanNodeBuilder cardinality(Cardinality theCardinality);

		@Override
		public MinusPlanNodeBuilder cost(double theCost);

		/**
		 * Sets the strategy later reported by getEvaluation.
		 */
		public MinusPlanNodeBuilder evaluation(Evaluation theEvaluation);
	}
}

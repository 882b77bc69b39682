package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A {@link MaterialisationPlanNode} acts as materialisation point for a common sub-plan - it saves it's results so
 * that they can be easily reused later.
 */
public interface MaterialisationPlanNode extends UnaryPlanNode {

	/**
	 * Narrowed return type, so callers get the materialisation builder without casting.
	 */
	@Override
	public Builder toBuilder();

	/**
	 * Override the Builder type to contain a return type that is concrete.
	 */
	public static interface Builder extends UnaryPlanNodeBuilder<MaterialisationPlanNode> {

		/**
		 * Covariant overrides keep chained builder calls typed as MaterialisationPlanNode.Builder.
		 */
		@Override
		public MaterialisationPlanNode.Builder cardinality(Cardinality theCardinality);

		@Override
		public MaterialisationPlanNode.Builder cost(double theCost);

	}
}

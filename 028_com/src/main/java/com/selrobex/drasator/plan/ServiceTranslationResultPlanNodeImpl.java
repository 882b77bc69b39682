/*
 * Implements a unary plan node that passes every estimate and variable set of its child through
 * unchanged and only adds a logical service query. The builder and toBuilder let callers rebuild
 * an equal node with a different child or query.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;

public class ServiceTranslationResultPlanNodeImpl extends AbstractUnaryPlanNode implements ServiceTranslationResultPlanNode {

	private final LogicalServiceQuery mSource;

	protected ServiceTranslationResultPlanNodeImpl(PlanNode theArg, LogicalServiceQuery theSource) {
		// The cost, cardinality and all variable sets are read from the child, so this node never
		// changes the plan's estimates or bindings.
		super(theArg, theArg.getCost(), theArg.getCardinality(), theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), theArg.getAllVars());
		mSource = theSource;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof ServiceTranslationResultPlanNodeImpl;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.ServiceTranslationResult;
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnaryPlanNodeBuilder<? extends UnaryPlanNode> toBuilder() {
		// This seeds a builder with the current child and query, so changing only one of them
		// yields an otherwise identical node.
		return new TranslationResultNodeBuilderImpl().arg(getArg()).source(mSource);
	}

	@Override
	public LogicalServiceQuery getSource() {
		return mSource;
	}

	@Override
	public PlanNode copy() {
		// The copy reuses the same child and query references rather than copying either one.
		return new ServiceTranslationResultPlanNodeImpl(getArg(), mSource);
	}

	public static final class TranslationResultNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ServiceTranslationResultPlanNode> implements TranslationResultNodeBuilder {
		private LogicalServiceQuery mSource;

		@Override
		public TranslationResultNodeBuilder arg(PlanNode theNode) {
			super.arg(theNode);
			return this;
		}

		@Override
		protected ServiceTranslationResultPlanNode createNode() {
			// mArg is set through the arg method; if source was never called, mSource is still
			// null here.
			return new ServiceTranslationResultPlanNodeImpl(mArg, mSource);
		}

		@Override
		public TranslationResultNodeBuilder source(LogicalServiceQuery theSource) {
			mSource = theSource;
			return this;
		}
	}
}

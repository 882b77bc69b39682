/*
 * Base builder for reasoning nodes: it adds reasoning terms, an operator type and a scope to the
 * unary builder's single argument. validate requires the type on top of the argument check.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Preconditions;

import java.util.List;

public abstract class AbstractReasoningNodeBuilder extends AbstractUnaryPlanNodeBuilder<ReasoningPlanNode> implements ReasoningNodeBuilder {

	/**
	 * The dataset scope
	 */
	protected QueryDataset.Scope mScope;
	
	/**
	 * The terms to perform reasoning over
	 */
	protected List<QueryTerm> mTerms;
	
	/**
	 * The type of the reasoning node
	 */
	protected ReasoningOperatorType mType;
	
	@Override
	public ReasoningNodeBuilder terms(List<QueryTerm> theTerms) {
		mTerms = theTerms;
		
		return this;
	}


	@Override
	public ReasoningNodeBuilder type(ReasoningOperatorType theType) {
		mType = theType;
		
		return this;
	}

	@Override
	public ReasoningNodeBuilder arg(PlanNode theNode) {
		super.arg(theNode);
		return this;
	}

	@Override
	protected void validate() {
		super.validate();
		
		// Only the type is checked here; terms and scope may still be null when createNode runs.
		Preconditions.checkState(mType != null, "Reasoning node must have a type specified.");
	}
}

/*
 * Runs a visitor supplied by a subclass over a plan tree and returns the node it produced. It also
 * records whether that pass made a constant-specific transformation.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

public abstract class AbstractPlanNodeOptimizer implements PlanNodeOptimizer {

	private boolean mConstantSpecificTransformation = false;

	public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) {
		OptimizingVisitor aVisitor = createOptimizingVisitor(theReader, theInfo);
		theNode.accept(aVisitor);
		// Overwritten on every call, so the flag reflects only the most recent optimize run and
		// stays false before any run.
		mConstantSpecificTransformation = aVisitor.madeConstantSpecificTransformation();
		return aVisitor.getNode();
	}
	
	/**
	 * Defaults report no variable-usage updates and no need for fresh costs; subclasses override
	 * these as needed.
	 */
	public boolean updatesVariableUsage() {
		return false;
	}
	
	public boolean needsUpToDateCosts() {
		return false;
	}
	
	public boolean madeConstantSpecificTransformation() {
		return mConstantSpecificTransformation;
	}

	protected abstract OptimizingVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theInfo);
}

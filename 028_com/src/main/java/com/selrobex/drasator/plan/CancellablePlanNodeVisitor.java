package com.selrobex.drasator.plan;

/**
 * A {@link PlanNodeVisitor} implementation that can be cancelled once {@link #cancel()} has been called
 * no further visiting will take place.
 */
public class CancellablePlanNodeVisitor extends BasePlanNodeVisitor{
	/**
	 * Set only by cancel() and never cleared, so once cancelled a visitor stays cancelled.
	 */
	private boolean mCancelled;

	public CancellablePlanNodeVisitor(){
		mCancelled = false;
	}

	/**
	 * Cancels this visitor, no further visiting will take place.
	 */
	protected void cancel(){
		mCancelled = true;
	}

	/**
	 * Returns true if {@link #cancel()} was previously called.
	 */
	protected boolean isCancelled(){
		return mCancelled;
	}

	@Override
	protected void binaryVisit(BinaryPlanNode theNode) {
		if (!mCancelled){
			defaultVisit(theNode);

			// Checked again before each child, because defaultVisit or the left subtree may have
			// called cancel().
			if (!mCancelled){
				theNode.getLeft().accept(this);
			}

			if (!mCancelled){
				theNode.getRight().accept(this);
			}
		}
	}

	@Override
	protected void unaryVisit(UnaryPlanNode theNode) {
		if (!mCancelled){
			defaultVisit(theNode);

			// A unary node may have no argument; a null argument is skipped.
			if (theNode.getArg() != null && !mCancelled){
				theNode.getArg().accept(this);
			}
		}
	}

	@Override
	protected void naryVisit(NaryPlanNode theNode) {
		if (!mCancelled){
			defaultVisit(theNode);

			// Stops at the first child reached after cancellation instead of checking every
			// remaining child.
			for (final PlanNode aChild : theNode.getChildNodes()){
				if (!mCancelled){
					aChild.accept(this);
				}
				else{
					break;
				}
			}
		}
	}
}

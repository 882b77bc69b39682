/*
 * Wraps a child plan node together with a map of named hints, copying the child's cost,
 * cardinality and variable sets into the node and delegating its sort type to the child. Its
 * builder keeps only the argument and the hints, because everything else is read from the child
 * when the node is built. Equality and hashing combine the hints with the superclass's result.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.query.hints.Hint;
import com.google.common.base.Objects;

import java.util.Map;

public class HintNodeImpl extends AbstractUnaryPlanNode implements HintNode {

	private final Map<String, Hint<?>> mHints;

	protected HintNodeImpl(HintNodeImpl theNode) {
		super(theNode);
		// The copy shares the same hints map object.
		mHints = theNode.mHints;
	}

	/**
	 * Create a new {@link HintNode Hint Plan Node}, decorating the provided <code>theChild</code> node
	 * by passing through the child's cost, cardinality, subject/predicate/object/context variables and assured/all variable fields.
	 */
	HintNodeImpl(PlanNode theChild, final Map<String, Hint<?>> theHints) {
		super(theChild, theChild.getCost(), theChild.getCardinality(), theChild.getSubjectVars(),
		      theChild.getPredicateVars(), theChild.getObjectVars(), theChild.getContextVars(),
		      theChild.getAssuredVars(), theChild.getAllVars());
		mHints = theHints;
	}

	@Override
	public Map<String, Hint<?>> hints() {
		return mHints;
	}

	@Override
	public HintNodeBuilder toBuilder() {
		// Only the arg and the hints are needed, since the constructor takes cost, cardinality and
		// variables from the child again.
		return new HintNodeBuilderImpl().arg(getArg()).hints(mHints);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Hint;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof HintNodeImpl;
	}

	@Override
	public SortType getSortType() {
		// Read from the child on each call rather than stored.
		return getArg().getSortType();
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (theObj == null) {
			return false;
		}
		
		if (theObj instanceof HintNode) {
			HintNode aNode = (HintNode) theObj;

			// Accepts any HintNode, comparing hints through its accessor before calling
			// super.equals.
			return mHints.equals(aNode.hints()) && super.equals(theObj);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mHints, super.hashCode());
	}

	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public HintNode copy() {
		return new HintNodeImpl(this);
	}

	public static final class HintNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<HintNode> implements HintNodeBuilder {

		private Map<String, Hint<?>> mHints;

		public HintNodeBuilder arg(PlanNode theNode) {
			super.arg(theNode);
			return this;
		}

		public HintNodeBuilder hints(Map<String, Hint<?>> theHints) {
			mHints = theHints;
			return this;
		}

		@Override
		protected HintNode createNode() {
			return new HintNodeImpl(mArg, mHints);
		}
	}
}

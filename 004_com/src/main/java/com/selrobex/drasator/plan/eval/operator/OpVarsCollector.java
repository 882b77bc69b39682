package com.selrobex.drasator.plan.eval.operator;

import com.google.common.collect.Sets;

import java.util.Collection;

/**
 * Utility class for collecting possible and assured variables for a query plan rooted at a particular {@link
 * Operator}.
 * <p>
 * <b>NOTE:</b>
 * <p>
 * This visitor requires that the {@link UnionOperator}s and {@link JoinOperator}s all be binary in nature!
 */
public final class OpVarsCollector {

	/**
	 * Returns all variables assured to be assigned to a binding in a solution produced by the specified operator tree.
	 *
	 * @param theOp a non-null {@link Operator} indicating the root of the operator tree
	 * @return a {@link Collection} giving all assured variables as an object
	 */
	public static Collection<Integer> getAssuredVars(final Operator theOp) {
		final GetAssuredOpVars aCollector = new GetAssuredOpVars();

		theOp.accept(aCollector);

		return aCollector.mVars;
	}

	/**
	 * Provided there are no operators unknown to the {@link OperatorVisitor} (subtypes of {@link IteratorOperator} are
	 * fine), returns all possible variables that could be assigned to bindings in a solution produced by the
	 * specified operator tree. Note that this punts on UNDEF solution attributes -- that is, it assumes all
	 * attributes are defined.
	 * <p>
	 * Note that this method requires that union and join operators be binary operators!
	 *
	 * @param theOp a non-null {@link Operator} indicating the root of the operator tree
	 * @return a {@link Collection} containing all possibly assigned variables as an object
	 */
	public static Collection<Integer> getAllVars(final Operator theOp) {
		final GetAllVars aCollector = new GetAllVars();

		theOp.accept(aCollector);

		return aCollector.mVars;
	}

	/**
	 * Collects every variable a solution could carry. Leaf visits add their variables on top of
	 * the subtree's, except IteratorOperator, which replaces the set.
	 */
	private static final class GetAllVars extends BaseOperatorVisitor {
		private Collection<Integer> mVars = Sets.newHashSet();

		@Override
		public void visit(final ScanOperator theOp) {
			super.visit(theOp);

			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final ValuesOperator theOp) {
			super.visit(theOp);

			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final PropertyFunctionOperator theOp) {
			super.visit(theOp);

			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final PropertyPathOperator theOp) {
			super.visit(theOp);

			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final ReasoningOperator theOp) {
			super.visit(theOp);

			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final BindOperator theOp) {
			super.visit(theOp);

			// just add the bound var, we already added all the subtree vars
			mVars.addAll(theOp.getVars());
		}

		@Override
		protected void binaryVisit(final BinaryOperator theOp) {
			// collect doesn't need to accept after this, so we do it ourselves
			theOp.getLeftArg().accept(this);

			// The right subtree's visit overwrites mVars (an IteratorOperator replaces it
			// outright), so the left result is copied before clearing.
			Collection<Integer> aLeftVars = Sets.newHashSet(mVars);
			mVars.clear();
			theOp.getRightArg().accept(this);

			// for union, either branch may bind a variable, so we take what's in either
			if (theOp instanceof UnionOperator) {
				mVars.addAll(aLeftVars);
			}
			// but otherwise, we want everything (this includes MINUS)
			else {
				mVars.addAll(aLeftVars);
			}
		}

		@Override
		public void visit(final IteratorOperator theOp) {
			// Children are not visited here, and whatever was accumulated before is dropped, so
			// binaryVisit must save the left side first.
			mVars = Sets.newHashSet(theOp.getVars());
		}
	}

	/**
	 * Collects variables bound in every solution. Most leaf visits replace mVars, so after
	 * visiting a subtree mVars holds exactly that subtree's result.
	 */
	private static final class GetAssuredOpVars extends BaseOperatorVisitor {
		private Collection<Integer> mVars = Sets.newHashSet();

		@Override
		public void visit(final ScanOperator theOp) {
			mVars = Sets.newHashSet(theOp.getVars());
		}

		@Override
		public void visit(final ValuesOperator theOp) {
			// TODO: if we ever change the implementation of values, this will change
			mVars = Sets.newHashSet(theOp.getVars());
		}

		@Override
		public void visit(final PropertyFunctionOperator theOp) {
			mVars = Sets.newHashSet(theOp.getVars());
		}

		@Override
		public void visit(final PropertyPathOperator theOp) {
			mVars = Sets.newHashSet(theOp.getVars());
		}

		@Override
		public void visit(final ReasoningOperator theOp) {
			super.visit(theOp);
			// note that property functions and paths will never output unbound values
			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final BindOperator theOp) {
			super.visit(theOp);

			// note that we already know the var isn't going to be bound (it's a precondition)
			mVars.addAll(theOp.getVars());
		}

		@Override
		public void visit(final GroupByOperator theOp) {
			// TODO: we could actually be more precise about the assured vars
			super.visit(theOp);

			// Only grouping variables that were already assured below survive; aggregates are
			// never counted.
			mVars.retainAll(theOp.getGroupVars());
		}

		@Override
		public void visit(final ProjectionOperator theOp) {
			// The assured set is the child's assured variables that are also projected.
			super.visit(theOp);

			mVars.retainAll(theOp.getProjection().getProjectedVariables());
		}

		@Override
		public void visit(final MinusOperator theOp) {
			// Only the left side contributes; variables of the subtracted side are never assured.
			theOp.getLeftArg().accept(this);
		}

		@Override
		public void visit(final JoinOperator theOp) {
			// collect doesn't need to accept after this, so we do it ourselves
			theOp.getLeftArg().accept(this);

			Collection<Integer> aLeftVars = Sets.newHashSet(mVars);

			// should we unconditionally add left vars? This only works if left is guaranteed to have
			// run. If we flatten left joins, for example, a sequence of left joins need not go right to left
			if (!theOp.isOuter()) {
				mVars.clear();
				theOp.getRightArg().accept(this);
				mVars.addAll(aLeftVars);
			}
		}

		@Override
		public void visit(final UnionOperator theOp) {
			theOp.getLeftArg().accept(this);
			Collection<Integer> aLeftVars = Sets.newHashSet(mVars);
			mVars.clear();
			theOp.getRightArg().accept(this);

			// A variable is assured by a union only if both branches assure it, e.g. left {1,2}
			// and right {2,3} give {2}.
			mVars.retainAll(aLeftVars);
		}

		@Override
		public void visit(final IteratorOperator theOp) {
			mVars = Sets.newHashSet(theOp.getVars());
		}
	}
}

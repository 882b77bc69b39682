/*
 * Pulls solutions from an operator and turns each one into a statement of type T, leaving the
 * conversion itself to subclasses through createStatement. Four cursors are refilled for every
 * solution and passed to createStatement along with the solution. Their variable IDs are looked up
 * once from the plan's subject, predicate, object and context variables. A null result skips that
 * solution, so iteration ends only when the operator is exhausted. getValue lets subclasses
 * resolve a cursor to a Value, preferring a value the cursor already holds over a dictionary
 * lookup, and close releases the operator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;

/**
 * Generates statements from Solutions
 *
 */
abstract class OpBasedAbstractStatementIteration<T> extends AbstractIterator<T> implements CloseableIterator<T> {

	/**
	 * The underlying operator we're getting values from
	 */
	private final SolutionIterator<?> mOp;

	/**
	 * The dictionary
	 */
	protected final MappingDictionary mDict;

	/**
	 * Re-usable cursors for getting variable values
	 */
	private final Solution.VariableCursor mSubjectCursor;
	private final Solution.VariableCursor mPredicateCursor;
	private final Solution.VariableCursor mObjectCursor;
	private final Solution.VariableCursor mContextCursor;

	/**
	 * Create a new statement iteration
	 *
	 * @param theStmtOp the operator producing the statements
	 * @param theDict the dictionary to use for ID resolution
	 */
	OpBasedAbstractStatementIteration(final SolutionIterator<?> theStmtOp, final MappingDictionary theDict, final PlanVarInfo theVarInfo) {
		mOp = theStmtOp;
		mDict = theDict;

		mSubjectCursor = new Solution.VariableCursor();
		mPredicateCursor = new Solution.VariableCursor();
		mObjectCursor = new Solution.VariableCursor();
		mContextCursor = new Solution.VariableCursor();

		// Variable IDs are resolved once here, so computeNext can read by ID on every solution
		// without looking up names.
		mSubjectCursor.name = theVarInfo.getVarId("subject");
		mPredicateCursor.name = theVarInfo.getVarId("predicate");
		mObjectCursor.name = theVarInfo.getVarId("object");
		mContextCursor.name = theVarInfo.getVarId("context");
	}

	@Override
	public final void close() {
		Disposables.markReleased(this);
		mOp.close();
	}

	@Override
	protected T computeNext() {
		while (mOp.hasNext()) {
			Solution aSoln = mOp.next();

			// The cursors are reused across solutions, so each is cleared before reading and
			// nothing from the previous solution carries over.
			mSubjectCursor.clear();
			mPredicateCursor.clear();
			mObjectCursor.clear();
			mContextCursor.clear();

			aSoln.readVariable(mSubjectCursor);
			aSoln.readVariable(mPredicateCursor);
			aSoln.readVariable(mObjectCursor);
			aSoln.readVariable(mContextCursor);

			T aStmt = createStatement(aSoln, mSubjectCursor, mPredicateCursor, mObjectCursor, mContextCursor);

			// Null means the subclass rejected this solution, so the loop moves on to the next one
			// instead of ending iteration.
			if (aStmt != null) {
				return aStmt;
			}
		}

		return endOfData();
	}

	protected abstract T createStatement(Solution theSolution, Solution.VariableCursor theSubject, Solution.VariableCursor thePredicate, Solution.VariableCursor theObject, Solution.VariableCursor theContext);

	protected Value getValue(Solution.VariableCursor cursor) {
		if (cursor.value != null) {
			return cursor.value;
		}

		return mDict.getValue(cursor.valueID);
	}
}

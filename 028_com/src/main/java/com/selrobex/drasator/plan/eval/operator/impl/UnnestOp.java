package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.UnnestOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Takes an expression and tries to unnest the result: if it's an {@code ArrayLiteral}, the iterator is taken from the
 * array and the solution multiplied up for each result. on non-array literals, the solution is used as is.
 */
public class UnnestOp extends AbstractUnaryOperator implements UnnestOperator {

	/**
	 * The target variable to bind
	 */
	private final int mTargetVar;

	/**
	 * The source expression over the child solutions
	 */
	private final Expression mSource;

	private final SolutionExtender mExtender;

	/**
	 * The start of the iterated solution
	 */
	private Solution mCurrSolution;

	/**
	 * The iterator over the current solution that we are unnesting
	 */
	private LongIterator mCurrIterator = LongIterators.emptyIterator();

	/**
	 * getVars() reads mArg, so the extender can only be built after the super constructor has set
	 * the argument. Because getVars() includes the target variable, every extended solution has a
	 * slot for it.
	 */
	protected UnnestOp(final ExecutionContext theIndex, final Operator theArg, final int targetVar, final Expression source) {
		super(theIndex, theArg, theArg.getSortType());
		mTargetVar = targetVar;
		mSource = source;
		mExtender = mExecutionContext.getSolutionFactory().createSolutionExtender(getVars());
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {

		final Solution aSoln = getArg().skipTo(theSoln);

		if (aSoln == null) {
			return endOfData();
		}
		// Construct the current solution
		mCurrSolution = mExtender.extend(aSoln);

		// unnest() evaluates the source over mCurrSolution, so that field must be assigned first.
		// unnest() always yields at least one value, so the next() below never runs on an empty
		// iterator.
		mCurrIterator = unnest();

		// First set the variable value
		mCurrSolution.set(mTargetVar, mCurrIterator.next());
		return mCurrSolution;
	}

	@Override
	protected Solution computeNext() {
		// The same solution object is mutated and returned once per unnested value. Upstream is
		// only advanced after all values of the current row are used. A caller that keeps a
		// returned solution will see it change on the next call.
		if (!mCurrIterator.hasNext()) {

			// We ran out of unnested results, so let's get the next solution from upstream
			if (!mArg.hasNext()) {
				return endOfData();
			}

			mCurrSolution = mExtender.extend(mArg.next());

			mCurrIterator = unnest();
		}

		// set the next value and return the solution
		mCurrSolution.set(mTargetVar, mCurrIterator.next());
		return mCurrSolution;
	}

	/**
	 * Unnests the array literal, if present into a flat iterator. If the external value is NOT an array literal then an
	 * 'iterator' with a single value (the external value) is returned. If no value is extracted from this solution (i.e
	 * we get an error value) or the array is empty then an iterator over a single null value is returned.
	 */
	private LongIterator unnest() {
		final ValueSolution valSoln = new ValueSolution();
		valSoln.set(mCurrSolution, mExecutionContext.getMappings());

		final ValueOrError arrayToUnnest = mSource.evaluate(valSoln);

		if (arrayToUnnest.isError()) {
			// return an iterator over a single null value
			return LongIterators.forArray(new long[]{0});
		}

		// An empty array still produces one row, with the target set to 0, instead of dropping the
		// row. For example, [] gives 1 solution and [a, b, c] gives 3.
		if (AbstractFunction.assertArrayLiteral(arrayToUnnest.value())) {
			final long[] vals = ((ArrayLiteral) arrayToUnnest.value()).getValues();
			if (vals.length > 0) {
				return LongIterators.forArray(vals);
			}
			else {
				// return an iterator over a single null value
				return LongIterators.forArray(new long[]{0});
			}
		}

		// return an iterator over a single value
		return LongIterators.forArray(new long[]{mExecutionContext.getMappings().add(arrayToUnnest.value())});
	}

	@Override
	public int getTargetVar() {
		return mTargetVar;
	}

	@Override
	public Expression getSource() {
		return mSource;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return Collections.singleton(mTargetVar);
	}

	@Override
	public Set<Integer> getVars() {
		return Sets.union(mArg.getVars(), getBoundVars());
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("Unnest(%s AS %s)", mSource, mTargetVar);
	}
}

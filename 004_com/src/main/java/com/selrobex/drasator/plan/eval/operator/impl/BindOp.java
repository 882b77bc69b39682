/*
 * Extends each solution of the argument operator with new variables computed from expressions.
 * Each argument solution is first widened by a SolutionExtender that covers both the bound and the
 * argument variables. Then bind evaluates every binding expression and stores a long id under that
 * binding's variable key. Expressions that provide longs give the id directly. For the others, the
 * value is added to the execution context's mappings, and an error or IllegalArgumentException
 * becomes 0. When the output is sorted on a bound variable that the argument is not sorted on,
 * skipTo compares against that binding's constant id instead of delegating to the argument.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link BindOperator}.
 *
 */
final class BindOp extends AbstractUnaryOperator implements BindOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(BindOp.class);

	/**
	 * Keys are output variable ids. The map's iteration order is the order in which bind evaluates
	 * and writes the bindings.
	 */
	private final ImmutableMap<Integer, Expression> mBindings; // ordered binary table, we will assume functional key
	private final ValueSolution mValueSolution;
	private final SolutionExtender mExtender;
	private final boolean mTrivialSkipping;
	private final long mSkippingConstant;

	BindOp(ExecutionContext theIndex, Operator theArg, ImmutableMap<Integer, Expression> theBindings, SortType theSortType) {
		super(theIndex, theArg, theSortType);
		mBindings = theBindings;
		mValueSolution = new ValueSolution();
		// The extender spans the bound keys plus the argument's variables, so an extended solution
		// has a slot for every key that bind writes.
		mExtender = theIndex.getSolutionFactory().createSolutionExtender(Sets.union(theBindings.keySet(), theArg.getVars()));
		// Trivial skipping applies only when the output has a single sort key and the argument's
		// sort is not compatible with it. That key then comes from a binding rather than from the
		// argument.
		mTrivialSkipping = mSortType.isSimpleSorted() && !theArg.getSortType().isCompatible(mSortType.getSingleSortKey());
		if (mTrivialSkipping) {
			// In that case the binding for the sort attribute must be a Constant. Any other
			// expression fails this cast in the constructor.
			Constant aConst = (Constant) mBindings.get(comparator().getComparisonAttribute());
			// A constant whose index is -3L has no id yet, so its value is added to the mappings
			// to obtain one. Otherwise its stored index is used.
			mSkippingConstant = aConst.getIndex() != -3L
			                       ? aConst.getIndex()
			                       : mExecutionContext.getMappings().add(aConst.getValue().value());
		}
		else {
			// Only read when mTrivialSkipping is true.
			mSkippingConstant = -3L;
		}
	}

	@Override
	public String toString() {
		// Renders each entry as key, " AS ", expression, with commas between entries.
		return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(mBindings) + ")";
	}

	@Override
	public ImmutableMap<Integer, Expression> getBindings() {
		return mBindings;
	}

	@Override
	public Set<Integer> getVars() {
		// Same union the extender was built from, so it matches the slots of every produced
		// solution.
		return Sets.union(mBindings.keySet(), mArg.getVars());
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mBindings.keySet();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	private Solution extend(Solution theArgSolution) {
		return mExtender.extend(theArgSolution);
	}

	@Override
	protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
		if (mTrivialSkipping) {
			// we can skip with direct comparison on the skip attribute
			int aSortVar = comparator().getComparisonAttribute();
			// Every output holds mSkippingConstant in the sort variable. With a constant of 7, a
			// target of 9 can never be reached, so iteration ends. A target of 5 is already met by
			// the next solution.
			long aSkipTarget = theSoln.get(aSortVar);
			if (aSkipTarget > mSkippingConstant) {
				return endOfData();
			}

			return computeNext();
		}

		// Otherwise the argument does the skipping, and its result is extended and bound like any
		// other solution.
		Solution aSoln = getArg().skipTo(theSoln);
		if (aSoln == null) {
			return endOfData();
		}

		return bind(extend(aSoln));
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (getArg().hasNext()) {
			return bind(extend(getArg().next()));
		}
		return endOfData();
	}

	private Solution bind(Solution theArgSolution) {
		for (Map.Entry<Integer, Expression> aEntry : mBindings.entrySet()) {
			// Reset for every entry so that the expression sees the current contents of
			// theArgSolution.
			mValueSolution.set(theArgSolution, mExecutionContext.getMappings());
			Expression aValueProvider = aEntry.getValue();
			long aEntryId;
			if (aValueProvider instanceof ProvidesLong) {
				// ProvidesLong expressions yield the id directly, without a mappings lookup.
				aEntryId = ((ProvidesLong) aValueProvider).longValue(mValueSolution);
			}
			else {
				try {
					ValueOrError aValue = aValueProvider.evaluate(mValueSolution);
					// An evaluation error binds 0 rather than failing the operator.
					aEntryId = aValue.isError() ? 0L : mExecutionContext.getMappings().add(aValue.value());
				}
				catch (IllegalArgumentException e) {
					// An IllegalArgumentException is logged and also binds 0, so one bad row does
					// not abort the query.
					LOGGER.warn("Uncaught exception in a BIND expression {}", aValueProvider, e);
					aEntryId = 0L;
				}
			}

			// Writes into the extended solution itself, which is the object returned to the
			// caller.
			theArgSolution.set(aEntry.getKey(), aEntryId);
		}
		return theArgSolution;
	}

	@Override
	public void close() throws OperatorException {
		// Failures from super.close are held here so that the finally block still closes every
		// binding expression. The same holder is passed to the expression closure handler.
		Mutable<Exception> aCloseException = new MutableObject<>();
		try {
			super.close();
		}
		catch (Exception e) {
			aCloseException.setValue(e);
		}
		finally {
			mBindings.values().forEach(theExpr -> Expressions.closeCloseables(theExpr, getExpressionClosureExceptionHandler(aCloseException)));
			if (aCloseException.getValue() != null) {
				// The held exception is rethrown only if it is an OperatorException or unchecked.
				Throwables.throwIfInstanceOf(aCloseException.getValue(), OperatorException.class);
				Throwables.throwIfUnchecked(aCloseException.getValue());
			}
		}
	}
}

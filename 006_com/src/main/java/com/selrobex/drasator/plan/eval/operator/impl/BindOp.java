/*
 * Extends each solution from the argument operator with ids for extra variables, each computed by
 * a value provider. Rows with zero multiplicity are skipped, and the argument's own solution
 * object is written to and returned. Providers read the row through one shared ValueSolution that
 * also carries the context's mappings. Each value becomes an id: the provider's long when usable,
 * otherwise the id from adding the value to those mappings, or 0 when unbound or failing.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Value;

final class BindOp extends AbstractUnaryOperator implements BindOperator {

	private final ImmutableMap<Integer, ValueProvider> mBindings;
	private final ValueSolution mValueSolution;

	protected BindOp(ExecutionContext theIndex, Operator theArg, ImmutableMap<Integer, ValueProvider> theBindings) {
		super(theIndex, theArg, theArg.getSortType());
		// bindings of variables to value providers (referencing the same solution as theArg's)
		mBindings = theBindings;
		// A single instance is reused for every row and every binding instead of being allocated
		// per row.
		mValueSolution = new ValueSolution();
	}

	@Override
	public String toString() {
		return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(mBindings) + ")";
	}

	@Override
	public ImmutableMap<Integer, ValueProvider> getBindings() {
		return mBindings;
	}

	@Override
	public Collection<Integer> getVars() {
		// Only the newly bound variables are reported, not the argument's variables.
		return mBindings.keySet();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		Solution aSoln = getArg().skipTo(theSoln);

		// A null from the argument's skipTo means it is exhausted; a row whose multiplicity is not
		// positive is dropped, and computeNext fetches the next non-zero row.
		if (aSoln == null) {
			return endOfData();
		}
		else if (aSoln.getMultiplicity() > 0) {
			return bind(aSoln);
		}
		else {
			return computeNext();
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution aSoln = getArg().next();
			if (aSoln.getMultiplicity() != 0) {
				return bind(aSoln);
			}
		}

		return endOfData();
	}

	private Solution bind(final Solution theArgSolution) {
		for (Map.Entry<Integer, ValueProvider> aEntry : mBindings.entrySet()) {
			// set value solution of value provider to our solution + additional bindings
			mValueSolution.set(theArgSolution, mExecutionContext.getMappings());
			ValueProvider aValueProvider = aEntry.getValue();
			aValueProvider.setSolution(mValueSolution);
			try {
				theArgSolution.set(aEntry.getKey(), getId(aValueProvider));
			}
			catch (ValueProviderException e) {
				// A provider error binds the variable to 0, the same id as an unbound value, and
				// the row is still returned.
				theArgSolution.set(aEntry.getKey(), 0L);
			}
		}
		return theArgSolution;
	}

	private long getId(final ValueProvider theProvider) throws ValueProviderException {
		if (theProvider instanceof ProvidesLong) {
			long aId = ((ProvidesLong) theProvider).longValue();
			// The long values 0 and -3 are not accepted as ids. For example, 42 is returned as is,
			// while 0 falls back to reading the provider's Value.
			if (aId != 0L && aId != -3L) {
				return aId;
			}
		}
		Value theValue = theProvider.get();
		if (theValue == ValueProviders.VALUE_NOT_BOUND) {
			return 0L;
		}
		else {
			// The value is registered in the context's mappings, and the id returned by add is
			// stored in the solution.
			return mExecutionContext.getMappings().add(theValue);
		}
	}
}

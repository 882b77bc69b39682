/*
 * Pairs a solution of dictionary indexes with the mapping dictionary that turns them into values,
 * and exposes the bindings, their multiplicity and their resolved values. Instances can be
 * refilled through set. The multiplicity, index and size accessors treat an unset solution as
 * empty and return zero. Equality and hash code depend only on the index bindings, not on the
 * dictionary.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.List;

/**
 * A {@link Solution} of numeric indexes together with the {@link MappingDictionary} used to resolve them to
 * {@link Value}s.
 */
@Deprecated
public final class ValueSolution implements Copyable<ValueSolution> {

	/**
	 * This constant is null, so a check against it is a null check.
	 */
	public static final ValueSolution NO_SOLUTION = null;

	private Solution mIndexBindings;

	private MappingDictionary mDict;

	public ValueSolution(Solution theSolution, MappingDictionary theMappings) {
		mIndexBindings = theSolution;
		mDict = theMappings;
	}

	public ValueSolution() {
		this(null, null);
	}

	/**
	 * Bindings are copied through Copyables, while the dictionary is shared by reference.
	 */
	private ValueSolution(ValueSolution theSolution) {
		mIndexBindings = Copyables.copy(theSolution.mIndexBindings);
		mDict = theSolution.mDict;
	}

	public MappingDictionary getDictionary() {
		return mDict;
	}

	public void set(final Solution theSolution, final MappingDictionary theMappings) {
		mIndexBindings = theSolution;
		mDict = theMappings;
	}

	@Override
	public String toString() {
		if (mIndexBindings == null) {
			return "[]";
		}

		final List<String> aVals = Lists.newArrayListWithExpectedSize(mIndexBindings.size());
		// Unbound cursors print as <undefined>, so each printed value keeps its position in the
		// solution.
		mIndexBindings.forEach(theCursor -> aVals.add(theCursor.value != null ? Value.lex(theCursor.value) : "<undefined>"));

		return mIndexBindings.toString() + (aVals.isEmpty() ? "" : " => [" + Joiner.on(", ").join(aVals) + "]");
	}

	/**
	 * Unlike the size accessors, this has no null check, so bindings must be set before it is
	 * called.
	 */
	public ValueOrError get(final int theBindingName) {
		return mIndexBindings.getValue(theBindingName, mDict);
	}

	public long getMultiplicity() {
		return mIndexBindings == null ? 0 : mIndexBindings.getMultiplicity();
	}

	public long getIndex(int theBinding) {
		return mIndexBindings == null ? 0 : mIndexBindings.get(theBinding);
	}

	public int size() {
		return mIndexBindings == null ? 0 : mIndexBindings.size();
	}

	@Override
	public ValueSolution copy() {
		return new ValueSolution(this);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(mIndexBindings);
	}

	/**
	 * Two solutions with the same bindings but different dictionaries count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ValueSolution that = (ValueSolution) o;
		return Objects.equal(mIndexBindings, that.mIndexBindings);
	}

	public Solution getBindings() {
		return mIndexBindings;
	}
}

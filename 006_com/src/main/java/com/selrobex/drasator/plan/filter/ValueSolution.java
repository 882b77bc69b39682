package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Objects;

import org.openrdf.model.Value;

/**
 * Represents a solution (row) of a query result set at an evaluation node.
 */
public final class ValueSolution implements Copyable<ValueSolution> {
    /**
     * Null means there is no current solution. Every accessor then reports an empty result: size
     * 0, multiplicity 0, index 0, or VALUE_NOT_BOUND.
     */
    private Solution mIndexBindings; // var indexes to dictionary ids
    private MappingDictionary mDict;

    /**
     * Create the value solution with the given index solution set with the given dictionary
     *
     * @param theSolution  index solution
     * @param theMappings  mapping dict
     */
    public ValueSolution(Solution theSolution, MappingDictionary theMappings) {
        mIndexBindings = theSolution;
        mDict = theMappings;
    }

    /**
     * Empty solution, to be filled later through set.
     */
    public ValueSolution() {
        mIndexBindings = null;
        mDict = null;
    }

    /**
     * The copy gets its own copy of the bindings but shares the dictionary with the source.
     */
    ValueSolution(ValueSolution theSolution) {
        mIndexBindings = Copyables.copy(theSolution.mIndexBindings);
        mDict = theSolution.mDict;
    }

    public MappingDictionary getDictionary() {
        return mDict;
    }

    public void set(Solution theSolution, MappingDictionary theMappings) {
        mIndexBindings = theSolution;
        mDict = theMappings;
    }

    @Override
    public String toString() {
        return mIndexBindings == null ? "[]" : mIndexBindings.toString();
    }

    /**
     * Return the mapped binding for the given var name id
     *
     * @param theBindingName var name id
     * @return The bound value, or ValueProviders.VALUE_NOT_BOUND if not in this value solution
     */
    public Value get(int theBindingName) {
        // An id at or beyond the number of bindings yields VALUE_NOT_BOUND instead of an index
        // error.
        if (mIndexBindings != null && mIndexBindings.size() > theBindingName) {
            return mDict.getValue(mIndexBindings.get(theBindingName));
        }

        return ValueProviders.VALUE_NOT_BOUND;
    }

    /**
     * Get the multiplicity of the current solution, 0 if there is no solution.
     *
     * @return The multiplicity
     */
    public long getMultiplicity() {
        return mIndexBindings == null ? 0 : mIndexBindings.getMultiplicity();
    }

    public long getIndex(int theBinding) {
        // Unlike get, this checks only for a missing solution, not the range of the binding.
        return mIndexBindings == null ? 0 : mIndexBindings.get(theBinding);
    }

    public int size() {
        return mIndexBindings == null ? 0 : mIndexBindings.size();
    }

    public ValueSolution copy() {
        return new ValueSolution(this);
    }

	@Override
	public int hashCode() {
		// Hash and equality use only the bindings. Two solutions over different dictionaries with
		// the same ids are equal.
		return mIndexBindings == null ? 0 : mIndexBindings.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ValueSolution that = (ValueSolution) o;

		return Objects.equal(mIndexBindings, that.mIndexBindings);
	}
}

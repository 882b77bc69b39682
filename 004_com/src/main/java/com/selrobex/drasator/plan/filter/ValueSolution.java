/*
 * Pairs an index-level Solution, which holds value IDs, with the MappingDictionary that turns
 * those IDs into Values, so filter expressions can read bound values. Null bindings are treated as
 * an empty solution: size, multiplicity and index read as 0, and get yields a wrapped null. set
 * refills an existing instance in place, and copy duplicates the bindings through Copyables but
 * shares the dictionary. Equality and hashing depend only on the bindings.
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
 * <p>A {@link com.selrobex.drasator.plan.eval.operator.Solution} together with a dictionary
 * and helper methods for moving between representations.</p>
 */
public final class ValueSolution implements Copyable<ValueSolution> {

    /**
     * An alias for null, so code that uses it compares or assigns a null reference.
     */
    public static final ValueSolution NO_SOLUTION = null;
    
    private Solution mIndexBindings;
    private MappingDictionary mDict;

    public ValueSolution(final Solution theSolution, final MappingDictionary theMappings) {
        mIndexBindings = theSolution;
        mDict = theMappings;
    }

    /**
     * Starts with no bindings and no dictionary; until set is called, every accessor reports the
     * empty case.
     */
    public ValueSolution() {
        mIndexBindings = null;
        mDict = null;
    }

    private ValueSolution(final ValueSolution theSolution) {
        mIndexBindings = Copyables.copy(theSolution.mIndexBindings);
        // The dictionary reference is shared between the original and the copy.
        mDict = theSolution.mDict;
    }

    public MappingDictionary getDictionary() {
        return mDict;
    }

    /**
     * Both references are replaced as given; no copy of theSolution is made.
     */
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
        // Each binding's value ID is looked up in the dictionary, and IDs with no value are shown
        // as "<undefined>".
        mIndexBindings.forEach(theCursor -> {
            final Value aValue = mDict.getValue(theCursor.value);
            aVals.add(aValue != null ? Value.lex(aValue) : "<undefined>");
        });
        return (mIndexBindings == null ? "[]" : mIndexBindings.toString()) + (aVals.isEmpty() ? "" : " => [" + Joiner.on(", ")
                                                                                                                    .join(aVals) + "]");
    }

    public ValueOrError get(final int theBindingName) {
        Value aVal = null;
        if (mIndexBindings != null) {
            // The Value is null when there are no bindings or when the dictionary has no entry for
            // the ID; either way it is wrapped rather than reported as an error.
            aVal = mDict.getValue(mIndexBindings.get(theBindingName));
        }
        return ValueOrError.General.of(aVal);
    }

    /**
     * Returns the multiplicity of this solution, or 0 if there are no bindings.
     *
     * @return the number of instances of this
     */
    public long getMultiplicity() {
        return mIndexBindings == null ? 0 : mIndexBindings.getMultiplicity();
    }

    public long getIndex(int theBinding) {
        // Returns the raw value ID with no dictionary lookup, or 0 when there are no bindings.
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
        return mIndexBindings == null ? 0 : mIndexBindings.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ValueSolution that = (ValueSolution) o;

        // The dictionary is ignored, so two instances with the same bindings but different
        // dictionaries are equal.
        return Objects.equal(mIndexBindings, that.mIndexBindings);
    }

    public Solution getBindings() {
        return mIndexBindings;
    }
}

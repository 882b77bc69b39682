/*
 * Exposes a ValueSolution as a read-only map from variable index to Constant, where a stored index
 * value of zero means unbound. Lookups and iteration decode each bound slot through
 * Variables.inline at the time of access, with nothing cached. Every mutator throws
 * UnsupportedOperationException.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.Constant;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ValueSolutionMap extends AbstractMap<Integer, Constant> {
    /**
     * The wrapped solution is held directly, so the map reads its current contents on each access.
     */
    private final ValueSolution mValueSolution;

    public ValueSolutionMap(final ValueSolution theSolution) {
        mValueSolution = theSolution;
    }

    @Override
    public Set<Entry<Integer, Constant>> entrySet() {
        // A new set view is built on each call, and its iterator walks slot indexes from 0 up to
        // the solution size.
        return new AbstractSet<Entry<Integer, Constant>>() {
            @Override
            public Iterator<Entry<Integer, Constant>> iterator() {
                return new Iterator<Entry<Integer, Constant>>() {
                    private int mIndex = 0;
                    private Entry<Integer, Constant> mNext = null;
                    @Override
                    public boolean hasNext() {
                        // mNext is a one-entry lookahead, so repeated hasNext calls do not skip
                        // entries.
                        if (mNext != null) {
                            return true;
                        }
                        // Unbound slots decode to null and are passed over. For example, index
                        // values [5,0,7] yield keys 0 and 2.
                        while (mIndex < mValueSolution.size()) {
                            Constant aVar = _get(mIndex++);
                            if (aVar != null) {
                                // mIndex was already advanced by the post-increment, so the key is
                                // mIndex - 1.
                                mNext = new AbstractMap.SimpleEntry<>(mIndex - 1, aVar);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public Entry<Integer, Constant> next() {
                        // next only hands over the entry that hasNext stored, so callers must call
                        // hasNext before each next.
                        Entry<Integer, Constant> aTmp = mNext;
                        mNext = null;
                        return aTmp;
                    }

                    @Override
                    public void remove() {
                        throw readOnly();
                    }
                };
            }

            @Override
            public int size() {
                // Counts nonzero slots without decoding any values, scanning the whole solution on
                // every call.
                int aCount = 0;
                for (int i = 0; i < mValueSolution.size(); i++) {
                    if (mValueSolution.getIndex(i) != 0) {
                        aCount++;
                    }
                }
                return aCount;
            }
        };
    }

    private Constant variableOf(int theIndex, long theIndexValue) {
        try {
            return Variables.inline(theIndex, mValueSolution.get(theIndex), theIndexValue);
        }
        catch (ExpressionEvaluationException e) {
            // Turns the checked evaluation failure into an unchecked one, because the Map methods
            // that call this cannot declare it.
            throw new IllegalArgumentException("Value solution " +mValueSolution +" does not contain binding for " +theIndex);
        }
    }

    private RuntimeException readOnly() {
        return new UnsupportedOperationException("This map is read-only");
    }

    @Override
    public boolean containsKey(final Object theArg) {
        if (theArg instanceof Integer) {
            int aIndex = (Integer) theArg;
            // The range check means negative or too-large keys return false instead of reaching
            // getIndex; keys that are not Integers also return false.
            if (aIndex >= 0 && aIndex < mValueSolution.size()) {
                return mValueSolution.getIndex((Integer) theArg) != 0;
            }
        }

        return false;
    }

    @Override
    public Constant get(final Object theArg) {
        if (theArg instanceof Integer) {
            int aIndex = (Integer) theArg;
            if (aIndex >= 0 && aIndex < mValueSolution.size()) {
                // Out-of-range keys return null, the same as an unbound slot.
                return _get((Integer) theArg);
            }
        }

        return null;
    }

    private Constant _get(int theIndex) {
        // The raw index value is checked against zero before any decoding is done.
        final long aIndexValue = mValueSolution.getIndex(theIndex);

        // special case: zero means no binding
        return aIndexValue != 0
               ? variableOf(theIndex, aIndexValue)
               : null;
    }

    @Override
    public Constant put(final Integer key, final Constant value) {
        // put, putAll and remove all reject changes, so the map only ever reflects the solution.
        throw readOnly();
    }

    @Override
    public void putAll(final Map<? extends Integer, ? extends Constant> theMap) {
        throw readOnly();
    }

    @Override
    public Constant remove(final Object theKey) {
        throw readOnly();
    }
}

/*
 * Defines a solution as a mapping from integer variable numbers to long dictionary ids, where ANY
 * stands for an unset or null binding. It also carries a multiplicity and a next link for
 * chaining. Default methods convert between ids and values through a MappingDictionary and copy
 * single bindings through a reusable VariableCursor.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface Solution extends Copyable<Solution> {
    long ANY = 0L;

    void clear();

    long get(final int theVar);

    int size();

    void set(final int theVar, final long theValue);

    @Override
    Solution copy();

    void setMultiplicity(final long multiplicity);

    long getMultiplicity();

    Solution getNext();

    void setNext(final Solution theNext);

    boolean compatibleWith(final Solution theOther);

    boolean isEmpty();

    void forEach(final Consumer<VariableCursor> theAction);

    boolean all(final Predicate<VariableCursor> thePredicate);

    /**
     * An ANY binding and an id the dictionary cannot resolve both yield ValueOrError.Error, so the
     * caller cannot tell these two cases apart here.
     */
    default ValueOrError getValue(final int theVar, final MappingDictionary theDictionary) {
        final long id = get(theVar);
        if (id == ANY) {
            return ValueOrError.Error;
        } else {
            final Value val = theDictionary.getValue(id);
            return val != null ? ValueOrError.General.of(val) : ValueOrError.Error;
        }
    }

    /**
     * A null value stores ANY; any other value is added to the dictionary and the returned id is
     * stored.
     */
    default void setValue(final int theVar, final Value theValue, final MappingDictionary theDictionary) {
        set(theVar, theValue == null ? ANY : theDictionary.add(theValue));
    }

    default void readVariable(final VariableCursor cursor) {
        cursor.valueID = get(cursor.name);
    }

    default void writeVariable(final VariableCursor cursor) {
        set(cursor.name, cursor.valueID);
    }

    class VariableCursor {
        public int name;
        public long valueID;
        public Value value;

        public void clear() {
            valueID = ANY;
            value = null;
        }
    }
}

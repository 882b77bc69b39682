/*
 * Orders variables by checking nulls first, then whether each is bound, then comparing the long
 * index of two bound variables or the int name of two unbound ones.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.Variable;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * A comparator for ordering variables: nulls last, bound variables before unbound ones, bound variables by index
 * and unbound variables by name.
 */
final class VariableComparator implements Comparator<Variable> {
    @Override
    public int compare(Variable theVariable, Variable theVariable1) {
        if (theVariable == null && theVariable1 == null) {
            return 0;
        }
        else if (theVariable == null && theVariable1 != null) {
            return 1;
        }
        else if (theVariable != null && theVariable1 == null) {
            return -1;
        }
        else if (theVariable.hasValue() && !theVariable1.hasValue()) {
            return -1;
        }
        else if (!theVariable.hasValue() && theVariable1.hasValue()) {
            return 1;
        }
        else if (theVariable.hasValue() && theVariable1.hasValue()) {
            // Bound indexes 11 and 17 give a negative result, placing index 11 first.
            return Longs.compare(theVariable.getIndex(), theVariable1.getIndex());
        }
        // Reached only when both are unbound; names 4 and 7 give a negative result, putting 4
        // first.
        return Ints.compare(theVariable.getName(), theVariable1.getName());
    }
}

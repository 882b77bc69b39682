/*
 * Orders query terms with nulls last and constants before variables, comparing constants by their
 * long index and variables by their int name.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Comparator;

public class QueryTermComparator implements Comparator<QueryTerm> {
    @Override
    public int compare(final QueryTerm theVariable, final QueryTerm theVariable1) {
        // Two nulls tie, and a single null sorts after any non-null term.
        if (theVariable == null && theVariable1 == null) {
            return 0;
        }
        if (theVariable == null && theVariable1 != null) {
            return 1;
        }
        if (theVariable != null && theVariable1 == null) {
            return -1;
        }
        if (theVariable.isConstant() && !theVariable1.isConstant()) {
            return -1;
        }
        if (!theVariable.isConstant() && theVariable1.isConstant()) {
            return 1;
        }
        // For example, constants with indexes 5 and 9 compare as -1.
        if (theVariable.isConstant() && theVariable1.isConstant()) {
            return Longs.compare(theVariable.getIndex(), theVariable1.getIndex());
        }
        // Both terms are variables here, so their names decide the order.
        return Ints.compare(theVariable.getName(), theVariable1.getName());
    }
}

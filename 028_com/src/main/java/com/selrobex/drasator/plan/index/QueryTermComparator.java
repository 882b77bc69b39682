/*
 * Orders query terms with nulls last and constants before variables. Two constants are ordered by
 * index, or by value when either index is -3. Two variables are ordered by integer name.
 * ScanComparator applies it position by position.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Comparator;

/**
 * <p>Compare query terms in a stable way. Constants sorts before variables.</p>
 */
public class QueryTermComparator implements Comparator<QueryTerm> {

    @Override
    public int compare(QueryTerm theVariable, QueryTerm theVariable1) {
        // Null is safe
        if (theVariable == null && theVariable1 == null) {
            return 0;
        }
        else if (theVariable == null && theVariable1 != null) {
            // A null on the left sorts after a non-null term, so nulls go last.
            return 1;
        }
        else if (theVariable != null && theVariable1 == null) {
            return -1;
        }
        else if (theVariable.isConstant() && !theVariable1.isConstant()) {
            // constants always sort before variables
            return -1;
        }
        else if (!theVariable.isConstant() && theVariable1.isConstant()) {
            return 1;
        }
        else if (theVariable.isConstant() && theVariable1.isConstant()) {
            // cursory
            if (theVariable.getIndex() != -3L && theVariable1.getIndex() != -3L) {
                // Both constants carry an index other than -3, so the indexes alone decide.
                return Longs.compare(theVariable.getIndex(), theVariable1.getIndex());
            }
            else {
                // fallback to value
                ValueOrError value = theVariable.getValue();
                ValueOrError value1 = theVariable1.getValue();

                // different classes of values are more important than the value itself
                if (value.isError()) {
                    // Error values sort before non-error values, and two errors compare equal.
                    // ValueComparator.EXTENDED is consulted only when neither side is an error.
                    return value1.isError() ? 0 : -1;
                }

                return value1.isError() ? 1 : ValueComparator.EXTENDED.compare(value.value(), value1.value());
            }
        }

        // Reached only when both terms are variables; names compare as ints, so 2 sorts before 5.
        return Ints.compare(theVariable.getName(), theVariable1.getName());
    }
}

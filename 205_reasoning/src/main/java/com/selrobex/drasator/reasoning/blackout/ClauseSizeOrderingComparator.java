/*
 * Orders Blackout clauses first by body size, then by their body terms compared position by
 * position. The first pair of terms that differ decides the order. Terms are compared by type,
 * then by name, then by argument list using ListComparator. Heads are not compared, so clauses
 * that differ only in their head compare as equal.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.selrobex.common.util.ListComparator;
import com.google.common.collect.ComparisonChain;
import com.google.common.primitives.Ints;

import java.util.Comparator;

final class ClauseSizeOrderingComparator implements Comparator<Clause>{

    private static final Comparator<Term> TERM_COMPARATOR = new NewTermComparator();

    @Override
    public int compare(final Clause o1, final Clause o2) {
        int aResult = Ints.compare(o1.getBody().size(), o2.getBody().size());
        if (aResult == 0) {
            int i = 0;
            // The loop runs only when both bodies have the same size, so indexing o2 by o1's size
            // stays in range. It stops at the first non-zero result.
            while (i < o1.getBody().size() && aResult == 0) {
                aResult = TERM_COMPARATOR.compare(o1.getBody().get(i), o2.getBody().get(i));
                i++;
            }
        }

        return aResult;
    }

    private static class NewTermComparator implements Comparator<Term> {

        @Override
        public int compare(final Term theTerm, final Term theOtherTerm) {
            // ComparisonChain stops at the first non-zero comparison, so names and arguments are
            // compared only when the types are equal.
            return ComparisonChain.start()
                    .compare(theTerm.getType(),
                             theOtherTerm.getType())
                    .compare(theTerm.getName(),
                             theOtherTerm.getName())
                    .compare(theTerm.getArguments(),
                             theOtherTerm.getArguments(),
                             ListComparator.create())
                    .result();
        }
    }
}

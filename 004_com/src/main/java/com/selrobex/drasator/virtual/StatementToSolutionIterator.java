/*
 * Wraps a statement iterator as a solution iterator. Each call to next takes one statement, adds
 * its subject, predicate and object to the mapping dictionary, and writes the three ids into one
 * shared solution. hasNext and close go straight to the statement iterator, and the output is
 * reported as unsorted.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Statement;

public class StatementToSolutionIterator implements SolutionIterator<Solution> {

    private final MappingDictionary mDict;

    /**
     * One solution object is overwritten and returned by every call to next, so a caller that
     * keeps an earlier result will see it change.
     */
    private final Solution mSoln;

    private final StatementIterator mStmts;

    /**
     * Variable indexes for subject, predicate and object, in that order; only elements 0 to 2 are
     * read.
     */
    private final int[] mSpoVars;

    public StatementToSolutionIterator(final MappingDictionary theDict,
                                       final Solution theSoln,
                                       final StatementIterator theStmts,
                                       int[] theSpoVars) {
        mDict = theDict;
        mSoln = theSoln;
        mStmts = theStmts;
        mSpoVars = theSpoVars;
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    @Override
    public void close() throws RuntimeException {
        mStmts.close();
    }

    @Override
    public boolean hasNext() {
        return mStmts.hasNext();
    }

    @Override
    public Solution next() {
        final Statement stmt = mStmts.next();
        mSoln.set(mSpoVars[0], mDict.add(stmt.subject()));
        mSoln.set(mSpoVars[1], mDict.add(stmt.predicate()));
        mSoln.set(mSpoVars[2], mDict.add(stmt.object()));
        return mSoln;
    }
}

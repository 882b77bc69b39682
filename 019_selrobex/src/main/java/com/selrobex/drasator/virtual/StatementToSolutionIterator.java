/*
 * Turns a stream of statements into query solutions by writing each statement's subject, predicate
 * and object into three variable slots of one Solution. The same Solution object is changed and
 * returned on every next() call, so a caller must use its values before asking for the next one.
 * Closing this iterator closes the statement iterator.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

public class StatementToSolutionIterator implements SolutionIterator<Solution> {
    private final MappingDictionary mDict;
    private final Solution mSoln;
    private final StatementIterator mStmts;
    /**
     * Variable indices for subject, predicate and object, in that order; at least three entries
     * are read.
     */
    private final int[] mSpoVars;

    private final ValueInliner inliner = ValueInlinerFactory.create();

    public StatementToSolutionIterator(final MappingDictionary dict, final Solution soln, final StatementIterator stmts, final int[] spoVars) {
        mDict = dict;
        mSoln = soln;
        mStmts = stmts;
        mSpoVars = spoVars;
    }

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

        // Each value is set through the mapping dictionary, which setValue uses to store it in the
        // solution.
        mSoln.setValue(mSpoVars[0], stmt.subject(), mDict);
        mSoln.setValue(mSpoVars[1], stmt.predicate(), mDict);

        // objects that can be inlined are replaced by their canonical form
        final long inline = inliner.inline(stmt.object());
        // isInlined tells whether inline produced an inlined encoding; if not, the original object
        // is kept.
        final Value canonical = ValueInliner.isInlined(inline) ? inliner.extract(inline) : stmt.object();

        mSoln.setValue(mSpoVars[2], canonical, mDict);

        // The same shared instance is returned every time.
        return mSoln;
    }
}

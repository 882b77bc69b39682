package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;

/**
 * Provides an iterator over the results of an operator when those results are
 * Quads or Triples, using the supplied MappingDictionary.
 *
 * Reads the subject, predicate, object and context variables via the PlanVarInfo.
 *
 * If theIncludeContext is true, solutions with an unbound context are skipped;
 * otherwise the context is ignored.
 */
abstract class OpBasedAbstractStatementIteration<T> extends AbstractIterator<T>
        implements CloseableIterator<T> {
    /**
     * The underlying operator. This is closed when this iteration is closed
     */
    private final SolutionIterator<?> mOp;

    /**
     * The mapping dictionary
     *
     * Used to convert long values to actual values
     */
    protected final MappingDictionary mDict;

    private final boolean mIgnoreContext;
    private final int mSubjVarId;
    private final int mPredVarId;
    private final int mObjVarId;
    private final int mContextVarId;

    OpBasedAbstractStatementIteration(final SolutionIterator<?> theOp,
                                      final MappingDictionary theDict,
                                      final PlanVarInfo theVarInfo,
                                      final boolean theIncludeContext) {

        mOp = theOp;

        mDict = theDict;

        // The plan must define variables with these exact names; their ids are resolved once here
        // instead of per solution.
        mSubjVarId = theVarInfo.getVarId("subject");
        mPredVarId = theVarInfo.getVarId("predicate");
        mObjVarId = theVarInfo.getVarId("object");
        mContextVarId = theVarInfo.getVarId("context");
        mIgnoreContext = !theIncludeContext;

        Disposables.markCreated(this);
    }

    @Override
    public final void close() {
        // Closing this iteration also closes the operator it was built on.
        Disposables.markReleased(this);
        mOp.close();
    }
    @Override
    protected T computeNext() {
        // Loops rather than returning once, so a solution that is skipped or that createStatement
        // rejects with null never ends the iteration early.
        while (mOp.hasNext()) {
            Solution aSoln = mOp.next();
            // An id of 0 for the context means it is unbound; when the context is included, such
            // solutions are skipped.
            long aSubj = aSoln.get(mSubjVarId);
            long aPred = aSoln.get(mPredVarId);
            long aObj = aSoln.get(mObjVarId);
            // The -1 sentinel tells createStatement to ignore the context. It is never read from
            // the solution, so unbound contexts are not skipped in this mode.
            long aContext = mIgnoreContext ? -1 : aSoln.get(mContextVarId);
            if (mIgnoreContext || aContext != 0) {
                T aStmt = createStatement(aSubj, aPred, aObj, aContext);
                if (aStmt != null) {
                    return aStmt;
                }
            }
        }
        return endOfData();
    }

    /**
     * Create and return a Statement (Triple or Quad), given the supplied long values.
     * A context of -1 means that the context is ignored.
     *
     * If any of the longs cannot be mapped to values, return null.
     */
    protected abstract T createStatement(final long theSubject,
                                      final long thePredicate,
                                      final long theObject,
                                      final long theContext);
}

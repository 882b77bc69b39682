/*
 * Adapts a RelResult row cursor into a lazy iterator of Solutions. For each row, every (variable,
 * ValueGenerator) pair produces a value from the current row. The value is canonicalised through
 * the inliner and stored into one reused Solution object, which is returned each time. The cursor
 * and the extra resources are closed at end of data or when any step fails, and cancellation is
 * checked before each row is fetched.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceQueryResultToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceQueryResultToSolutionIterator.class);

    /**
     * Read once per row, in iteration order; the first elements also define the variable set of
     * the reused solution.
     */
    private final Iterable<Pair<Integer, ValueGenerator>> mBindingsValueGenerators;
    private final AutoCloseable mResources;
    private final RelResult mResultSet;
    private final Solution mSoln;
    private final MappingDictionary mDictionary;
    private final ValueInliner inliner = ValueInlinerFactory.create();
    private final CancellationPoint mCancellationPoint;
    private boolean closed = false;

    public SourceQueryResultToSolutionIterator(final ExecutionContext theExecutionContext,
                                               AutoCloseable theResources, RelResult theResultSet, Iterable<Pair<Integer, ValueGenerator>> theBindingsValueGenerators)
    {
        // Duplicate variable numbers collapse into one solution slot, so a later pair for the same
        // variable overwrites an earlier one within each row.
        Set<Integer> aVariables = Sets.newHashSet(Iterables.transform(theBindingsValueGenerators, binding -> binding.first()));
        mSoln = theExecutionContext.getSolutionFactory().variables(aVariables).newSolution();
        mDictionary = theExecutionContext.getMappings();
        mResources = theResources;
        mResultSet = theResultSet;
        mBindingsValueGenerators = theBindingsValueGenerators;
        // Taken once at construction and checked before every row.
        mCancellationPoint = theExecutionContext.getMonitor().getCancellationPointSupplier().get();
    }

    @Override
    public void close() {
        // Idempotent close. The result is closed first, and its failure is only logged. A failure
        // closing the resources is rethrown as DrasatorException.
        if (!closed) {
            closed = true;
            try {
                mResultSet.close();
            } catch (Exception theE) {
                LOGGER.warn("Failed to close result", theE);
            }
            try {
                mResources.close();
            } catch (Exception theE) {
                throw new DrasatorException(theE);
            }
        }
    }

    /**
     * Rows come back in source order, and no sort order is claimed.
     */
    public SortType getSortType()
    {
        return SortType.UNSORTED;
    }


    @Override
    protected Solution computeNext()
    {
        try
        {
            // A cancellation failure lands in the catch below, like any row or generator failure,
            // so the resources are still closed.
            mCancellationPoint.check();
            if (mResultSet.next()) {
                for (Pair<Integer, ValueGenerator> bindingVg : mBindingsValueGenerators) {
                    Value value = bindingVg.second().generateValue(mResultSet);
                    // If the value can be inlined, it is decoded back out of its inline form so
                    // that equal values share one representation; otherwise the generated value is
                    // kept as is.
                    long inline = inliner.inline(value);
                    Value canonical = ValueInliner.isInlined(inline) ? inliner.extract(inline) : value;

                    mSoln.setValue(bindingVg.first(), canonical, mDictionary);
                }
                // The same mutable solution is returned for each row, so a caller must use or copy
                // it before asking for the next one.
                return mSoln;
            }
        }
        catch (Exception theE)
        {
            // A failure during close is only logged here, so the original exception is the one
            // wrapped and thrown.
            try {
                close();
            } catch (Exception ex) {
                LOGGER.warn("Error while closing after exception", ex);
            }
            throw new OperatorException(theE);
        }
        // With no rows left, everything is closed before endOfData, so AbstractIterator stops
        // calling computeNext.
        close();
        return endOfData();
    }
}

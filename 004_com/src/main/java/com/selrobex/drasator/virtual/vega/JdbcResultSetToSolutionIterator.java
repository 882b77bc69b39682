/*
 * Adapts a JDBC ResultSet to a SolutionIterator. Each computeNext call advances the cursor one row
 * and runs every binding's ValueGenerator against it, storing the generated long under that
 * binding's variable id. The Solution's variables are fixed at construction from the binding ids.
 * close releases the result set and then the separate resources handle, and a read error closes
 * both before it is rethrown.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a {@link java.sql.ResultSet} to an instance of {@link Solution}
 */
public class JdbcResultSetToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcResultSetToSolutionIterator.class);

    private final Iterable<Pair<Integer, ValueGenerator>> mBindingsValueGenerators;
    private final AutoCloseable mResources;
    private final ResultSet mResultSet;
    /**
     * One instance serves every row: each returned Solution is the same object and is overwritten
     * by the next row.
     */
    private final Solution mSoln;

    public JdbcResultSetToSolutionIterator(ExecutionContext theExecutionContext, AutoCloseable theResources, ResultSet theResultSet, Iterable<Pair<Integer, ValueGenerator>> theBindingsValueGenerators) {
        // Bindings that share a variable id collapse into one variable in this set.
        final Set<Integer> aVariables = Sets.newHashSet(Iterables.transform(theBindingsValueGenerators, binding -> {
            return binding.first();
        }));
        mSoln = theExecutionContext.getSolutionFactory().variables(aVariables).newSolution();
        mResources = theResources;
        mResultSet = theResultSet;
        mBindingsValueGenerators = theBindingsValueGenerators;
    }

    @Override
    public void close() {
        try {
            mResultSet.close();
        } catch (Exception theE) {
            // A failure to close the result set is only logged, so the resources are still closed.
            LOGGER.warn("Failed to close result", theE);
        }

        try {
            mResources.close();
        }
        catch (Exception theE) {
            // A failure to close the resources does propagate, as a DrasatorException.
            throw new DrasatorException(theE);
        }
    }

    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    @Override
    protected Solution computeNext() {
        try {
            if (mResultSet.next()) {
                for (Pair<Integer, ValueGenerator> bindingVg : mBindingsValueGenerators) {
                    // A generator failure lands in the catch below, which closes everything and
                    // rethrows it as an OperatorException.
                    long v = bindingVg.second.generate(mResultSet);

                    mSoln.set(bindingVg.first, v);
                }

                return mSoln;
            }
        } catch (Exception theE) {
            try {
                close();
            } catch (Exception ex) {
                /* already in error handling, only log */
                LOGGER.warn("Error while closing after exception", ex);
            }
            throw new OperatorException(theE);
        }

        // Running out of rows ends iteration without closing anything; closing stays with the
        // caller.
        return endOfData();
    }
}

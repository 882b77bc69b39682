/*
 * Turns solutions from an operator iteration into binding sets by mapping each non-zero value at
 * position i to variable i's name through the dictionary. computeNext drops solutions with
 * multiplicity zero. For multiplicity above one it keeps a pending iterator of repeats and drains
 * it before pulling the next solution. Closing this iteration also closes the source iteration.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.rdf.query.BindingSetIteration;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
* Adapts an iteration of solutions into binding sets, repeating each binding set by its solution's multiplicity.
*/
public final class OpBasedBindingSetIteration extends AbstractIteration<BindingSet, ExecutionException> implements BindingSetIteration<ExecutionException> {

    /**
     * Only the first CACHE_LIMIT conversions ask the dictionary to cache looked-up values; the
     * default is 1,000,000 and a system property can override it.
     */
    private static final int CACHE_LIMIT = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.eval.operator.cache.limit", 1_000_000);

    private final Iteration<Solution, ExecutionException> mOp;
    /**
     * Remaining repeats of the last binding set; they are served before any new solution is read.
     */
    private Iterator<BindingSet> mMultiplicityBinding;
    private final List<String> mBindingNames;
    private final MappingDictionary mDict;
    private final PlanVarInfo mVarInfo;
    /**
     * Number of solutions converted so far; it is compared against CACHE_LIMIT.
     */
    private int mCount = 0;

    public OpBasedBindingSetIteration(Iteration<Solution, ExecutionException> theOp, List<String> theBindingNames, MappingDictionary theDict, PlanVarInfo theVarInfo) {
        mOp = theOp;
        mBindingNames = theBindingNames;
        mDict = theDict;
        mVarInfo = theVarInfo;
    }

    @Override
    public List<String> getBindingNames() {
        return mBindingNames;
    }

    @Override
    public void close() throws ExecutionException {
        super.close();

        mOp.close();
    }

    @Override
    protected BindingSet computeNext() throws ExecutionException {
        // If we have previously generated a BindingSet and the multiplicity for that was larger than 1
        // we have to consume that multiplicity before we move on to the next binding
        if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
            return mMultiplicityBinding.next();
        }

        while (mOp.hasNext()) {
            Solution aSoln = mOp.next();
            long aMultiplicity = aSoln.getMultiplicity();

            if (aMultiplicity == 0L) {
                continue; // skip soln because it's been terminated in plan as 0
            }

            BindingSet aBinding = asBindingSet(aSoln);

            // With multiplicity 3 the repeat iterator holds three copies: one is returned now and
            // the other two by the check at the top of the next two calls.
            if (aMultiplicity > 1l) {
                mMultiplicityBinding = Iterators2.repeat(aBinding, aMultiplicity);

                return mMultiplicityBinding.next();
            }
            else {
                return aBinding;
            }
        }

        return endOfData();
    }

    private BindingSet asBindingSet(Solution theSolution) {
        boolean useCache = mCount++ < CACHE_LIMIT;

        MapBindingSet aBinding = new MapBindingSet();

        for (int index = 0; index < theSolution.size(); index++) {
            long v = theSolution.get(index);

            // A value of 0 adds no binding for that position.
            if (v == 0) {
                continue;
            }

            Value aValue = mDict.getValue(v, useCache);

            // A value the dictionary cannot resolve is left out of the binding set rather than
            // bound to null.
            if (aValue != null) {
                aBinding.addBinding(mVarInfo.getName(index), aValue);
            }
        }

        return aBinding;
    }
}

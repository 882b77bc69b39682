package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.query.BindingSetIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Provides an iterator of BindingSets over the results of an operator.
 */
public class OpBasedBindingSetIteration extends AbstractIterator<BindingSet> implements BindingSetIterator, CloseableIterator<BindingSet> {

    /**
     * Set by a system property, default 1,000,000; see asBindingSet.
     */
    private static final int CACHE_LIMIT = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.eval.operator.cache.limit", 1_000_000);

    /**
     * The underlying operator. This is closed when this BindingSetIteration is closed
     */
    private final SolutionIterator<?> mOp;

    /**
     * A subsequent Binding that exists due to the multiplicity value
     * of the solutions
     */
    private Iterator<BindingSet> mMultiplicityBinding;

    /**
     * The binding names
     */
    private final List<String> mBindingNames;

    /**
     * The mapping dictionary
     *
     * Used to convert long values to actual values
     */
    private final MappingDictionary mDict;

    /**
     * The PlanVarInfo object that has information about the variable ids and their names
     */
    private final PlanVarInfo mVarInfo;

    private int mCount = 0;

    /**
     * Create a new OpBasedBindingSetIteration with the supplied operator, variable names, mappings, and PlanVarInfo
     *
     * @param theOp             The underlying operator. The rows of the operator are used to produce results.
     * @param theBindingNames   The names of the variables
     * @param theDict           The Mapping Dictionary
     * @param theVarInfo        The PlanVarInfo object
     */
    public OpBasedBindingSetIteration(final SolutionIterator theOp,
                                      final List<String> theBindingNames,
                                      final MappingDictionary theDict,
                                      final PlanVarInfo theVarInfo) {
        mOp = theOp;
        mBindingNames = theBindingNames;
        mDict = theDict;
        mVarInfo = theVarInfo;

        Disposables.markCreated(this);
    }

    @Nonnull
    public List<String> variables() {
        return mBindingNames;
    }

    @Override
    public void close() throws ExecutionException {
        // Marks this released before closing the operator, so the release is recorded even if
        // closing the operator throws.
        Disposables.markReleased(this);
        mOp.close();
    }

    @Override
    protected BindingSet computeNext() throws ExecutionException {
        // Repeats of the previous solution are drained before the operator is advanced again.
        if (mMultiplicityBinding != null && mMultiplicityBinding.hasNext()) {
            return mMultiplicityBinding.next();
        }

        if (mOp.hasNext()) {
            Solution aSoln = mOp.next();

            //take into account the multiplicity
            long aMultiplicity = aSoln.getMultiplicity();

            BindingSet aBinding = asBindingSet(aSoln);

            // With multiplicity 3, the same BindingSet instance is returned 3 times: once here and
            // twice from the iterator above. A multiplicity of 0 or 1 yields the row once.
            if (aMultiplicity > 1) {
                mMultiplicityBinding = Stream.generate(() -> aBinding).limit(aMultiplicity).iterator();
                return mMultiplicityBinding.next();
            }

            return aBinding;
        }

        return endOfData();
    }

    /**
     * Returns a BindingSet with the same bindings as the given Solution
     *
     * @param theSolution       The Solution
     * @return                  The BindingSet
     */
    protected BindingSet asBindingSet(final Solution theSolution) {
        // Only the first CACHE_LIMIT converted solutions ask the dictionary to use its cache;
        // later ones pass false. The count is per solution, not per repeat, so a row with
        // multiplicity 5 counts once.
        boolean useCache = mCount++ < CACHE_LIMIT;
        MapBindingSet aBinding = new MapBindingSet();
        theSolution.forEach(theCursor -> {
            // An id of 0 means unbound, and such variables are left out. Ids the dictionary cannot
            // map are also dropped instead of binding null.
            if (theCursor.valueID != 0) {
                Value aValue = mDict.getValue(theCursor.valueID, useCache);
                if (aValue != null) {
                    aBinding.add(mVarInfo.getName(theCursor.name), aValue);
                }
            }
        });

        return aBinding;
    }
}

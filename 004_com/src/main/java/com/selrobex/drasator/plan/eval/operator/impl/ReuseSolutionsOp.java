/*
 * Replays the solutions stored by a MaterialisationOp, renaming variables through an index map.
 * The source's solutions are fetched on the first computeNext and again after each reset. Each one
 * is copied into one reused ArraySolution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntHashMap;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ReuseSolutionsOp extends AbstractOperator {

    private Iterator<Solution> mSolnIteration = null;
    private final MaterialisationOp mSource;
    /**
     * Maps source index to target index, copied from the boxed map into primitive ints.
     */
    private final IntIntHashMap mVarMap;
    /**
     * Reused output, sized from the first solution seen and returned by every call.
     */
    private ArraySolution solution = null;

    ReuseSolutionsOp(ExecutionContext theIndex, MaterialisationOp theSource, Map<Integer, Integer> theVarMap) {
        super(theIndex, theSource.getSortType());
        mVarMap = new IntIntHashMap(theVarMap.size());
        mSource = theSource;
        for (Map.Entry<Integer, Integer> aEntry : theVarMap.entrySet()) {
            mVarMap.put(aEntry.getKey().intValue(), aEntry.getValue().intValue());
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
    }

    @Override
    public Set<Integer> getVars() {
        return Collections.emptySet();
    }    

    @Override
    protected Solution computeNext() throws OperatorException {
        if (mSolnIteration == null) {
            mSolnIteration = mSource.getSolutions();
        }

        Solution aSoln = mSolnIteration.hasNext() ? remap(mSolnIteration.next()) : endOfData();

        return aSoln;
    }

    protected Solution remap(Solution soln) {
        if(solution == null) {
            solution = new ArraySolution(soln.size());
        }
        // The first pass copies unmapped slots and zeroes mapped source slots; the second writes
        // each mapped value to its target. In this order a mapped value overwrites any target slot
        // the first pass copied. Example: map {2→5} on [a,b,c,d,e,f] gives [a,b,0,d,e,c].
        for(int i=0; i<soln.size(); i++){
            if(mVarMap.containsKey(i)){
                solution.set(i, 0l);
            }
            else{
                solution.set(i, soln.get(i));
            }
        }
        for(int i=0; i<soln.size(); i++){
            if(mVarMap.containsKey(i)){
                solution.set(mVarMap.get(i), soln.get(i));
            }
        }
        return solution;
    }
    

    @Override
    protected void performReset() throws OperatorException {
        // Dropping the iterator makes the next call fetch the source's solutions again.
        mSolnIteration = null;
    }
    
    @Override
    public String toString() {
        return "ReuseSolutionsOp(" + mSource.hashCode() + ")";
    }
}

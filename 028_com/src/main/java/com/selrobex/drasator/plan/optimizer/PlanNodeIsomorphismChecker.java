package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks two plan trees in step by double dispatch. The first tree's node is visited, the visit
 * flips to the second tree's node, and only then are the two compared.
 */
class PlanNodeIsomorphismChecker extends BasePlanNodeVisitor {
    /**
     * A pair of plan nodes to compare, one will be moved downwards the other won't
     */
    private PlanNode mFirst = null, mSecond = null;
    /**
     * Moves <code>mFirst</code> if true, <code>mSecond</code> otherwise.
     */
    private boolean mFirstMoved = true;

    private NonRecursiveIsomorphismChecker mChecker = new NonRecursiveIsomorphismChecker();

    /**
     * Set the two plan nodes which will be compared for isomorphism.
     * @param theFirst Will be moved while traversing the trees using {@link #nodeToVisitFirst()}
     * @param theSecond This plan node will rest in {@link #nodeToCompare()}.
     * @return Always this object
     */
    PlanNodeIsomorphismChecker set(PlanNode theFirst, PlanNode theSecond) {
        mFirst = theFirst;
        mSecond = theSecond;
        mFirstMoved = false;
        mChecker.reset();

        return this;
    }

    /**
     * Check the two plan trees for isomorphism
     *
     * @return Whether or not the two plan trees are isomorphic
     */
    boolean check() {
        // Visiting mFirst with the flag set makes defaultVisit, unaryVisit or binaryVisit turn to
        // mSecond, where the comparison happens.
        mFirstMoved = true;
        nodeToVisitFirst().accept(this);

        // An abort anywhere in the walk nulls the map, so the failure sticks until set() calls
        // reset().
        return mChecker.mVarMap != null;
    }

    /**
     * Return a map of variables \phi such that p[\phi] == q where p is the first plan
     * tree and q is the second tree.
     *
     * @see #check()
     * @return Null if the two plan nodes are not isomorphic, a (new) variable function
     *         otherwise.
     */
    Map<Integer, Integer> getVarRenamingMap() {
        // A copy, so callers cannot change the checker's map; null after an abort.
        return mChecker.mVarMap == null ? null : Maps.newHashMap(mChecker.mVarMap);
    }

    /**
     * Repeat {@link #check()} with the children of the two current plan nodes
     */
    private void checkUnary() {
        // The casts hold because mChecker.check() has already aborted on any type mismatch.
        mFirst = ((UnaryPlanNode) mFirst).getArg();
        mSecond = ((UnaryPlanNode) mSecond).getArg();

        check();
    }

    /**
     * Repeat {@link #check()} with the left then the right children of the two current plan nodes
     */
    private void checkBinary() {
        BinaryPlanNode aFirstAsBinary = (BinaryPlanNode) mFirst;
        BinaryPlanNode aSecondAsBinary = (BinaryPlanNode) mSecond;
        // check left then right children and see if both are isomorphic
        // we need the return values so that we use short-circuited and
        mFirst = aFirstAsBinary.getLeft();
        mSecond = aSecondAsBinary.getLeft();
        // Right children are compared only if the left children matched, and they reuse the
        // mappings from the left, so variables must agree across both sides.
        if (check()) {
            mFirst = aFirstAsBinary.getRight();
            mSecond = aSecondAsBinary.getRight();
            check();
        }
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // Second arrival: both current nodes are known, so compare them.
        if (!mFirstMoved) {
            // both nodes have been reached, compare them
            if (mChecker.check()) {
                mFirstMoved = true;
            }
        }
        else {
            // First arrival on the first tree: switch to the node of the second tree.
            mFirstMoved = false;
            nodeToCompare().accept(this);
        }
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {
        if (!mFirstMoved) {
            // both nodes have been reached, compare them and then their children
            if (mChecker.check()) {
                mFirstMoved = true;
                checkUnary();
            }
        }
        else {
            mFirstMoved = false;
            nodeToCompare().accept(this);
        }
    }

    @Override
    protected void binaryVisit(BinaryPlanNode theNode) {
        if (!mFirstMoved) {
            if (mChecker.check()) {
                mFirstMoved = true;
                checkBinary();
            }
        }
        else {
            mFirstMoved = false;
            nodeToCompare().accept(this);
        }
    }

    PlanNode nodeToVisitFirst() {
        return mFirst;
    }

    PlanNode nodeToCompare() {
        return mSecond;
    }

    /**
     * Compares the two current nodes of the enclosing checker and extends the
     * variable map. The check is stopped when one node is not isomorphic with the other.
     */
    class NonRecursiveIsomorphismChecker extends BasePlanNodeVisitor {
        /**
         * Variable map
         */
        BiMap<Integer, Integer> mVarMap = HashBiMap.create();

        /**
         * Check whether the two nodes pointed by {@link PlanNodeIsomorphismChecker#mFirst} and
         * {@link PlanNodeIsomorphismChecker#mSecond} both of the same types are isomorphic.
         *
         * @return {@link #mVarMap} is still usable
         */
        public boolean check() {
            // Type equality is checked before visiting, which makes the casts in the visit methods
            // valid.
            if (mVarMap == null || nodeToVisitFirst().getType() != nodeToCompare().getType()) {
                abort();
            }
            else {
                // do visit first, let sub-classes decide what to do exactly
                nodeToVisitFirst().accept(this);
            }

            return mVarMap != null;
        }

        public void reset() {
            if (mVarMap != null) {
                mVarMap.clear();
            }
            else {
                // After an abort the map is null, so a fresh one must be created.
                mVarMap = HashBiMap.create();
            }
        }

        /**
         * Terminate current isomorphism check (one variable at least violates the
         * bidirectional bijection). {@link #mVarMap} is set to null so subclasses
         * will stop visiting the plan.
         *
         * @return always false
         */
        private boolean abort() {
            mVarMap = null;
            return false;
        }

        private boolean isAborted() {
            return mVarMap == null;
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            // Node kinds without their own visit method count as not isomorphic.
            abort();
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theNode) {
            defaultVisit(theNode);
            if (!isAborted()) {
                // stop visiting if we aborted
                super.unaryVisit(theNode);
            }
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            defaultVisit(theNode);
            if (!isAborted()) {
                // stop visiting if we aborted
                super.binaryVisit(theNode);
            }
        }

        /**
         * Map the query terms but correctly handling the case of constants and variable usage
         * (like in concrete queries where a 'variable' may be used multiple times).
         *
         * @param theVar1 p
         * @param theVar2 q
         * @return True if the terms can be mapped, false if {@link #mVarMap} can no
         *         longer be used
         */
        private boolean map(QueryTerm theVar1, QueryTerm theVar2) {
            if (isAborted()) {
                return false;
            }

            // The same term object on both sides matches without touching the map.
            if (theVar1 == theVar2) {
                // if we are comparing variables directly
                return true;
            }

            // two constants only match when their values are equal
            if (theVar1.isConstant() && theVar2.isConstant()) {
                // A constant against a variable goes on to the name mapping, where the negative
                // name of the constant aborts.
                return theVar1.getValue().value().equals(theVar2.getValue().value()) ? true : abort();
            }
            else {
                return map(theVar1.getName(), theVar2.getName());
            }
        }

        /**
         * Associate q to p if required to build \varphi.
         *
         * @param theVarName1 p
         * @param theVarName2 q
         * @return False if the image of p by \varphi is already another variable but
         *         not q, true otherwise. Specializations can then fail and stop visiting
         *         nodes in another tree.
         */
        private boolean map(int theVarName1, int theVarName2) {
            if (isAborted()) {
                return false;
            }

            if (theVarName1 == theVarName2 && theVarName1 < 0) { // it happens when mapping terms
                return true;
            }
            else if (theVarName1 >= 0 && theVarName2 >= 0) { // if we are not dealing with constants
                Integer aVar1Image = mVarMap.get(theVarName1);
                if (aVar1Image == null) { // variable mapping for theVarName1 is undefined
                    try {
                        // Guava's HashBiMap rejects a value already bound to another key, so two
                        // variables cannot share one image.
                        mVarMap.put(theVarName1, theVarName2);
                    } catch (IllegalArgumentException e) {
                        // bijection property
                        return abort();
                    }
                }
                else if (aVar1Image != theVarName2) { // valid or constraint violated
                    return abort();
                }

                return true;
            }
            else {
                return abort();
            }
        }

        /**
         * Associate the given ordered collection of variables \varphi by extending for
         * each pair (p,q): \varphi(p) = q.
         *
         * @param theVars1 Variables in p
         * @param theVars2 Variables in q
         * @return False if the collections cannot be mapped, true otherwise
         * @see #map(int, int)
         */
        private boolean map(Collection<Integer> theVars1, Collection<Integer> theVars2) {
            // Pairs are formed in iteration order, so both collections must list their variables
            // in matching order.
            if (theVars1.size() != theVars2.size()) {
                return abort();
            }
            else {
                Iterator<Integer> aIter1 = theVars1.iterator();
                Iterator<Integer> aIter2 = theVars2.iterator();
                while (aIter1.hasNext()) {
                    if (!map(aIter1.next(), aIter2.next())) {
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public void visit(ScanNode theNode) {
            ScanNode aOtherScan = (ScanNode) nodeToCompare();

            // check order and index scope
            if (aOtherScan.getOrder() != theNode.getOrder() || aOtherScan.getScope() != theNode.getScope()) {
                abort();
            }

            // The second tree's term is passed first, so map keys come from the second tree and
            // values from the first.
            map(aOtherScan.getSubject(), theNode.getSubject());
            map(aOtherScan.getPredicate(), theNode.getPredicate());
            map(aOtherScan.getObject(), theNode.getObject());
            map(aOtherScan.getContext(), theNode.getContext());
        }

        @Override
        public void visitJoin(JoinPlanNode theNode) {
            JoinPlanNode aOtherJoin = (JoinPlanNode) nodeToCompare();

            // Outer joins are never treated as isomorphic, not even to each other.
            if (aOtherJoin.getJoinType() != theNode.getJoinType() // check we have the same type of joins
                    // let's not worry about outer joins for now
                || (aOtherJoin.isOuter() || theNode.isOuter())) { // or one (or both) which is an outer join
                abort();
            }
            map(aOtherJoin.getJoinKey(), theNode.getJoinKey());
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            UnionPlanNode aOtherUnion = (UnionPlanNode) nodeToCompare();

            // Both unions must be unsorted, or both sorted with sort keys that map onto each
            // other.
            if (aOtherUnion.getSortType().isSorted()) {
                if (!theNode.getSortType().isSorted()) {
                    abort();
                }
                else {
                    map(aOtherUnion.getSortType().getSortKeys(), theNode.getSortType().getSortKeys());
                }
            }
            else if (theNode.getSortType().isSorted()) {
                abort();
            }
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            // let's not consider this case
            abort();
        }

        @Override
        public void visit(SortPlanNode theNode) {
            // Sort nodes are matched only by their single sort key.
            map(((SortPlanNode) nodeToCompare()).getSortType().getSingleSortKey(),
                theNode.getSortType().getSingleSortKey());
        }
    }
}

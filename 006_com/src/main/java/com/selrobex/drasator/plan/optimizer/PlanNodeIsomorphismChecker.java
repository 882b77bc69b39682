package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Given two PlanNode structures, this determines whether the two plans are isomorphic,
 * Two plan nodes are isomorphic, when they have the same structure and have equivalent
 * operations (index scans, filters, joins, etc).
 */
class PlanNodeIsomorphismChecker extends BasePlanNodeVisitor {

    /**
     * The plan node from which we start the visitation. The tree with this plan node as a root
     * is the first tree.
     */
    private PlanNode mFirst = null;

    /**
     * The plan node which is compared to the first (i.e. it is compared to the sub-tree with {@link #mFirst} as a root).
     * Both trees must be isomorphic in order to find any match for them.
     */
    private PlanNode mSecond = null;

    /**
     * Double-dispatch toggle. While true, a visit on a node of the first tree only bounces to the
     * matching node of the second tree. While false, the visit on the second node runs the real
     * comparison, so the node kind that picks unary, binary or default handling is the second one.
     */
    private boolean mFirstMoved = true;
    private NonRecursiveIsomorphismChecker mChecker = new NonRecursiveIsomorphismChecker();

    /**
     * Set the two nodes
     * @param s1 the first node to compare
     * @param s2 the second node to compare
     * @return this
     */
    PlanNodeIsomorphismChecker set(PlanNode s1, PlanNode s2) {
        // mFirst and mSecond are moved down to the children as checking proceeds, so set must be
        // called again before every new comparison.
        mFirst = s1;
        mSecond = s2;
        mFirstMoved = false;
        // Recreates the map if an earlier comparison aborted it; otherwise stale bindings from the
        // previous pair would leak in.
        mChecker.reset();
        return this;
    }

    /**
     * We replicate links between {@link #mFirst} current node and {@link #mSecond} current node
     * @return whether two isomorphic non-empty plan tree were discovered
     */
    boolean check() {
        mFirstMoved = true;
        nodeToVisitFirst().accept(this);
        // Any abort nulls the map and it stays null until reset, so this result covers every node
        // compared so far, not just the last pair.
        return mChecker.mVarMap != null;
    }

    /**
     * Returns a copy, or null after a failed match. Keys are ids from the second plan and values
     * are ids from the first, because every visit method passes the compared node first.
     */
    Map<Integer, Integer> getVarRenamingMap() {
        return mChecker.mVarMap == null ? null : Maps.newHashMap(mChecker.mVarMap);
    }

    /**
     * Start variable matching between arguments of {@link #mFirst} and ones of {@link #mSecond}.
     * It assumes that {@link #mFirst} and {@link #mSecond} are unary nodes.
     */
    private void checkUnary() {
        mFirst = ((UnaryPlanNode) mFirst).getArg();
        mSecond = ((UnaryPlanNode) mSecond).getArg();
        check();
    }

    /**
     * Start variable matching between arguments of {@link #mFirst} and ones of {@link #mSecond}.
     * It assumes that {@link #mFirst} and {@link #mSecond} are binary nodes.
     */
    private void checkBinary() {
        final BinaryPlanNode aFirstAsBinary = (BinaryPlanNode) mFirst, aSecondAsBinary = (BinaryPlanNode) mSecond;
        mFirst = aFirstAsBinary.getLeft();
        mSecond = aSecondAsBinary.getLeft();
        // The right children are compared only if the left ones matched, and they share the same
        // variable map, so the bindings made on the left constrain the right.
        if (check()) {
            mFirst = aFirstAsBinary.getRight();
            mSecond = aSecondAsBinary.getRight();
            check();
        }
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        if (!mFirstMoved) {
            // The types were already found equal here, so recursion into the children happens only
            // after the roots matched.
            if (mChecker.check()) {
                mFirstMoved = true;
            }
        }
        else {
            mFirstMoved = false;
            nodeToCompare().accept(this);
        }
    }

    @Override
    protected void unaryVisit(final UnaryPlanNode theNode) {
        if (!mFirstMoved) {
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

    /**
     * @return provide the first tree to visit
     */
    PlanNode nodeToVisitFirst() {
        return mFirst;
    }

    /**
     * @return returns the second tree that is to be compared to the first tree
     */
    PlanNode nodeToCompare() {
        return mSecond;
    }

    /**
     * Allows to check whether two plan are isomorphic, but without checking children.
     * The purpose is to be robust against the implementation choice of visiting children in
     * one method and visiting the node itself in another method.
     * For instance, in {@link BasePlanNodeVisitor}, unary operators (e.g. Filter, Sort, Limit)
     * are handled in {@link #unaryVisit(UnaryPlanNode)} whereas scans are handled in {@link #visit(ScanNode) }.
     * Given that we don't want duplication of code to check both cases, we isolate the check without children,
     * and use it in both cases.
     */
    class NonRecursiveIsomorphismChecker extends BasePlanNodeVisitor {

        /**
         * Contains for each variable Id of {@link #mFirst} its matching variable of {@link #mSecond}.
         * If equals to null, {@link #mFirst} and {@link #mSecond} can not be isomorphic.
         */
        BiMap<Integer, Integer> mVarMap = HashBiMap.create();

        /**
         * Assuming that {@link #mFirst} and {@link #mSecond} have same root structure (which is not checked),
         * then this determines whether the roots are compatible (if variable ids can be matched up).
         * After a successful call to this function. {@link #mFirst}'s children should be matched against
         * {@link #mSecond}'s children
         * @return whether the relationship between these roots is ok.
         */
        @SuppressWarnings("unchecked")
        public boolean check() {
            // The visit methods cast nodeToCompare() to the visited node's class, so this type
            // check must come before the visit.
            if (mVarMap == null || (nodeToVisitFirst().getType() != nodeToCompare().getType())) {
                abort();
            } else {
                nodeToVisitFirst().accept(this);
            }
            return mVarMap != null;
        }

        /**
         * reset the variable checker (and clear previous data).
         */
        public void reset() {
            if (mVarMap != null) {
                mVarMap.clear();
            } else {
                mVarMap = HashBiMap.create();
            }
        }

        private boolean abort() {
            mVarMap = null;
            return false;
        }

        private boolean isAborted() {
            return (mVarMap == null);
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            // by default, the two nodes are considered not isomorphic
            abort();
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theNode) {
            defaultVisit(theNode);
            if (!isAborted()) {
                super.unaryVisit(theNode);
            }
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            defaultVisit(theNode);
            if (!isAborted()) {
                super.binaryVisit(theNode);
            }
        }

        /**
         * Two vars are compatible iff they are equal or at least one of them is a variable
         * @param theVar1 first var
         * @param theVar2 second var
         * @return whether the vars are equal or if a variable is bound to a node
         */
        private boolean map(Variable theVar1, Variable theVar2) {
            // Once aborted, every later map call fails at once, which lets visit methods keep
            // calling map after an abort without checking.
            if (isAborted()) {
                return false;
            }
            if (theVar1 == theVar2) {
                return true;
            }
            // if both are constants, then they have both value
            if (theVar1.hasValue() && theVar2.hasValue()) {
                if (theVar1.getValue().equals(theVar2.getValue())) {
                    return true;
                } else {
                    return abort();
                }
            } else {
                return map(theVar1.getName(), theVar2.getName());
            }
        }

        /**
         * Same as {@link #map(Variable, Variable)}, but works on variable ids.
         * Return true if - and only if - they are equal, or theVarName1 is bound to theVarName2 for the first time,
         * or theVarName1 was previously bound to theVarName2.
         * @param theVarName1 first variable id
         * @param theVarName2 second variable id
         * @return whether the variables are equal or if a variable is bound to a node
         */
        private boolean map(int theVarName1, int theVarName2) {
            if (isAborted()) {
                return false;
            }
            // Equal ids that are not addressable are accepted without being entered into the map.
            if (theVarName1 == theVarName2 && !Variable.isAddressableName(theVarName1)) {
                return true;
            }
            if (Variable.isAddressableName(theVarName1) && Variable.isAddressableName(theVarName2)) {
                final Integer aVar1Image = mVarMap.get(theVarName1);
                if (aVar1Image == null) {
                    try {
                        // HashBiMap.put throws when the value is already bound to another key,
                        // which enforces a one-to-one renaming.
                        mVarMap.put(theVarName1, theVarName2);
                    } catch (IllegalArgumentException theException) {
                        // not able to associate theVarName2 to theVarName1 because theVarName2 is already bound to another variable
                        return abort();
                    }
                } else if (aVar1Image != theVarName2) {
                    // the var1 is already bounded to another var
                    return abort();
                }
                // The Integer compared with an int above is unboxed, so that test compares values,
                // not references.
                return true;
            }
            return abort();
        }

        /**
         * Check variable binding for vectors.
         * @param theVars1 first vector
         * @param theVars2 second vector
         * @return true iff - first vector is bijectively associated to the second vector
         */
        private boolean map(Collection<Integer> theVars1, Collection<Integer> theVars2) {
            // The vectors are paired by iteration order, e.g. [1, 2] against [5, 6] binds 1 to 5
            // and 2 to 6, so a reordered key list does not match.
            if (theVars1.size() != theVars2.size()) {
                return abort();
            }
            Iterator<Integer> aIter1 = theVars1.iterator(), aIter2 = theVars2.iterator();
            int aVar1, aVar2;
            while (aIter1.hasNext()) {
                aVar1 = aIter1.next();
                aVar2 = aIter2.next();
                if (!map(aVar1, aVar2)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void visit(final ScanNode theNode) {
            final ScanNode aOtherScan = (ScanNode) nodeToCompare();
            if (aOtherScan.getOrder() != theNode.getOrder()
                    || !Arrays.equals(aOtherScan.getNamedGraphs(), theNode.getNamedGraphs())) {
                abort();
            }
            // The abort above does not return early; these calls then just return false.
            map(aOtherScan.getSubject(), theNode.getSubject());
            map(aOtherScan.getPredicate(), theNode.getPredicate());
            map(aOtherScan.getObject(), theNode.getObject());
            map(aOtherScan.getContext(), theNode.getContext());
        }

        @Override
        public void visit(final JoinPlanNode theNode) {
            final JoinPlanNode aOtherJoin = (JoinPlanNode) nodeToCompare();
            // Differing join types abort only if either join is outer; two non-outer joins of
            // different types can still match.
            if (aOtherJoin.getJoinType() != theNode.getJoinType()
                    && (aOtherJoin.isOuter() || theNode.isOuter())) {
                abort();
            }
            map(aOtherJoin.getJoinKey(), theNode.getJoinKey());
        }

        @Override
        public void visit(final UnionPlanNode theNode) {
            final UnionPlanNode aOtherUnion = (UnionPlanNode) nodeToCompare();
            // Sortedness must agree on both sides, and when both are sorted the sort keys are
            // matched pairwise in order.
            if (aOtherUnion.getSortType().isSorted()) {
                if (!theNode.getSortType().isSorted()) {
                    abort();
                } else {
                    map(aOtherUnion.getSortType().getSortKeys(), theNode.getSortType().getSortKeys());
                }
            } else {
                if (theNode.getSortType().isSorted()) {
                    abort();
                }
            }
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            // Any plan containing a filter is never reported as isomorphic.
            abort();
        }

        @Override
        public void visit(final SortPlanNode theNode) {
            map(((SortPlanNode) nodeToCompare()).getSortType().getSingleSortKey(), theNode.getSortType().getSingleSortKey());
        }
    }

}

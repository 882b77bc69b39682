/*
 * Walks a join-based plan tree and collects its alternatives as a list of scopes, where each scope
 * is a set of leaf nodes (scans and empty nodes) that belong together. Joins combine their
 * children's lists by Cartesian product, unions concatenate them, and filters and property paths
 * pass through to their inner nodes, so filters never appear in a scope. Each visit overwrites
 * mScopes with the result for the node just visited, and a join visit reads it right after each
 * child, so the tree is processed depth first with one shared list. Join arguments over the
 * threshold are cut to a random sample; read the result with getScopes after accept.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Get all possible query plans for a simplified SPARQL algebra of joins.
 * Note that filters are ignored.
 */
final class AlgebraicVisitor extends BasePlanNodeVisitor {

    /**
     * Default maximum number of scopes kept after each step; larger scope lists are randomly sampled.
     */
    static final int DEFAULT_SCOPE_NUMBER_THRESHOLD = 32;

    /**
     * Maps a variable id to the id that renameVarsIfNeeded puts in its place in scans visited
     * later.
     */
    private Map<Integer, Integer> mEqVarMap = Maps.newHashMap();

    /**
     * The scope list for the node visited last; each visit shown here replaces it rather than
     * adding to it.
     */
    private List<Set<PlanNode>> mScopes = Lists.newArrayList();
    /**
     * Maximum number of scopes kept from each join argument.
     */
    private final int mMaxScopeNumber;

    AlgebraicVisitor() {
        this(DEFAULT_SCOPE_NUMBER_THRESHOLD);
    }

    /**
     * Create a new {@code AlgebraicVisitor} with the given {@code theMaxScopeSize}.
     * @param theMaxScopeSize the maximum number of plan scopes to retain. If there are
     *                        at least this many, a random sample of this size is kept.
     */
    AlgebraicVisitor(int theMaxScopeSize) {
        // A threshold of 32 keeps scope lists of up to 31 entries whole, and shuffles or samples
        // lists of 32 or more down to 32.
        mMaxScopeNumber = theMaxScopeSize;
    }

    public List<Set<PlanNode>> getScopes() {
        return mScopes;
    }


    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(com.selrobex.drasator.plan.ScanNode)
     */
    @Override
    public void visit(ScanNode theNode) {
        mScopes = Lists.newArrayListWithExpectedSize(1);
        mScopes.add(Collections.singleton(renameVarsIfNeeded(theNode)));
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(PropertyPathPlanNode)
     */
    @Override
    public void visit(PropertyPathPlanNode theNode) {
        // Visits the path node in place of the property path node, so the path's scopes become
        // this node's scopes.
        theNode.getPath().accept(this);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(com.selrobex.drasator.plan.FilterPlanNode)
     */
    @Override
    public void visit(FilterPlanNode theFilter) {
    	
    	// carry the filter's cardinality over to its argument
    	if (theFilter.getCardinality()>1)
    	{
    		// Only a filter cardinality above 1 causes the rebuild. At 50, the argument is rebuilt
    		// with cardinality 50 and that copy is visited; at 1 or below, the original argument
    		// is visited as it is.
    		theFilter.getArg().toBuilder().cardinality(theFilter.getCardinality()).build().accept(this);
    	}
        else theFilter.getArg().accept(this);

    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(com.selrobex.drasator.plan.JoinPlanNode)
     */
    @Override
    public void visit(JoinPlanNode theNode) {
        int aPrevLeftVar = -1, aRightVar = -1;

        int aLeftVar = -1;

        if (theNode.getJoinKey() != -1) {
            aLeftVar = theNode.getJoinKey();
            aRightVar = theNode.getJoinKey();

            if (aLeftVar != aRightVar) {
                if (mEqVarMap.containsKey(aRightVar)) {
                    aPrevLeftVar = mEqVarMap.get(aRightVar);
                }
                mEqVarMap.put(aRightVar, aLeftVar);
            }
        }

        theNode.getLeft().accept(this);
        // The left child's scopes must be sampled before the right child is visited, because that
        // visit replaces mScopes.
        List<Set<PlanNode>> aLeftScopes = getSample(mScopes, mMaxScopeNumber);

        theNode.getRight().accept(this);
        List<Set<PlanNode>> aRightScopes = getSample(mScopes, mMaxScopeNumber);

        // For example, 3 left scopes and 4 right scopes give 12 combined scopes.
        mScopes = getCartesianProduct(aLeftScopes, aRightScopes);

        // After both children are visited, the entry for the right variable is set back to its
        // saved value or, when none was saved, removed.
        if (aPrevLeftVar >= 0) {
            mEqVarMap.put(aRightVar, aPrevLeftVar);
        }
        else {
            mEqVarMap.remove(aRightVar);
        }
    }

    /**
     * {@inheritDoc}
     * @see BasePlanNodeVisitor#visit(NaryJoinPlanNode)
     */
    @Override
    public void visit(NaryJoinPlanNode theJoin) {
        // Null until the first child is visited, so that child's scopes start the accumulator
        // instead of being crossed with an empty list, which would give no scopes.
        List<Set<PlanNode>> aScopeAcc = null;
        for (PlanNode aChild : theJoin.getChildNodes()) {
            aChild.accept(this);
            List<Set<PlanNode>> aChildScopes = getSample(mScopes, mMaxScopeNumber);
            if (aScopeAcc == null) {
                aScopeAcc = aChildScopes;
            }
            else {
                aScopeAcc = getCartesianProduct(aScopeAcc, aChildScopes);
            }
        }

        // if there's no children, this is an empty scope
        mScopes = aScopeAcc == null
                  ? Collections.<Set<PlanNode>>emptyList()
                  : aScopeAcc;
    }

    private List<Set<PlanNode>> getCartesianProduct(final List<Set<PlanNode>> theLeftScopes,
                                                    final List<Set<PlanNode>> theRightScopes) {
        // Each pair of a left scope and a right scope becomes one union set, with the left
        // elements first in iteration order; an empty list on either side yields no scopes.
        List<Set<PlanNode>> aScopes = Lists.newArrayListWithExpectedSize(theLeftScopes.size() * theRightScopes.size());

        for (Set<PlanNode> aLeftScope : theLeftScopes) {
            for (Set<PlanNode> aRightScope : theRightScopes) {
                aScopes.add(Sets.<PlanNode> newLinkedHashSet(Sets.union(aLeftScope, aRightScope)));
            }
        }

        return aScopes;
    }

    private List<Set<PlanNode>> getSample(final List<Set<PlanNode>> theScopes, final int theThreshold) {
        // Lists shorter than the threshold are returned as they are. With a threshold of 32, a
        // list of 40 becomes 32 randomly chosen scopes, and a list of exactly 32 comes back
        // shuffled.
        if (theScopes.size() < theThreshold) {
            return theScopes;
        }

        return new RandomSublist<Set<PlanNode>>(theScopes, theThreshold);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(com.selrobex.drasator.plan.UnionPlanNode)
     */
    @Override
    public void visit(UnionPlanNode theNode) {
        // Union arguments are not sampled, so the combined list can be as long as both sides
        // together.
        theNode.getLeft().accept(this);
        List<Set<PlanNode>> aLeftScope = mScopes;

        theNode.getRight().accept(this);
        List<Set<PlanNode>> aRightScope = mScopes;

        mScopes = Lists.newArrayListWithExpectedSize(aLeftScope.size() + aRightScope.size());

        mScopes.addAll(aLeftScope);
        mScopes.addAll(aRightScope);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.BasePlanNodeVisitor#visit(com.selrobex.drasator.plan.EmptyNode)
     */
    @Override
    public void visit(EmptyNode theNode) {
        mScopes = Lists.newArrayListWithExpectedSize(1);
        // An empty node forms one scope that holds only itself.
        mScopes.add(Sets.<PlanNode> newHashSet(theNode));
    }

    private PlanNode renameVarsIfNeeded(final ScanNode theNode) {
        // Rebuilds the scan only when some mapped variable occurs in it; otherwise the original
        // node is returned.
        if (!mEqVarMap.isEmpty() && !Sets.intersection(mEqVarMap.keySet(), theNode.getAllVars()).isEmpty()) {
            Variable aSubject = null;
            Variable aPredicate = null;
            Variable aObject = null;
            Variable aContext = null;

            for (Map.Entry<Integer, Integer> aEqVars : mEqVarMap.entrySet()) {
                aSubject = rename(theNode.getSubject(), aEqVars.getValue(), aEqVars.getKey());
                aPredicate = rename(theNode.getPredicate(), aEqVars.getValue(), aEqVars.getKey());
                aObject = rename(theNode.getObject(), aEqVars.getValue(), aEqVars.getKey());
                aContext = rename(theNode.getContext(), aEqVars.getValue(), aEqVars.getKey());
            }

            return PlanNodes.scan()
                    .order(theNode.getOrder())
                    .subject(aSubject)
                    .predicate(aPredicate)
                    .object(aObject)
                    .context(aContext)
                    .activeGraph(theNode.getNamedGraphs())
                    .cardinality(theNode.getCardinality())
                    .boundObjectSelectivity(theNode.getBoundObjectSelectivity())
                    .boundSubjectSelectivity(theNode.getBoundSubjectSelectivity())
                    .build();
        }

        return theNode;
    }

    private Variable rename(final Variable theVar, final int theLeftVar, final int theRightVar) {
        // Only an unbound variable whose name equals the mapped id is replaced; null, bound or
        // other variables are returned unchanged.
        if (theVar != null && theVar.getName() == theRightVar && !theVar.hasValue()) {
            return new Variable(theLeftVar);
        }

        return theVar;
    }

    private static class RandomSublist<T> extends AbstractList<T> {

        private final int mSize;

        private final List<T> mBaseList;

        /**
         * Shuffles a copy of the given list, so the caller's list keeps its order. The view then
         * exposes its first theSize elements.
         */
        RandomSublist(final List<T> theBaseList, final int theSize) {
            mBaseList = Lists.newArrayList(theBaseList);
            Collections.shuffle(mBaseList);
            // The size is capped at the list length, so asking for more elements than the list
            // holds exposes all of it.
            mSize = (theSize < theBaseList.size()) ? theSize : theBaseList.size();
        }

       /**
        * {@inheritDoc}
        * @see AbstractList#get(int)
        */
        @Override
        public T get(int index) {
            // Indexes past the sample size are rejected here, even though the shuffled copy holds
            // more elements.
            if (index >= mSize) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size());
            }
            return mBaseList.get(index);
        }

       /**
        * {@inheritDoc}
        * @see AbstractList#size()
        */
        @Override
        public int size() {
            return mSize;
        }
    }
}

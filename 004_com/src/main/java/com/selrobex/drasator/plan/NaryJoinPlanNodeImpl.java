/*
 * Represents a plan node that merge-joins any number of child plans on one shared join key,
 * together with a nested builder that assembles it. The builder collects the children and the key.
 * Its createNode unions each child's subject, predicate, object, context, assured and all-variable
 * sets, and sets the duplicates flag if any child has duplicates. It then sorts the children by
 * ascending cardinality and hands a copy of that array to the private constructor. The node keeps
 * its children in that order, and both its cached hash and its equality depend on the key and on
 * the children position by position. toBuilder feeds the children, key, cost and cardinality back
 * into a fresh builder so a changed node can be derived.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NaryJoinPlanNodeImpl extends AbstractPlanNode implements NaryJoinPlanNode {
    
    /**
     * Children in the order fixed at construction; builder-made nodes hold them sorted by
     * ascending cardinality, and hashing and equality compare them position by position.
     */
    private final PlanNode[] mChildNodes;
    /**
     * Variable id the children are joined on; it alone decides the sort type this node reports.
     */
    private final int mJoinKey;
    /**
     * Hash computed once from the key and the child array; it stays correct only while that array
     * is not modified after construction.
     */
    private final int mHash;

    /**
     * Copy constructor: the child array is copied, so the new node owns its own array, but the
     * child nodes inside it are the same objects as in the source.
     */
    NaryJoinPlanNodeImpl(final NaryJoinPlanNodeImpl theNode) {
        super(theNode);
        mJoinKey = theNode.getJoinKey();
        mChildNodes = Arrays.copyOf(theNode.getChildNodesAsArray(), theNode.getChildNodesAsArray().length);        
        mHash = getHashCode(mJoinKey, mChildNodes);
    }

    /**
     * Takes the child array as given without copying, so the caller hands over an array that
     * nobody else changes; createNode passes a fresh copy for this reason.
     */
    private NaryJoinPlanNodeImpl(final boolean hasDups,
                                 final double cost,
                                 final Cardinality cardinality,
                                 final ImmutableSet<Integer> theSubjVars,
                                 final ImmutableSet<Integer> thePredVars,
                                 final ImmutableSet<Integer> theObjVars,
                                 final ImmutableSet<Integer> theCtxVars,
                                 final ImmutableSet<Integer> theAssuredVars,
                                 final ImmutableSet<Integer> theAllVars,
                                 final PlanNode[] theChildNodes,
                                 final int theJoinKey) {
        super(hasDups, cost, cardinality, theSubjVars, thePredVars, theObjVars, theCtxVars, theAssuredVars, theAllVars);
        mJoinKey = theJoinKey;
        mChildNodes = theChildNodes;
        mHash = getHashCode(mJoinKey, mChildNodes);
    }
    
    /**
     * HashCodeBuilder appends array elements in order, so the same children in another order give
     * a different hash, which matches the order-sensitive Arrays.equals used in equals.
     */
    private int getHashCode(final int theJoinKey,
                            final PlanNode[] theChildNodes) {
        return new HashCodeBuilder()
            .append(theJoinKey)            
            .append(theChildNodes)
            .hashCode();
    }   

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getChildNodes()
     */
    @Override
    public Collection<? extends PlanNode> getChildNodes() {    	
        // Fixed-size list view over the internal array, not a copy; setting an element through it
        // would change the node's children while the cached hash stays the same.
        return Arrays.asList(mChildNodes);
    }
    
    /**
     * Returns the internal array itself; equals and the copy constructor read it, and callers must
     * treat it as read only.
     */
    public PlanNode[] getChildNodesAsArray() {    	
        return mChildNodes;
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getSortType()
     */
    @Override
    public SortType getSortType() {
        // Reported as sorted on the join key alone, whatever sort types the children have.
        return SortType.by(mJoinKey);
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getType()
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.NaryJoin;
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#accept(PlanNodeVisitor)
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }
    
    @Override
    public PlanNode copy() {
        return new NaryJoinPlanNodeImpl(this);
    }

    /**
     * @see com.selrobex.drasator.plan.JoinPlanNode#getJoinKey()
     */
    @Override
    public int getJoinKey() {
        return mJoinKey;
    }

    /**
     * @see com.selrobex.drasator.plan.JoinPlanNode#getJoinType()
     */
    @Override
    public JoinType getJoinType() {
        return JoinType.Merge;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#toBuilder()
     */
    @Override
    public NaryJoinPlanNodeBuilder toBuilder() {
        // Only children, key, cost and cardinality go back into the builder; the variable sets and
        // duplicates flag are recomputed from the children when the builder creates the node.
        return
            new NaryJoinPlanNodeBuilderImpl()
                .children(getChildNodes())
                .joinKey(getJoinKey())
                .cost(getCost())
                .cardinality(getCardinality());
    }
    
    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#canEquals(java.lang.Object)
     */
    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof NaryJoinPlanNodeImpl;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#hashCode()
     */
    @Override
    public int hashCode() {
        return mHash;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object theObj) {
        // The cast is reached only after super.equals succeeds; after that, the join key and the
        // children, compared in order, must also match.
        if (super.equals(theObj)) {
            NaryJoinPlanNodeImpl aNode = (NaryJoinPlanNodeImpl) theObj;
            
            return
                mJoinKey == aNode.getJoinKey() &&
                Arrays.equals(mChildNodes, aNode.getChildNodesAsArray());
        }
        else {
            return false;
        }
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#toString()
     */
    @Override
    public String toString() {
        return "NaryMergeJoin (key="+mJoinKey + " card=" + getCardinality()+ " cost="+ getCost()+")";
    }

    /**
     * Mutable builder that collects children and a join key; cost and cardinality come from the
     * inherited builder state and pass through unchanged rather than being derived from the
     * children.
     */
    static class NaryJoinPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<NaryJoinPlanNode>
            implements NaryJoinPlanNodeBuilder {

        private PlanNode[] mChildNodes;
        private int mJoinKey;        

        @Override
        public NaryJoinPlanNodeBuilderImpl children(final Iterable<? extends PlanNode> theChildren) {
            // Copies the iterable into a new array, so the in-place sort in createNode leaves the
            // caller's collection untouched.
            mChildNodes = Lists.newArrayList(theChildren).toArray(new PlanNode[Iterables.size(theChildren)]);
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.NaryJoinPlanNode.NaryJoinPlanNodeBuilder#getChildNodes()
         */
        @Override
        public Collection<PlanNode> getChildNodes() {
            return Lists.newArrayList(mChildNodes);
        }

        /**
         * Stores the given array without copying; createNode sorts this array in place, so the
         * caller's array ends up reordered.
         */
        public NaryJoinPlanNodeBuilderImpl children(final PlanNode[] theChildren) {
            mChildNodes = theChildren;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.NaryJoinPlanNode.NaryJoinPlanNodeBuilder#joinKey(int)
         */
        @Override
        public NaryJoinPlanNodeBuilderImpl joinKey(final int theJoinKey) {
            mJoinKey = theJoinKey;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.NaryJoinPlanNode.NaryJoinPlanNodeBuilder#joinType(com.selrobex.drasator.plan.JoinPlanNode.JoinType)
         */
        @Override
        public NaryJoinPlanNodeBuilderImpl joinType(final JoinType theJoinType) {
            // Accepts only Merge and records nothing, because the node always reports
            // JoinType.Merge; any other type raises IllegalArgumentException.
            if (theJoinType != JoinType.Merge) {
                throw new IllegalArgumentException("Only merge n-ary joins are supported");
            }
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.AbstractPlanNodeBuilder#createNode()
         */
        @Override
        protected NaryJoinPlanNode createNode() {
            
            // One set builder per variable category; ImmutableSet.Builder drops repeats, so a
            // variable shared by several children appears once in each union.
            ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

            boolean aHasDuplicates = false;

            // Fails with NullPointerException if no children were set; an empty array gives empty
            // variable sets and no duplicates.
            for (final PlanNode aChild : mChildNodes) {            	
                aSubjVars.addAll(aChild.getSubjectVars());
                aPredVars.addAll(aChild.getPredicateVars());
                aObjVars.addAll(aChild.getObjectVars());
                aCtxVars.addAll(aChild.getContextVars());

                aAssuredVars.addAll(aChild.getAssuredVars());
                aAllVars.addAll(aChild.getAllVars());
                
                // The node counts as having duplicates as soon as any single child has them.
                aHasDuplicates |= aChild.hasDuplicates();
            }
            
            // sort the children by ascending cardinality
            Arrays.sort(mChildNodes, (o1, o2) -> Doubles.compare(o1.getCardinality().value(), o2.getCardinality().value()));         

            // The children were sorted just above by ascending cardinality value with
            // Doubles.compare, so cardinalities 500, 20 and 100 end up in the order 20, 100, 500;
            // the object sort keeps ties in input order, and the copy keeps the node's array
            // separate from the builder's.
            return new NaryJoinPlanNodeImpl(aHasDuplicates,
                                            mCost,
                                            mCardinality,
                                            aSubjVars.build(),
                                            aPredVars.build(),
                                            aObjVars.build(),
                                            aCtxVars.build(),
                                            aAssuredVars.build(),
                                            aAllVars.build(),
                                            Arrays.copyOf(mChildNodes, mChildNodes.length),
                                            mJoinKey);
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl cost(final double theCost) {
            // These overrides only narrow the return type, so chained calls can still reach
            // builder-specific methods such as children and joinKey.
            return (NaryJoinPlanNodeBuilderImpl) super.cost(theCost);
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
            return (NaryJoinPlanNodeBuilderImpl) super.cardinality(theCardinality);
        }
    }
}

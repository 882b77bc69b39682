/*
 * Plan node that reads the results of a materialisation node under a renaming of variable ids.
 * Each variable set of the source is passed through the id map, ids absent from the map stay as
 * they are, and the source's duplicate flag is carried over. The nested builder takes either a
 * finished source node or a source builder, preferring the node, and hands the source's sets, the
 * map, cost and cardinality to the constructor. toBuilder goes the other way, starting from the
 * source node.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class ReusePlanNodeImpl extends AbstractPlanNode implements ReusePlanNode {

    private final MaterialisationPlanNode mSource;

    private final Map<Integer, Integer> mVarMap;

    ReusePlanNodeImpl(MaterialisationPlanNode theSource,
                      Map<Integer, Integer> theVarMap,
                      final ImmutableSet<Integer> theSubjVars,
                      final ImmutableSet<Integer> thePredVars,
                      final ImmutableSet<Integer> theObjVars,
                      final ImmutableSet<Integer> theCtxVars,
                      final ImmutableSet<Integer> theAssuredVars,
                      final ImmutableSet<Integer> theAllVars,
                      double theCost,
                      double theCardinality) {

        // The duplicate flag follows the source node, and each variable set is renamed through the
        // map before the base class stores it.
        super(theSource.hasDuplicates(),
              theCost,
              theCardinality,
              transform(theSubjVars, theVarMap),
              transform(thePredVars, theVarMap),
              transform(theObjVars, theVarMap),
              transform(theCtxVars, theVarMap),
              transform(theAssuredVars, theVarMap),
              transform(theAllVars, theVarMap));

        mSource = theSource;
        mVarMap = theVarMap;
    }

    /**
     * Shares the source node and the map with the original instead of copying them.
     */
    ReusePlanNodeImpl(ReusePlanNodeImpl theNode) {
        super(theNode);

        mSource = theNode.getSource();
        mVarMap = theNode.getVarMapping();
    }

    /**
     * Example: vars {1, 2} with map {1 to 5} give {5, 2}; with map {1 to 2} both ids land on 2 and
     * the result is {2}, so a set can shrink. The HashSet step gives the result no particular
     * order.
     */
    private static ImmutableSet<Integer> transform(final ImmutableSet<Integer> theVars, final Map<Integer, Integer> theVarMap) {
        Set<Integer> aVars = Sets.newHashSetWithExpectedSize(theVars.size());

        for(Integer aVar : theVars) {
            Integer aMapped = theVarMap.get(aVar);
            aVars.add(aMapped == null ? aVar : aMapped);
        }

        return ImmutableSet.copyOf(aVars);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Reuse;
    }

    @Override
    public Builder toBuilder() {
        // The source builder and the renamed sets are not carried over; a new build renames the
        // source's own sets again from the map.
        return new BuilderImpl().source(mSource).mapping(mVarMap).cost(getCost()).cardinality(getCardinality());
    }

    @Override
    public Map<Integer, Integer> getVarMapping() {
        return mVarMap;
    }

    @Override
    public MaterialisationPlanNode getSource() {
        return mSource;
    }

    @Override
    public ReusePlanNodeImpl copy() {
        return new ReusePlanNodeImpl(this);
    }

    /**
     * canEquals accepts any ReusePlanNode and rejects null, so the cast below cannot fail. The map
     * and the source are compared by reference first and then by equals, which lets both sides be
     * null.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (!canEquals(theObj)) {
            return false;
        }

        ReusePlanNode aNode = (ReusePlanNode) theObj;

        return super.equals(theObj) &&
               (mVarMap == aNode.getVarMapping() || (mVarMap != null && mVarMap.equals(aNode.getVarMapping()))) &&
               (mSource == aNode.getSource() || (mSource != null && mSource.equals(aNode.getSource())));
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ReusePlanNode;
    }

    @Override
    public String toString() {
        // Prints the source's identity hash instead of its text, which tells source instances
        // apart without printing the source itself.
        return "ReuseNode (" + mVarMap + ", source = " + System.identityHashCode(mSource) + " )";
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * mapping and source only store references, while cost and cardinality are kept by the base
     * builder.
     */
    static final class BuilderImpl extends AbstractPlanNodeBuilder<ReusePlanNode> implements ReusePlanNode.Builder {

        private MaterialisationPlanNode mSource = null;

        private MaterialisationPlanNode.Builder mSourceBuilder = null;

        private Map<Integer, Integer> mVarMap = null;

        @Override
        public Builder mapping(final Map<Integer, Integer> theMapping) {
            mVarMap = theMapping;
            return this;
        }

        @Override
        public Builder source(final MaterialisationPlanNode theSource) {
            mSource = theSource;
            return this;
        }

        @Override
        public Builder source(final MaterialisationPlanNode.Builder theSourceBuilder) {
            mSourceBuilder = theSourceBuilder;
            return this;
        }

        @Override
        public Map<Integer, Integer> getVarMapping() {
            return mVarMap;
        }

        @Override
        public MaterialisationPlanNode getSource() {
            return mSource;
        }

        @Override
        public MaterialisationPlanNode.Builder getSourceBuilder() {
            return mSourceBuilder;
        }

        /**
         * Uses mSource if set, otherwise builds the source from the source builder.
         */
        @Override
        protected ReusePlanNode createNode() {
            // A set source node wins over the source builder, which is built only when no node was
            // given. Example: with both set, mSource is used and the source builder is never
            // built.
            MaterialisationPlanNode aSource = mSource != null || mSourceBuilder == null ? mSource : mSourceBuilder.build();
            // The source's sets go in as they are, and the constructor renames them through the
            // map.
            return new ReusePlanNodeImpl(aSource, mVarMap,
                                         aSource.getSubjectVars(),
                                         aSource.getPredicateVars(),
                                         aSource.getObjectVars(),
                                         aSource.getContextVars(),
                                         aSource.getAssuredVars(),
                                         aSource.getAllVars(),
                                         getCost(),
                                         getCardinality());
        }

        @Override
        public BuilderImpl cardinality(double theCardinality) {
            // Narrows the base setter's return type so chained calls keep this builder's type.
            return (BuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        public BuilderImpl cost(double theCost) {
            return (BuilderImpl) super.cost(theCost);
        }
    }
}

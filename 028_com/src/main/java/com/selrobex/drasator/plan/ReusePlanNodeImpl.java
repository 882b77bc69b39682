/*
 * Reuses a materialised source's variables under a renaming and keeps the source and the mapping
 * for equality, copying and rebuilding. BuilderImpl.createNode reads every variable set from the
 * source node, and the constructor passes each set through transform before handing it to
 * AbstractPlanNode. The node therefore reports renamed variables while still pointing at the
 * unrenamed source.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReusePlanNodeImpl extends AbstractPlanNode implements ReusePlanNode {

    private final MaterialisationPlanNode mSource;

    private final Map<Integer, Integer> mVarMap;

    /**
     * The six variable sets are expected to be the source's own, unrenamed sets. Each is renamed
     * here, so passing already-renamed sets would apply the mapping twice.
     */
    ReusePlanNodeImpl(MaterialisationPlanNode source, Map<Integer, Integer> varMap,
                      ImmutableSet<Integer> subjVars,
                      ImmutableSet<Integer> predVars,
                      ImmutableSet<Integer> objVars,
                      ImmutableSet<Integer> ctxVars,
                      ImmutableSet<Integer> assuredVars,
                      ImmutableSet<Integer> allVars,
                      double cost,
                      Cardinality cardinality) {
        super(cost,
              cardinality,
              transform(subjVars, varMap),
              transform(predVars, varMap),
              transform(objVars, varMap),
              transform(ctxVars, varMap),
              transform(assuredVars, varMap),
              transform(allVars, varMap));
        mSource = source;
        mVarMap = varMap;
    }

    /**
     * The copy shares the same source node and mapping map instance with other rather than
     * duplicating them.
     */
    ReusePlanNodeImpl(ReusePlanNodeImpl other) {
        super(other);
        mSource = other.getSource();
        mVarMap = other.getVarMapping();
    }

    // Renames variables according to the mapping; unmapped variables are kept as is
    private static ImmutableSet<Integer> transform(ImmutableSet<Integer> vars, Map<Integer, Integer> varMap) {
        // Because the result is a set, two variables mapped to the same id merge. For example,
        // vars {1,2,3} with map {1→5, 2→3} yield {5,3}. varMap must be non-null whenever vars is
        // non-empty.
        Set<Integer> varSet = Sets.newHashSetWithExpectedSize(vars.size());
        for(Integer var : vars) {
            Integer mapped = varMap.get(var);
            varSet.add(mapped == null ? var : mapped);
        }
        return ImmutableSet.copyOf(varSet);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Reuse;
    }

    @Override
    public ReusePlanNode.Builder toBuilder() {
        // The builder receives the source node and the original mapping, not the renamed sets, so
        // build renames the source's variables again from scratch and reproduces this node's
        // variables.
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

    @Override
    public boolean equals(Object theObj) {
        // Any ReusePlanNode can be equal, not only this class. super.equals checks the shared
        // plan-node state, and the mapping and source must also match.
        if(!canEquals(theObj)) {
            return false;
        }

        ReusePlanNode that = (ReusePlanNode) theObj;

        return super.equals(theObj)
               && Objects.equals(mVarMap, that.getVarMapping())
               && Objects.equals(mSource, that.getSource());
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ReusePlanNode;
    }

    @Override
    public String toString() {
        // The source is shown by identity hash rather than by content, so two equal but distinct
        // sources print differently.
        return "ReuseNode (" + mVarMap + ", source = " + System.identityHashCode(mSource) + " )";
    }

    @Override
    public void accept(final PlanNodeVisitor thePlanNodeVisitor) {
        thePlanNodeVisitor.visit(this);
    }

    static final class BuilderImpl extends AbstractPlanNodeBuilder<ReusePlanNode> implements ReusePlanNode.Builder {

        private MaterialisationPlanNode mSource = null;

        private MaterialisationPlanNode.Builder mSourceBuilder = null;

        private Map<Integer, Integer> mVarMap = null;

        @Override
        public ReusePlanNode.Builder mapping(Map<Integer, Integer> mapping) {
            this.mVarMap = mapping;
            return this;
        }

        @Override
        public ReusePlanNode.Builder source(MaterialisationPlanNode source) {
            this.mSource = source;
            return this;
        }

        @Override
        public ReusePlanNode.Builder source(MaterialisationPlanNode.Builder sourceBuilder) {
            this.mSourceBuilder = sourceBuilder;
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
         * Only mSource is read here, so a source must be set through
         * source(MaterialisationPlanNode) before building. A builder stored by the other source
         * overload is not used, and a null mSource fails at the first getter call.
         */
        @Override
        protected ReusePlanNode createNode() {
            return new ReusePlanNodeImpl(mSource,
                                         mVarMap,
                                         mSource.getSubjectVars(),
                                         mSource.getPredicateVars(),
                                         mSource.getObjectVars(),
                                         mSource.getContextVars(),
                                         mSource.getAssuredVars(),
                                         mSource.getAllVars(),
                                         getCost(),
                                         getCardinality());
        }

        /**
         * The casts narrow the inherited setters' return type so a chain can continue with mapping
         * and source calls.
         */
        @Override
        public BuilderImpl cardinality(Cardinality theCardinality) {
            return (BuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        public BuilderImpl cost(double theCost) {
            return (BuilderImpl) super.cost(theCost);
        }

    }

}

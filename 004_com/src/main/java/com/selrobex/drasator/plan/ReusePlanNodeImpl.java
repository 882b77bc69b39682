/*
 * Represents a plan step that reads back the output of an already materialised source node under a
 * renaming of its variables. The constructor passes each of the six variable sets through the
 * mapping before handing them to the base node, takes the duplicate flag from the source, and
 * takes cost and cardinality from the caller. The nested builder holds either a source node or a
 * source builder, plus the mapping, and reads the source's sets when it builds. Equality combines
 * base-node state with the mapping and the source.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReusePlanNodeImpl extends AbstractPlanNode implements ReusePlanNode {

	/**
	 * Material reuses reference the source node
	 */
	private final MaterialisationPlanNode mSource;

    /**
     * This is the variable mapping between the source and the reuse (target)
     */
	private final Map<Integer, Integer> mVarMap;

	ReusePlanNodeImpl(MaterialisationPlanNode theSource, Map<Integer, Integer> theVarMapping,
                      ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars,
                      ImmutableSet<Integer> theCtxVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars,
                      double theCost, Cardinality theCardinality) {
		// Duplicates come from the source rather than from a parameter. Every variable set goes
		// through the same mapping, so the renamed sets stay consistent with each other.
		super(theSource.hasDuplicates(), theCost, theCardinality, transform(theSubjVars, theVarMapping), transform(thePredVars, theVarMapping),
		      transform(theObjVars, theVarMapping), transform(theCtxVars, theVarMapping), transform(theAssuredVars, theVarMapping),
		      transform(theAllVars, theVarMapping));

		mSource = theSource;
		mVarMap = theVarMapping;
	}

    /**
     * The copy shares the same source node and mapping object with the original; the superclass
     * constructor carries over the base-node state.
     */
    ReusePlanNodeImpl(ReusePlanNodeImpl theNode) {
        super(theNode);
        mSource = theNode.getSource();
        mVarMap = theNode.getVarMapping();
    }

    // Maps each variable through the mapping, keeping unmapped variables as they are.
    private static ImmutableSet<Integer> transform(ImmutableSet<Integer> theVars,
                                                   Map<Integer, Integer> theVarMap) {
        // Example: vars {1, 2} with mapping {1→5} gives {5, 2}. Distinct variables that land on
        // the same name collapse, so {1, 2} with mapping {1→2} gives {2}, and the result can be
        // smaller than the input.
        Set<Integer> aVars = Sets.newHashSetWithExpectedSize(theVars.size());
        Iterator<Integer> aIterator = theVars.iterator();
        while (aIterator.hasNext()) {
            Integer aVar = aIterator.next();
            // A null lookup means the variable has no entry, so it keeps its own name.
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
	public ReusePlanNode.Builder toBuilder() {
		// The variable sets and the duplicate flag are not put in the builder, because createNode
		// recomputes them from the source and the mapping.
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
    public ReusePlanNodeImpl copy(){
        return new ReusePlanNodeImpl(this);
    }

	@Override
	public boolean equals(Object theObj) {
        if (!canEquals(theObj))
            return false;

        // canEquals accepts any ReusePlanNode, so the other node is read through its interface
        // getters rather than its fields.
        ReusePlanNode aNode = (ReusePlanNode) theObj;

        return super.equals(theObj) && Objects.equals(mVarMap, aNode.getVarMapping()) && Objects.equals(mSource, aNode.getSource());
	}

    @Override
	protected boolean canEquals(final Object other) {
		return other instanceof ReusePlanNode;
	}

	@Override
	public String toString() {
		// The source appears only as its identity hash. This tells different source objects apart
		// without printing their subtrees.
		return "ReuseNode (" + mVarMap + ", source = " + System.identityHashCode(mSource)+" )";
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}


    final static class BuilderImpl extends AbstractPlanNodeBuilder<ReusePlanNode> implements ReusePlanNode.Builder {

		private MaterialisationPlanNode mSource = null;
		/**
		 * Consulted only when no source node is set; createNode builds it at that point.
		 */
		private MaterialisationPlanNode.Builder mSourceBuilder = null;

		private Map<Integer, Integer> mVarMap = null;

		@Override
		public ReusePlanNode.Builder mapping(Map<Integer, Integer> theMapping) {
			mVarMap = theMapping;
			return this;
		}

		@Override
		public ReusePlanNode.Builder source(MaterialisationPlanNode theSource) {
			mSource = theSource;
			return this;
		}

		@Override
		public ReusePlanNode.Builder source(MaterialisationPlanNode.Builder theSourceBuilder) {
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

		@Override
		protected ReusePlanNode createNode() {
			// mSource is used if set, otherwise the source is built from the source builder. The
			// source's sets are renamed in the constructor.
			MaterialisationPlanNode aSource = mSource != null || mSourceBuilder == null ? mSource : mSourceBuilder.build();
			// A source or a source builder must be set before building, because the source's
			// variable sets are read here.
			return new ReusePlanNodeImpl(aSource, mVarMap,
		                                 aSource.getSubjectVars(), aSource.getPredicateVars(), aSource.getObjectVars(), aSource.getContextVars(),
		                                 aSource.getAssuredVars(), aSource.getAllVars(), getCost(), getCardinality());
		}

		@Override
		public BuilderImpl cardinality(Cardinality theCardinality) {
			// Narrows the return type so that chained calls keep the BuilderImpl type.
			return (BuilderImpl) super.cardinality(theCardinality);
		}

		@Override
		public BuilderImpl cost(double theCost) {
			return (BuilderImpl) super.cost(theCost);
		}
	}
}

package com.selrobex.drasator.plan;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A base class for plan visitors that need to be aware of materialisation nodes. Typically those are places that need to
 * handle Materialisation & related nodes in a special way and normal transformation is not enough.
 * <p>
 * E.g. a visitor with a default implementation for visit(MaterialisationPlanNode) may transform several MaterialisationNodes to
 * different nodes. Thus, their reusages will no longer be valid. Or even a visitor with a MaterialisationNode as a root will have
 * no result return for the root node.
 * <p>
 * Another place is the nested plans, in case of UpdatePlanNode, ConstructPlanNode, FromRewritingVisitor: if we transform a plan first, then
 * the non transformed/copied materialisations (id's) will be left inside the nested plans. To handle this we need to keep the context -
 * references to the visited materialisations.
 * <p>
 * So the materialisations-aware visitor should keep the linking between a materialisation and its transforms, so that one can call
 * transform(MaterialisationPlanNode) any number of times and its reuses modifications are made on top of the latest transform and
 * subsequent visits to reuses are transformed to the latest transform.
 * <p>
 */
public abstract class MaterialisationAwareTransformingPlanVisitor extends TransformingPlanNodeVisitor {

	/** Materialisations transformations map: materialisation -> it's latest transform */
	final Map<Integer, MaterialisationPlanNode> mMaterialisationNodes = Maps.newHashMap();

	/**
	 * Transforms all the nodes of the argument plan (starting from the root downwards)
	 * @param theNode the plan to traverse and transformed
	 * @return the result IF computed - if a materialisation is the input root node, then nothing will be returned, even after transformation
	 */
	public PlanNode transform(PlanNode theNode) {

		// Visiting fills mMaterialisationNodes. Reuse nodes met during the walk resolve against
		// it.
		theNode.accept(this);

		// clean the visited materialisations
		mMaterialisationNodes.clear();

		return super.getNode();
	}

	@Override
	protected final PlanNode transform(MaterialisationPlanNode theNode) {
		// Keying by identity means each materialisation instance is transformed once. Every later
		// visit, and every reuse of it, gets that same result.
		Integer aKey = System.identityHashCode(theNode);
		MaterialisationPlanNode aAlreadyTransformed = mMaterialisationNodes.get(aKey);
		if (aAlreadyTransformed == null) {
			aAlreadyTransformed = transformMaterialisationNode(theNode);
			mMaterialisationNodes.put(aKey, aAlreadyTransformed);
		}
		return aAlreadyTransformed;
	}

	@Override
	protected ReusePlanNode transform(ReusePlanNode theNode) {
		// A reuse may be visited before its materialisation. Transforming the source here and
		// caching it makes the later visit return the same instance.
		Integer aKey = System.identityHashCode(theNode.getSource());
		MaterialisationPlanNode aTransformedSource = mMaterialisationNodes.get(aKey);
		if (aTransformedSource == null) {
			aTransformedSource = transformMaterialisationNode(theNode.getSource());
			mMaterialisationNodes.put(aKey, aTransformedSource);
		}
		// Reference comparison: an untransformed source keeps the existing reuse node and skips
		// rebuilding it.
		if (aTransformedSource == theNode.getSource()) {
			// no change
			return transformReuseNode(theNode);
		}
		else {
			// different source, make a new instance of the reuse node
			return transformReuseNode(theNode.toBuilder().source(aTransformedSource));
		}
	}

	/**
	 * Hook for subclasses when the source is unchanged. By default the node is kept as is.
	 */
	protected ReusePlanNode transformReuseNode(ReusePlanNode theNode) {
		return theNode;
	}

	/**
	 * Hook for subclasses when the source changed. By default the builder, already pointing at the
	 * new source, is built.
	 */
	protected ReusePlanNode transformReuseNode(ReusePlanNode.Builder theBuilder) {
		return theBuilder.build();
	}

	/**
	 * Transforms the MaterialisationNode
	 * @param theNode the original Materialisation
	 * @return the new MaterialisationPlanNode
	 */
	protected MaterialisationPlanNode transformMaterialisationNode(MaterialisationPlanNode theNode) {
		// The cast requires unaryTransform to return a MaterialisationPlanNode for this input.
		return (MaterialisationPlanNode)unaryTransform(theNode);
	}


}

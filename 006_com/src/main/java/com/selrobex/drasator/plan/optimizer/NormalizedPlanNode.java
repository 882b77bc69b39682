/*
 * Holds a plan node together with its canonical form and a map from normalized to original
 * variable ids, and compares instances by value over all three.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Objects;

import java.util.Map;

public final class NormalizedPlanNode {

	private final PlanNode mNode;

	private final Map<Integer, Integer> mNormalizedToOriginalMapping;

	private final PlanNode mCanonicalNode;

	NormalizedPlanNode(PlanNode theNode,
					   PlanNode theCanonicalNode,
					   Map<Integer, Integer> theNormalizedToOriginalMapping) {
		mNode = theNode;
		mCanonicalNode = theCanonicalNode;
		// The map is stored as passed, without a copy, so changing it afterwards changes hashCode
		// and equals.
		mNormalizedToOriginalMapping = theNormalizedToOriginalMapping;
	}

	public PlanNode getPlanNode() {
		return mNode;
	}

	public PlanNode getCanonicalPlanNode() {
		return mCanonicalNode;
	}

	public Map<Integer, Integer> getNormalizedToOriginalMapping() {
		return mNormalizedToOriginalMapping;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields that equals compares, so equal instances hash alike.
		return Objects.hashCode(mNode, mCanonicalNode, mNormalizedToOriginalMapping);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NormalizedPlanNode other = (NormalizedPlanNode) obj;
		// Comparing hash codes first rejects most unequal pairs cheaply; the field checks still
		// decide, so a hash collision does not make two instances equal.
		return hashCode() == other.hashCode()
				&& Objects.equal(mNode, other.getPlanNode())
				&& Objects.equal(mCanonicalNode, other.getCanonicalPlanNode())
				&& Objects.equal(mNormalizedToOriginalMapping, other.getNormalizedToOriginalMapping());
	}

	@Override
	public String toString() {
		// Leaves out the canonical node, and throws NullPointerException if the node or the map is
		// null.
		return mNode.toString() + " - " + mNormalizedToOriginalMapping.toString();
	}
}

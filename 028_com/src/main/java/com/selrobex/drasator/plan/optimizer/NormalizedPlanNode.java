package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Objects;

import java.util.Map;

/**
 * Represents a normalized plan node
 * <p>
 * A normalized node wrapper holds a reference to
 *</p><p>
 * {@link #mNode} The original ScanNode before normalization.
 * </p><p>
 * {@link #mCanonicalNode} The canonical (normalized) version of the original node.
 * </p><p>
 * {@link #mNormalizedToOriginalMapping} Mapping between the normalized and the original variable IDs
 * caused by the normalization.
 * </p>
 *
 */
public final class NormalizedPlanNode {

    /**
     * The original ScanNode before normalization.
     *
     */
    private final PlanNode mNode;

    /**
     * Mapping between the normalized and the original variable IDs caused by the normalization.
     *
     */
    private final Map<Integer, Integer> mNormalizedToOriginalMapping;

    /**
     * The canonical (normalized) version of the original node.
     */
    private final PlanNode mCanonicalNode;

    /**
     * The mapping is stored without copying; changing it afterwards changes hashCode and equality.
     */
    NormalizedPlanNode(final PlanNode theNode, final PlanNode theCanonicalNode, Map<Integer, Integer> theNormalizedToOriginalMapping) {
        mNode = theNode;
        mCanonicalNode = theCanonicalNode;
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
        // Covers all three fields used by equals, keeping the two consistent.
        return Objects.hashCode(mNode, mCanonicalNode, mNormalizedToOriginalMapping);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NormalizedPlanNode other = (NormalizedPlanNode) obj;

        // The hash comparison rejects most unequal nodes early; it is recomputed on every call,
        // not cached.
        return hashCode() == other.hashCode()
               && Objects.equal(mNode, other.getPlanNode())
               && Objects.equal(mCanonicalNode, other.getCanonicalPlanNode())
               && Objects.equal(mNormalizedToOriginalMapping, other.getNormalizedToOriginalMapping());
    }

    @Override
    public String toString() {
        // The canonical node is left out of the text.
        return mNode.toString() + " - " + mNormalizedToOriginalMapping.toString();
    }
}

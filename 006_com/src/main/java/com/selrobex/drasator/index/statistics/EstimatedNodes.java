/*
 * Groups plan nodes with a cardinality estimate for the group, keeping the nodes in a
 * DisjointSetUnion that is also exposed as a plain Set. A group is built either from a list of
 * nodes or by joining the node sets of several other groups, then grown in place by add and
 * addAll. The cardinality is never computed from the nodes: every constructor and mutator takes it
 * from the caller and stores it as given.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.DisjointSetUnion;
import com.selrobex.common.collect.Iterables2;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Set;

/**
 * <p>Contains a group of plan nodes along with an estimate of the cardinality of the group.</p>
 */
class EstimatedNodes {

    /**
     * The set of nodes in this group.
     */
    private DisjointSetUnion<PlanNode> mNodes;

    /**
     * Caller-supplied estimate; add and addAll overwrite it, but only in the cases described on
     * those methods.
     */
    private double mCardinality;

    EstimatedNodes(final Iterable<? extends PlanNode> theNodes, final double theCardinality) {
        this(DisjointSetUnion.from(theNodes), theCardinality);
    }

    public EstimatedNodes(final Collection<EstimatedNodes> theParts, final double theCardinality) {
        // Each part contributes only its node set to the union; the parts' own cardinalities are
        // dropped and theCardinality is stored instead.
        this(DisjointSetUnion.<PlanNode>union(Iterables2.transform(theParts, new Function<EstimatedNodes, Set<PlanNode>>() {
            @Override
            public Set<PlanNode> apply(final EstimatedNodes theEstimatedPart) {
                return theEstimatedPart.getNodes();
            }
        })), theCardinality);
    }

    private EstimatedNodes(final DisjointSetUnion<PlanNode> theNodes, final double theCardinality) {
        mNodes = theNodes;
        mCardinality = theCardinality;
    }

    public double getCardinality() {
        return mCardinality;
    }

    public Set<PlanNode> getNodes() {
        return mNodes;
    }

    public boolean contains(final PlanNode theNode) {
        return mNodes.contains(theNode);
    }

    public int size() {
        return mNodes.size();
    }

    /**
     * A one-node part goes through add, so the estimate changes only if that node is new. A part
     * with several nodes is merged and the estimate replaced even when every node was already
     * present. An empty part changes nothing.
     */
    void addAll(final EstimatedNodes thePart, final double theCardinality) {
        if (thePart.getNodes().size() == 1) {
            add(thePart.getNodes().iterator().next(), theCardinality);
        }
        else if (thePart.getNodes().size() > 1) {
            // The merge result replaces mNodes, which is why the field is not final.
            mNodes = DisjointSetUnion.merge(mNodes, thePart.mNodes);
            mCardinality = theCardinality;
        }
    }

    void add(final PlanNode theNode, final double theCardinality) {
        // Re-adding a node already in the group keeps the old estimate.
        if (mNodes.add(theNode)) { // true if element didn't already exist.
            mCardinality = theCardinality;
        }
    }

    @Override
    public String toString() {
        // Produces a cardinality line followed by one line per node.
        final StringBuffer aBuf = new StringBuffer();
        aBuf.append("Cardinality: ").append(String.valueOf(mCardinality)).append("\n");
        for (final PlanNode aNode : mNodes) {
            aBuf.append(aNode.toString()).append("\n");
        }

        return aBuf.toString();

    }


}

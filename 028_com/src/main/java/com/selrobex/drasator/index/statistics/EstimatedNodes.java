/*
 * Groups plan nodes with one cardinality estimate for them. The node set compares members by
 * reference, so two equal but distinct PlanNode objects are kept apart. Parts can be unioned at
 * construction or later through add(), which replaces the cardinality rather than combining it.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

class EstimatedNodes {
    /**
     * Identity-based set: membership in contains() is decided by ==, not equals().
     */
    private Set<PlanNode> mNodes = Sets.newIdentityHashSet();

    private Cardinality mCardinality;

    EstimatedNodes(Iterable<? extends PlanNode> theNodes, Cardinality theCardinality) {
        mCardinality = theCardinality;
        theNodes.forEach(mNodes::add);
    }

    EstimatedNodes(Collection<EstimatedNodes> theParts, Cardinality theCardinality) {
        mCardinality = theCardinality;
        // Unions the node sets of all parts; a node present in several parts is stored once.
        theParts.stream().flatMap(p -> p.getNodes().stream()).forEach(mNodes::add);
    }

    public Cardinality getCardinality() {
        return mCardinality;
    }

    public Set<PlanNode> getNodes() {
        // Returns the live internal set, so changes made by callers alter this group.
        return mNodes;
    }

    public boolean contains(PlanNode theNode) {
        return mNodes.contains(theNode);
    }

    public int size() {
        return mNodes.size();
    }

    void add(EstimatedNodes thePart, Cardinality theCardinality) {
        mNodes.addAll(thePart.getNodes());
        // The new cardinality replaces the old one; the caller supplies the estimate for the
        // enlarged group.
        mCardinality = theCardinality;
    }

    @Override
    public String toString() {
        StringBuilder aBuf = new StringBuilder();
        aBuf.append("Cardinality: ").append(String.valueOf(mCardinality)).append("\n");
        for (PlanNode aNode : mNodes) {
            aBuf.append(aNode.toString()).append("\n");
        }
        return aBuf.toString();
    }
}

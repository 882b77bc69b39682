package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * A class which wraps the actual plan node and maintains extra bookkeeping information.
 *
 */
class NodeWrapper {

    /**
     * The PlanNode
     */
    final PlanNode node;

    /**
     * A reference to the shared prefix.
     */
    private final Iterable<OrderLabel> prefix;

    /**
     * The path which is specific to this node and not in the prefix.
     */
    private final List<OrderLabel> uniquePath;

    /**
     * Mapping from non-canonical to canonical index of a node. This is used
     * to unify indexes.
     */
    Map<Integer, Integer> varMap;

    /**
     * The prefix is held by reference and may be shared; only uniquePath grows. varMap stays null
     * until assigned.
     */
    NodeWrapper(final PlanNode theNode, final Iterable<OrderLabel> thePrefix) {
        this.uniquePath = Lists.newLinkedList();
        this.node = theNode;
        this.prefix = thePrefix;
    }

    /**
     * Returns the entire path.
     */
    Iterable<OrderLabel> path() {
        // The concatenation is a live view, so later addToPath calls show up in a path already
        // returned.
        return Iterables.concat(prefix, uniquePath);
    }

    /**
     * Appends the provided order to the path.
     */
    void addToPath(final ORDER theOrder) {
        uniquePath.add(new OrderLabel(theOrder));
    }
}

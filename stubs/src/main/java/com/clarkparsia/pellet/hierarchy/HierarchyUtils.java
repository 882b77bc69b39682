// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.HierarchyUtils
package com.clarkparsia.pellet.hierarchy;

import com.clarkparsia.pellet.hierarchy.impl.DefaultHierarchy;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Operations on hierarchies.
 */
public final class HierarchyUtils {

    private HierarchyUtils() {
    }

    /**
     * @return the node itself and all the nodes above it
     */
    public static <T> Set<HierarchyNode<T>> ancestors(final HierarchyNode<T> theNode) {
        final Set<HierarchyNode<T>> aResult = new LinkedHashSet<>();
        final Deque<HierarchyNode<T>> aQueue = new ArrayDeque<>();
        aQueue.add(theNode);
        while (!aQueue.isEmpty()) {
            final HierarchyNode<T> aNode = aQueue.poll();
            if (aResult.add(aNode)) {
                aQueue.addAll(aNode.getSupers());
            }
        }
        return aResult;
    }

    /**
     * @return the nodes above (or at) the nodes of all the given elements that have no other such node below them
     */
    public static <T> Collection<HierarchyNode<T>> lowestCommonAncestors(final Hierarchy<T> theHierarchy, final List<T> theElements) {
        Set<HierarchyNode<T>> aCommon = null;
        for (T aElement : theElements) {
            final HierarchyNode<T> aNode = theHierarchy.get(aElement);
            if (aNode == null) {
                continue;
            }
            final Set<HierarchyNode<T>> aAncestors = ancestors(aNode);
            if (aCommon == null) {
                aCommon = aAncestors;
            }
            else {
                aCommon.retainAll(aAncestors);
            }
        }
        if (aCommon == null) {
            return new LinkedHashSet<>();
        }
        final Set<HierarchyNode<T>> aAll = aCommon;
        // keep the common ancestors that are above no other common ancestor
        return aAll.stream()
                   .filter(aNode -> aAll.stream().noneMatch(aOther -> aOther != aNode && ancestors(aOther).contains(aNode)))
                   .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Merges the nodes that lie on a cycle of the hierarchy into one node, and drops the links to supers that are
     * reached through another super.
     */
    public static <T> void removeCycles(final Hierarchy<T> theHierarchy) {
        ((DefaultHierarchy<T>) theHierarchy).removeCycles();
    }
}

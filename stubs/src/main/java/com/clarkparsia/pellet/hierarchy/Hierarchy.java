// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.Hierarchy
package com.clarkparsia.pellet.hierarchy;

import java.util.Set;

/**
 * A hierarchy of elements, e.g. the classes of a knowledge base ordered by subsumption.
 */
public interface Hierarchy<T> extends Iterable<HierarchyNode<T>> {

    HierarchyNode<T> getTop();

    HierarchyNode<T> getBottom();

    /**
     * @return the node of the element, or null if the element is not in the hierarchy
     */
    HierarchyNode<T> get(T theElement);

    boolean contains(T theElement);

    /**
     * @param theElement an element of the hierarchy
     * @param theDirect only the nodes directly above or below
     * @param theDirection where to look
     * @return the elements of the nodes above (UP), below (DOWN) the element's, or of its own node (NONE)
     */
    Set<Set<T>> getRelated(T theElement, boolean theDirect, Direction theDirection);

    /**
     * Adds the element in a node of its own, below the top and above the bottom; nothing if it is in already.
     */
    void add(T theElement);

    /**
     * Puts the two elements, both in the hierarchy, in one node.
     */
    void addEquivalent(T theElement, T theOther);

    /**
     * Puts the node of the first element, both in the hierarchy, directly below the node of the second.
     */
    void addSubNodeOf(T theSub, T theSuper);
}

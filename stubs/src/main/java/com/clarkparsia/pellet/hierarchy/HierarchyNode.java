// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.HierarchyNode
package com.clarkparsia.pellet.hierarchy;

import java.util.Set;

/**
 * A node of a hierarchy: a set of equivalent elements, with the nodes directly above and below it, and data attached.
 */
public interface HierarchyNode<T> {

    /**
     * @return one element of the node, the representative one
     */
    T getElement();

    /**
     * @return the equivalent elements of the node
     */
    Set<T> getElements();

    Set<HierarchyNode<T>> getSupers();

    Set<HierarchyNode<T>> getSubs();

    boolean isTop();

    boolean isBottom();

    Object getData();

    void setData(Object theData);
}

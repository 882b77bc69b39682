// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.HierarchyNode
package com.clarkparsia.pellet.hierarchy;

import com.selrobex.common.base.DataKey;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A node of a hierarchy: a set of equivalent elements, with the nodes directly above and below it, and data attached
 * by key. Iterating a node gives its elements.
 */
public interface HierarchyNode<T> extends Iterable<T> {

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

    /**
     * Removes the direct link from this node down to the given node.
     */
    void removeSub(HierarchyNode<T> theSub);

    boolean isTop();

    boolean isBottom();

    /**
     * @return the data attached with the key, null if none is
     */
    <D> D getData(DataKey<D> theKey);

    <D> void setData(DataKey<D> theKey, D theData);

    /**
     * @return the data attached to the node, by key
     */
    Map<DataKey<?>, Object> getDataMap();

    @Override
    default Iterator<T> iterator() {
        return getElements().iterator();
    }
}

// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.impl.DefaultHierarchy
package com.clarkparsia.pellet.hierarchy.impl;

import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.selrobex.common.base.DataKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A hierarchy kept as a graph of nodes, each node holding equivalent elements and linked to the nodes directly above
 * and below it. The top node is above, and the bottom node below, every other node.
 */
public final class DefaultHierarchy<T> implements Hierarchy<T> {

    private final Map<T, Node<T>> mNodes = new LinkedHashMap<>();

    private final Node<T> mTop;

    private final Node<T> mBottom;

    public DefaultHierarchy(final T theTop, final T theBottom) {
        mTop = new Node<>(this, theTop);
        mBottom = new Node<>(this, theBottom);
        mNodes.put(theTop, mTop);
        mNodes.put(theBottom, mBottom);
        link(mBottom, mTop);
    }

    @Override
    public HierarchyNode<T> getTop() {
        return mTop;
    }

    @Override
    public HierarchyNode<T> getBottom() {
        return mBottom;
    }

    @Override
    public HierarchyNode<T> get(final T theElement) {
        return mNodes.get(theElement);
    }

    @Override
    public boolean contains(final T theElement) {
        return mNodes.containsKey(theElement);
    }

    @Override
    public Set<Set<T>> getRelated(final T theElement, final boolean theDirect, final Direction theDirection) {
        final Node<T> aNode = mNodes.get(theElement);
        final Set<Set<T>> aResult = new LinkedHashSet<>();
        if (aNode == null) {
            return aResult;
        }
        if (theDirection == Direction.NONE) {
            aResult.add(Collections.unmodifiableSet(aNode.mElements));
            return aResult;
        }
        final Set<Node<T>> aSeen = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<Node<T>> aQueue = new ArrayList<>(theDirection == Direction.UP ? aNode.mSupers : aNode.mSubs);
        while (!aQueue.isEmpty()) {
            final Node<T> aNext = aQueue.remove(0);
            if (aSeen.add(aNext)) {
                aResult.add(Collections.unmodifiableSet(aNext.mElements));
                if (!theDirect) {
                    aQueue.addAll(theDirection == Direction.UP ? aNext.mSupers : aNext.mSubs);
                }
            }
        }
        return aResult;
    }

    @Override
    public void add(final T theElement) {
        if (mNodes.containsKey(theElement)) {
            return;
        }
        final Node<T> aNode = new Node<>(this, theElement);
        mNodes.put(theElement, aNode);
        unlink(mBottom, mTop);
        link(aNode, mTop);
        link(mBottom, aNode);
    }

    @Override
    public void addEquivalent(final T theElement, final T theOther) {
        merge(node(theElement), node(theOther));
    }

    @Override
    public void addSubNodeOf(final T theSub, final T theSuper) {
        final Node<T> aSub = node(theSub);
        final Node<T> aSuper = node(theSuper);
        if (aSub == aSuper) {
            return;
        }
        link(aSub, aSuper);
        // the new super stands between the node and the top, and the node between the super and the bottom
        if (aSuper != mTop) {
            unlink(aSub, mTop);
        }
        if (aSub != mBottom) {
            unlink(mBottom, aSuper);
        }
    }

    /**
     * Merges the nodes of each cycle into one node, then keeps only the direct links.
     */
    public void removeCycles() {
        boolean aMerged = true;
        while (aMerged) {
            aMerged = false;
            for (Node<T> aNode : nodes()) {
                for (Node<T> aSuper : new ArrayList<>(aNode.mSupers)) {
                    if (aSuper != aNode && HierarchyUtils.ancestors(aSuper).contains(aNode)) {
                        merge(aNode, aSuper);
                        aMerged = true;
                        break;
                    }
                }
                if (aMerged) {
                    break;
                }
            }
        }
        for (Node<T> aNode : nodes()) {
            for (Node<T> aSuper : new ArrayList<>(aNode.mSupers)) {
                for (Node<T> aOther : aNode.mSupers) {
                    if (aOther != aSuper && HierarchyUtils.ancestors(aOther).contains(aSuper)) {
                        unlink(aNode, aSuper);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public Iterator<HierarchyNode<T>> iterator() {
        return new ArrayList<HierarchyNode<T>>(nodes()).iterator();
    }

    private Set<Node<T>> nodes() {
        final Set<Node<T>> aNodes = Collections.newSetFromMap(new IdentityHashMap<>());
        aNodes.addAll(mNodes.values());
        return aNodes;
    }

    private Node<T> node(final T theElement) {
        final Node<T> aNode = mNodes.get(theElement);
        if (aNode == null) {
            throw new IllegalArgumentException(theElement + " is not in the hierarchy");
        }
        return aNode;
    }

    /**
     * Moves the elements and links of the second node into the first (into the top or bottom if the second is one).
     */
    private void merge(Node<T> theInto, Node<T> theFrom) {
        if (theInto == theFrom) {
            return;
        }
        if (theFrom == mTop || theFrom == mBottom) {
            final Node<T> aSwap = theInto;
            theInto = theFrom;
            theFrom = aSwap;
        }
        for (T aElement : theFrom.mElements) {
            theInto.mElements.add(aElement);
            mNodes.put(aElement, theInto);
        }
        for (Node<T> aSuper : new ArrayList<>(theFrom.mSupers)) {
            unlink(theFrom, aSuper);
            if (aSuper != theInto) {
                link(theInto, aSuper);
            }
        }
        for (Node<T> aSub : new ArrayList<>(theFrom.mSubs)) {
            unlink(aSub, theFrom);
            if (aSub != theInto) {
                link(aSub, theInto);
            }
        }
    }

    private static <T> void link(final Node<T> theSub, final Node<T> theSuper) {
        theSub.mSupers.add(theSuper);
        theSuper.mSubs.add(theSub);
    }

    private static <T> void unlink(final Node<T> theSub, final Node<T> theSuper) {
        theSub.mSupers.remove(theSuper);
        theSuper.mSubs.remove(theSub);
    }

    private static final class Node<T> implements HierarchyNode<T> {

        private final DefaultHierarchy<T> mHierarchy;

        private final Set<T> mElements = new LinkedHashSet<>();

        private final Set<Node<T>> mSupers = Collections.newSetFromMap(new IdentityHashMap<>());

        private final Set<Node<T>> mSubs = Collections.newSetFromMap(new IdentityHashMap<>());

        private final Map<DataKey<?>, Object> mData = new HashMap<>();

        private Node(final DefaultHierarchy<T> theHierarchy, final T theElement) {
            mHierarchy = theHierarchy;
            mElements.add(theElement);
        }

        @Override
        public T getElement() {
            return mElements.iterator().next();
        }

        @Override
        public Set<T> getElements() {
            return Collections.unmodifiableSet(mElements);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Set<HierarchyNode<T>> getSupers() {
            return Collections.unmodifiableSet((Set) mSupers);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Set<HierarchyNode<T>> getSubs() {
            return Collections.unmodifiableSet((Set) mSubs);
        }

        @Override
        public void removeSub(final HierarchyNode<T> theSub) {
            if (theSub instanceof Node) {
                unlink((Node<T>) theSub, this);
            }
        }

        @Override
        public boolean isTop() {
            return this == mHierarchy.mTop;
        }

        @Override
        public boolean isBottom() {
            return this == mHierarchy.mBottom;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <D> D getData(final DataKey<D> theKey) {
            return (D) mData.get(theKey);
        }

        @Override
        public <D> void setData(final DataKey<D> theKey, final D theData) {
            mData.put(theKey, theData);
        }

        @Override
        public Map<DataKey<?>, Object> getDataMap() {
            return mData;
        }

        @Override
        public String toString() {
            return mElements.toString();
        }
    }
}

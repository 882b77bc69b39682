/*
 * Holds one trie node: an optional value, whose presence marks the node as the end of a stored
 * key, and children keyed by long in a map that is created only when the first child is added, so
 * leaf nodes carry no map.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.Arrays;
import java.util.Collections;

/**
 * Simple map based Trie node
 */
public class Node<T> {

    protected T value = null;

    protected LongObjectMap<Node<T>> children;

    protected long[] path = null;

    public Node() {

    }

    /**
     * Replaces any child already stored under key with a fresh empty node.
     */
    Node<T> addChild(final long key) {
        if (children == null) {
            children = new LongObjectHashMap<>();
        }

        Node<T> aChild = new Node<>();
        children.put(key, aChild);
        return aChild;
    }

    Node<T> getChild(final long key) {
        return (children == null) ? null : children.get(key);
    }

    /**
     * Drops the value and every child but leaves path as it was.
     */
    void clear() {
        value = null;
        if (children != null) {
            children.clear();
        }
    }

    /**
     * Returns an empty list when there is no map, so callers can iterate without a null check.
     */
    Iterable<LongObjectCursor<Node<T>>> getChildren() {
        return children == null ? Collections.emptyList() : children;
    }

    public T getValue() {
        return value;
    }

    public long[] getPath() {
        return path;
    }

    void setValue(final T value) {
        this.value = value;
    }

    void setPath(long[] path) {
        this.path = path;
    }

    boolean isObjectNode() {
        return value != null;
    }

    @Override
    public String toString() {
        return ((getValue() != null) ? getValue().toString() : "") + ((children == null) ? "" : Arrays.toString(children.keys().toArray()));
    }
}

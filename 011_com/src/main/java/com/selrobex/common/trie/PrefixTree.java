package com.selrobex.common.trie;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Tries support prefix matching operations over a set of long keys
 */

public abstract class PrefixTree<T> {
    /**
     * Returns the root of this Trie
     *
     * @return the root node of the trie
     */
    public abstract Node<T> getRoot();

    /**
     * Puts a sequence of keys with an associated value into the trie
     *
     * @param key   the sequence of keys for this value
     * @param value the value associated with the sequence of keys
     */
    public abstract boolean put(long[] key, final T value);

    /**
     * Returns the value associated with the key or null if none is available
     *
     * @param key the sequence of keys
     * @return the value associated with the key or null if none available
     */
    public abstract T get(final long[] key);

    /**
     * sorts the input key
     *
     * @param key input array
     * @return sorted array
     */
    protected long[] normalize(long[] key) {
        // Sorts the caller's array in place and returns that same array, so callers that index the
        // key afterwards see ascending order.
        Arrays.sort(key);
        return key;
    }

    /**
     * If one start node lies below another, the values under the lower one are collected once for
     * each.
     */
    public Collection<T> getAllMatchingValues(long[] key) {
        Collection<Node<T>> aFrontier = getMatchingStartNodes(key);
        List<T> aMatchingValues = Lists.newArrayList();

        for (Node<T> aNode : aFrontier) {
            traverse(aNode, aMatchingValues);
        }

        return aMatchingValues;
    }

    /**
     * Traverse a sub tree of the trie starting from a certain node
     */
    public void traverse(Node<T> start, Collection<T> terminals) {
        // With visited left null, markVisited accepts every node, so no repeat check is made
        // during this walk.
        Set<Node<T>> visited = null;
        Deque<Node<T>> todo = Queues.newArrayDeque();
        // Breadth-first: values come out level by level, and siblings come in the children map's
        // iteration order, not key order.
        todo.add(start);
        while (true) {
            Node<T> next = todo.poll();
            if (next == null) {
                break;
            }
            if (markVisited(visited, next)) {
                // Only object nodes add a value; intermediate nodes are only walked through.
                if (next.isObjectNode()) {
                    // Non intermediate nodes should always have a value
                    T value = getValue(next);
                    assert value != null; // debug aid
                    terminals.add(value);
                }

                for (LongObjectCursor<Node<T>> cursor : next.getChildren()) {
                    todo.add(cursor.value);
                }
            }
            else {
                assert false : "A cycle is detected in a trie";
            }
        }
    }

    /**
     * Subclasses may override this to change what traverse collects.
     */
    public T getValue(Node<T> node) {
        return node.getValue();
    }

    /**
     * Returns the starting node of the matching sub tree
     */
    public abstract Collection<Node<T>> getMatchingStartNodes(long[] key);

    /**
     * Visits each value in this trie which is a minimum super set of the given key.
     * <p>
     * A {@code A} is a minimum super set of {@code B} (with respect to this index) if and only if :
     * <ul>
     * <li> {@code A} is a superset of {@code B}</li>
     * <li> There is no set {@code C} which is in the index and is a subset of {@code A} and is a superset of
     * {@code B}</li>
     * </ul>
     * </p>
     *
     * @param key      the subset key which to find all the minimum supersets of
     * @param consumer the consumer for all the minimum supersets of the given key
     */
    public abstract void visitMinSupersets(long[] key, Consumer<Node<T>> consumer);

    /**
     * Visits each value in this trie which is a maximum subset of the given key
     *
     * @param key      the superset key which to find all the maximum subsets of
     * @param consumer the consumer for all the maximum subsets of the given key
     */
    public abstract void visitMaxSubsets(long[] key, Consumer<Node<T>> consumer);

    /**
     * Clears this trie
     */
    public void clear() {
        getRoot().clear();
    }

    /**
     * Helper to prevent loops in the trie
     */
    boolean markVisited(Set<Node<T>> visited, Node<T> aNext) {
        // Returns true when no set is kept; with a set, returns false for a node already seen.
        return visited == null || visited.add(aNext);
    }

    /**
     * Returns the number of values in the trie
     *
     * @return the number of values in the trie
     */
    public abstract long size();

    /**
     * Returns the number of nodes in the trie
     *
     * @return the number of nodes in the trie
     */
    public abstract long nodes();

    /**
     * Returns a list containing a copy of all the values in this trie
     *
     * @return a list containing a copy of all the values in this trie
     */
    public List<T> values() {
        List<T> values = Lists.newArrayList();
        traverse(getRoot(), values);

        // Holds only if every counted value is reachable from the root, and is checked only when
        // assertions are enabled.
        assert values.size() == size(); // Debug aid

        return values;
    }

    /**
     * Writes the trie data structure into the given writer in a human readable format.
     *
     * @param writer the place to output this tree
     *
     * @throws IOException if there is any issue while writing the contents of this trie
     */
    public abstract void print(Writer writer) throws IOException;

    /**
     * indent for display purposes
     * @param size depth for which to indent
     * @param writer where to write the data
     *
     * @throws IOException if writing fails
     */
    protected void indent(int size, Writer writer) throws IOException {
        // Writes one tab per level; a zero or negative size writes nothing.
        for (int i = 0; i < size; i++) {
            writer.write("\t");
        }
    }
}

/*
 * Stores values under arrays of long keys in a compressed prefix tree: keys are sorted, and each
 * node's full sequence is its parent's sequence, then the edge key it hangs under, then its own
 * subPath of elements with no branching. put and get both go through search, which walks the
 * sorted key and can stay on one node while consuming its subPath; put then stores on the node
 * reached, adds a child under it, or splits it with an intermediate node. The superset and subset
 * visits track each node's sequence length and report only the values at the best length.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * <a href="http://en.wikipedia.org/wiki/Radix_tree">Radix Tree</a> implementation, aka patricia trie or compact prefix tree.
 * In short this is a compressed prefix trie.
 */
public class RadixTree<T> extends PrefixTree<T> {

    private final RadixNode<T> root;

    /**
     * Number of nodes that hold a value; it rises only when put stores on a node that had none, so
     * replacing a value leaves it unchanged.
     */
    private long size;

    /**
     * Number of nodes created by put, root excluded; a split adds one for the intermediate node
     * and one more when a new leaf is also needed.
     */
    private long nodes;

    public RadixTree() {
        size = 0L;
        nodes = 0L;
        root = new RadixNode<>();
        // getChild, getAnyChild and lastInPath read path.length, so the root needs a non-null
        // array here.
        root.setPath(new long[0]); // starting with an empty path
    }

    @Override
    public Node<T> getRoot() {
        return root;
    }

    @Override
    public boolean put(final long[] key, final T value) {
        // A null value is what marks a node as having none, which size counting and traversal rely
        // on.
        Preconditions.checkNotNull(value);

        // search sorts key in place, so every index into key below refers to the sorted order.
        PathToNode<T> aSearchResult = search(key);

        RadixNode<T> aLastInTrie = aSearchResult.node;
        int pathLength = aSearchResult.path.size();
        // Exact hit: the whole key was consumed and it ended on the node's last element, not
        // partway through its subPath. For a node stored as edge 1 with subPath [2,3], key {1,2}
        // consumes two elements but ends at 2, not 3, so it goes to the split branch.
        if (aSearchResult.path.size() > 0 && key.length == aSearchResult.path.size() && aLastInTrie.lastInPath() == key[key.length - 1]) {
            // all the path has been re-created in the trie
            if(aLastInTrie.getValue() != null && value.equals(aLastInTrie.getValue())) {
                // Storing an equal value again changes nothing and reports false.
                return false;
            }

            if (!aLastInTrie.isObjectNode()) {
                size++;
            }

            aLastInTrie.setValue(value);
        }
        else {
            // we need to create a new node
            if (aLastInTrie.getSubPath().length == 0 ||
                aLastInTrie.lastInPath() == aSearchResult.path.get(aSearchResult.path.size()-1)) {
                // case 1 -
                int idx = aSearchResult.path.size();
                // Case 1: the match stopped at the end of the node's sequence, so the next
                // unmatched element becomes a new edge and the rest of the key becomes the new
                // node's subPath. Example: for an empty tree and key {1,2,3}, search returns the
                // root with nothing matched, so edge 1 is added with subPath [2,3].
                Node<T> newNode = aLastInTrie.addChild(key[idx]);
                nodes++;

                newNode.setValue(value);

                if (idx < key.length) {
                    newNode.setPath(Arrays.copyOfRange(key, idx + 1, key.length)); // idx + 1 because we already created a new node
                }

                size++;
            }
            else {
                // Case 2: the match ended inside this node's subPath or on its edge key, so the
                // node is split: an intermediate node takes the matched part and this node keeps
                // the rest.
                RadixNode<T> parent = (RadixNode<T>) aLastInTrie.getParent();
                // case 2 - we need to split an existing edge
                // failed at the middle/end of  the path
                RadixNode<T> intermediateNode = new RadixNode<>(); // intermediate node, before
                ++nodes;

                // initialize path to proper value
                int matchIdx = Arrays.binarySearch(aLastInTrie.getSubPath(), aSearchResult.path.get(pathLength-1));
                // binarySearch is negative when the last matched element is the node's edge key
                // rather than a subPath element, so the intermediate gets an empty subPath.
                if (matchIdx < 0) {
                    // root case
                    intermediateNode.setPath(new long[0]);
                }
                else {
                    // Example: for a node under edge 1 with subPath [2,3] and key {1,2}, matchIdx
                    // is 0, so the intermediate gets [2], the old node moves under edge 3 with
                    // subPath [], and the intermediate then holds the value for {1,2}.
                    intermediateNode.setPath(Arrays.copyOfRange(aLastInTrie.getSubPath(), 0, matchIdx+1));
                }

                // init the "after" node
                RadixNode<T> previousChild = aLastInTrie;
                // The old edge key must be read before addChild below overwrites it through
                // setParent.
                long oldParentKey = previousChild.parentKey;
                intermediateNode.addChild(aLastInTrie.getSubPath()[matchIdx+1], previousChild);
                previousChild.setPath(Arrays.copyOfRange(previousChild.getSubPath(), matchIdx+2, previousChild.getSubPath().length)); // +2 since the matchIdx + 1 was used to create the "after" node from the start of the match

                // Reusing the old edge key replaces the old node in its parent's map with the
                // intermediate.
                parent.addChild(oldParentKey, intermediateNode);

                // When the key ends exactly at the split point, the intermediate itself holds the
                // value; otherwise a new leaf hangs off it, with the next element as its edge and
                // the remainder as its subPath.
                if (aSearchResult.path.size() == key.length) {
                    // the intermediate node is used to store out value
                    intermediateNode.setValue(value);
                    size++;
                }
                else {
                    // add the proper value node to the intermediate node
                    Node<T> newNode = intermediateNode.addChild(key[pathLength]);
                    ++nodes;
                    newNode.setValue(value);
                    long[] newPath = Arrays.copyOfRange(key, pathLength+1, key.length);
                    newNode.setPath(newPath);
                    size++;
                }
            }
        }

        return true;
    }

    @Override
    public T get(final long[] key) {
        RadixNode<T> aNode = getNodeForValue(key);
        return (aNode == null) ? null : aNode.getValue();
    }

    protected RadixNode<T> getNodeForValue(long[] key) {
        PathToNode<T> aLastInTrie = search(key);

        // Matches only when every key element was consumed and the last one is the node's final
        // element; an empty key resolves to the root.
        return aLastInTrie.path.size() == key.length
               && (key.length == 0 || aLastInTrie.node.lastInPath() == aLastInTrie.path.get(key.length - 1))
               ? aLastInTrie.node : null;
    }

    /**
     * because the trie is a compressed trie, we need to "reconstruct" the path
     * from the compressed trie
     */
    private PathToNode<T> search(final long[] key) {
        List<Long> aPath = Lists.newArrayList();
        RadixNode<T> aStart = root;
        RadixNode<T> aResult = null;

        // traverse the trie starting from the root, down to the bottom of the trie
        long[] normalized = normalize(key);
        // height counts consumed elements; prevKey tells getChild where the walk is inside the
        // current node's subPath.
        int      height = 0;
        long prevKey = -1L;
        while (height < normalized.length && aStart != null) {
            aResult = aStart;
            // getChild returns the same node while the next element continues its subPath, and
            // moves to a child only once that subPath is used up.
            aStart = aStart.getChild(normalized[height], prevKey);
            prevKey = normalized[height];
            aPath.add(normalized[height++]);
        }

        // When the walk fell off the trie, the element that failed is dropped and the last node
        // reached is returned. Example: with {1,2,3} stored and key {1,5}, element 1 reaches the
        // node, 5 is neither next in its subPath nor a child, so the result is that node with path
        // [1].
        if (aStart == null || (height != aPath.size() && aStart.lastInPath() != key[height - 1])) {
            aPath.remove(aPath.size() - 1);
            aStart = aResult;
        }

        return new PathToNode<>(aStart, aPath);
    }

    @Override
    public Collection<Node<T>> getMatchingStartNodes(final long[] key) {
        Queue<Node<T>> aFrontier = Queues.newArrayDeque();
        Queue<Node<T>> aNextFrontier = Queues.newArrayDeque();
        aFrontier.add(root);

        for (int i = 0; i < key.length && !aFrontier.isEmpty(); i++) {
            long aKeyElement = key[i];

            while (!aFrontier.isEmpty()) {
                RadixNode<T> aNode = (RadixNode<T>) aFrontier.poll();

                // getAnyChild finds the element either as a child edge or in this node's own
                // subPath, in which case the node itself carries on.
                RadixNode<T> aNext = aNode.getAnyChild(aKeyElement);
                if (aNext != null) {
                    aNextFrontier.add(aNext);
                }

                for (LongObjectCursor<Node<T>> c : aNode.getChildren()) {
                    // add the children whose key precedes the current key element
                    if (c.key < aKeyElement) {
                        // Since keys are sorted, a child under a smaller edge can still reach the
                        // element further down, so it is queued into the frontier being drained
                        // and tested against the same element.
                        aFrontier.add(c.value);
                    }
                }
            }

            // The drained queue is empty, so it serves as the next round's buffer.
            Queue<Node<T>> aSwap = aFrontier;
            aFrontier = aNextFrontier;
            aNextFrontier = aSwap;
        }

        return aFrontier;
    }

    /**
     * Runs the same frontier walk as getMatchingStartNodes, but each entry carries the sequence
     * length up to and including the node's edge key; entries from the last round also add the
     * node's subPath, which gives its full length.
     */
    private Collection<NodeWithPathLength<T>> getMatchingStartNodesWithPathLength(final long[] key) {
        Queue<NodeWithPathLength<T>> aFrontier = Queues.newArrayDeque();
        Queue<NodeWithPathLength<T>> aNextFrontier = Queues.newArrayDeque();
        aFrontier.add(new NodeWithPathLength<>(root, 0));

        for (int i = 0; i < key.length && !aFrontier.isEmpty(); i++) {
            long aKeyElement = key[i];

            while (!aFrontier.isEmpty()) {
                NodeWithPathLength<T> aNode = aFrontier.poll();

                RadixNode<T> aNext = aNode.node.getAnyChild(aKeyElement);
                if (aNext != null) {
                    int pathLength = 0;
                    if (aNext != aNode.node) {
                        // Moving to a child adds this node's subPath plus one for the child's edge
                        // key; from the root at 0 to a child under edge 1 with subPath [2,3], that
                        // gives 1.
                        pathLength += aNode.node.path.length + 1;
                    } // else the path has already been added

                    if (i < key.length - 1) {
                        aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen + pathLength));
                    }
                    else {
                        // On the last element the child's subPath is added too, so that child
                        // reaches 3, the size of {1,2,3}.
                        aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen + pathLength + aNext.path.length));
                    }
                }

                for (LongObjectCursor<Node<T>> c : aNode.node.getChildren()) {
                    // add the children whose key precedes the current key element
                    if (c.key < aKeyElement) {
                        aFrontier.add(new NodeWithPathLength<>((RadixNode<T>) c.value, aNode.pathLen + aNode.node.path.length + 1));
                    }
                }
            }

            Queue<NodeWithPathLength<T>> aSwap = aFrontier;
            aFrontier = aNextFrontier;
            aNextFrontier = aSwap;
        }

        return aFrontier;
    }

    @Override
    public void visitMinSupersets(final long[] theKey, Consumer<Node<T>> theConsumer) {
        visitMinSupersets(getMatchingStartNodesWithPathLength(theKey), theConsumer);
    }

    @Override
    public void visitMaxSubsets(final long[] key, Consumer<Node<T>> consumer) {
        // push and poll both work on the head of the deque, so the walk is depth-first.
        ArrayDeque<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
        List<NodeWithPathLength<T>> aSubsets = Lists.newArrayList();

        int aSize = 0;

        aToDo.push(new NodeWithPathLength<>(root, 0));

        for (;;) {
            NodeWithPathLength<T> aNext = aToDo.poll();
            if (aNext == null) {
                break;
            }

            // check that all elements of the path are actual elements in the key
            if (!Arrays.stream(aNext.node.getSubPath()).allMatch(key1 -> Arrays.binarySearch(key, key1) >= 0)) {
                // A node whose subPath has an element outside key cannot be a subset, and neither
                // can anything below it. binarySearch needs key sorted ascending, and this method
                // does not sort it.
                continue;
            }

            if (aNext.node.value != null) {
                // Values are kept when at least as long as the longest seen so far; shorter
                // entries recorded earlier stay in the list until the final filter.
                if (aNext.pathLen >= aSize) {
                    aSubsets.add(aNext);
                    aSize = aNext.pathLen;
                }
            }

            for (LongObjectCursor<Node<T>> c : aNext.node.getChildren()) {
                // add the children whose key is an element of the key
                if (Arrays.binarySearch(key, c.key) >= 0) {
                    RadixNode nextChild = (RadixNode) c.value;
                    // The child's length is the parent's length, plus one for the edge key, plus
                    // the child's subPath.
                    aToDo.push(new NodeWithPathLength<>(nextChild,
                                                        aNext.pathLen + nextChild.getSubPath().length + 1));
                }
            }
        }

        // Example: with {1} and {1,2} stored and key {1,2,3}, both are recorded at lengths 1 and
        // 2, and only {1,2} reaches the consumer.
        int aMaxSize = aSize;
        aSubsets.forEach((c1) -> {
            // only return maximal subsets
            if (c1.pathLen == aMaxSize) {
                consumer.accept(c1.node);
            }
        });
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long nodes() {
        return nodes;
    }

    private void visitMinSupersets(Collection<NodeWithPathLength<T>> theStartNodes, Consumer<Node<T>> theConsumer) {
        Queue<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
        List<NodeWithPathLength<T>> aSupersets = Lists.newArrayList();

        // the best case is that the starting node is an object node

        int aSize = Integer.MAX_VALUE;
        // Start entries already carry full sequence lengths from
        // getMatchingStartNodesWithPathLength.
        theStartNodes.forEach(aToDo::add);

        for (;;) {
            NodeWithPathLength<T> aNext = aToDo.poll();
            if (aNext == null) {
                break;
            }

            // A valued node is a superset candidate and is not descended, because anything below
            // it is longer.
            if (aNext.node.value != null) {
                if (aNext.pathLen <= aSize) {
                    aSize = aNext.pathLen;
                    aSupersets.add(aNext);
                }
            }
            else {
                // only descend while shorter than the smallest superset found so far
                if (aNext.pathLen < aSize) {
                    // Each child's length adds one for its edge key and its subPath, so it is
                    // comparable with the start entries.
                    for (LongObjectCursor<Node<T>> c : aNext.node.getChildren()) {
                        RadixNode<T> node = (RadixNode<T>) c.value;
                        aToDo.add(new NodeWithPathLength<>(node, aNext.pathLen + 1 + node.getSubPath().length));
                    }
                }
            }
        }

        // Example: with valued entries of lengths 4 and 3, both are recorded if 4 comes first, but
        // only length 3 is passed to the consumer in either order.
        int aMinSize = aSize;
        aSupersets.forEach((c1) -> {
            // only return minimum supersets
            if (c1.pathLen == aMinSize) {
                theConsumer.accept(c1.node);
            }
        });
    }

    @Override
    public void print(final Writer writer) throws IOException {
        writer.write("RadixTree\n");
        writer.write("Root\n");
        print(root, writer, 0);
        writer.flush();
    }

    /**
     * Writes each child's edge key and then recurses into it; a line ends only after a value, so a
     * chain of valueless nodes prints its edge keys on one line. Later siblings are indented by
     * height, and subPath elements are not written.
     */
    private void print(Node<T> node, final Writer writer, int height) throws IOException {
        if (node.isObjectNode()) {
            writer.write("\t" + ((node.getValue() != null) ? node.getValue().toString() : "null") + "\n");
            if (node.getChildren() != null && node.getChildren().iterator().hasNext()) {
                indent(height, writer);
            }
        }

        int indent = 0;
        for (LongObjectCursor<Node<T>> childKey : node.getChildren()) {
            indent(indent, writer);
            writer.write("\t" + childKey.key);
            print(node.getChild(childKey.key), writer, height + 1);

            indent = height;
        }
    }

    /**
     * Result of search: the deepest node reached and the sorted key elements matched on the way,
     * which may end partway through that node's subPath.
     */
    private static class PathToNode<T> {
        final RadixNode<T> node;
        final List<Long> path;

        PathToNode(final RadixNode<T> theNode, final List<Long> thePath) {
            node = theNode;
            path = thePath;
        }
    }

    /**
     * pathLen counts sequence elements: up to the edge key for entries in intermediate frontier
     * rounds, and the full sequence elsewhere.
     */
    private static class NodeWithPathLength<T> {
        final RadixNode<T> node;
        final int pathLen;

        NodeWithPathLength(final RadixNode<T> theNode, final int theLen) {
            node = theNode;
            pathLen = theLen;
        }
    }

    /**
     * Declares its own path field, which the overridden setPath and getSubPath use instead of
     * Node's; getPath rebuilds the full sequence through parent links.
     */
    public static class RadixNode<T> extends Node<T> {
        protected long[] path = null;
        private RadixNode<T> parent = null;
        /**
         * The edge key this node hangs under in its parent's map; it is -1 until the node is
         * attached.
         */
        private long parentKey = -1L;

        public RadixNode() {
            super();
        }

        @Override
        RadixNode<T> addChild(final long key) {
            if (children == null) {
                children = new LongObjectHashMap<>();
            }

            RadixNode<T> aChild = new RadixNode<>();
            aChild.setParent(this, key);
            children.put(key, aChild);
            return aChild;
        }

        /**
         * Attaches an existing node under key and updates its parent link; splitting uses this to
         * move a node below a new intermediate.
         */
        RadixNode<T> addChild(final long key, final RadixNode<T> theChild) {
            if (children == null) {
                children = new LongObjectHashMap<>();
            }

            theChild.setParent(this, key);
            children.put(key, theChild);
            return theChild;
        }

        private void setParent(RadixNode<T> theParent, long theParentKey) {
            parent = theParent;
            parentKey = theParentKey;
        }

        /**
         * Advances by one element. For a node under edge 1 with subPath [2,3], getChild(2, 1) and
         * getChild(3, 2) both return the node itself, and only after 3 is the children map
         * consulted.
         */
        RadixNode<T> getChild(final long key, long previousKey) {
            if (path.length == 0 || previousKey == path[path.length - 1]) {
                return (children == null) ? null : (RadixNode<T>) children.get(key);
            }
            else {
                // returns this node if is the value of the path element after previous key
                int i = Arrays.binarySearch(path, previousKey);
                if (i + 1 < path.length && path[i+1] == key) {
                    return this;
                }
                else {
                    return null;
                }
            }
        }

        /**
         * Unlike getChild, this matches the element anywhere in the subPath, which lets the
         * superset search skip elements; a child edge is preferred when both match.
         */
        RadixNode<T> getAnyChild(final long key) {
            RadixNode<T> child = (children == null) ? null : (RadixNode<T>) children.get(key);
            return child != null ? child : Arrays.binarySearch(path, key) >= 0 ? this
                                                                               : null; // check the current path for some matching element
        }

        /**
         * Collects the sequence back to front at each level (subPath reversed, then the edge key)
         * and reverses once at the root. For a node under edge 3 with an empty subPath, below a
         * node under edge 1 with subPath [2], this builds [3], then [3,2,1], and returns [1,2,3].
         */
        private List<Long> getFullPath(List<Long> thePath) {
            if (parent == null) {
                Collections.reverse(thePath);
                return thePath;
            }

            for (int i= path.length - 1; i >= 0; i--) {
                thePath.add(path[i]);
            }

            thePath.add(parentKey);

            return parent.getFullPath(thePath);
        }

        List<Long> getFullPath() {
            return getFullPath(new ArrayList<>());
        }

        long[] getSubPath() {
            return path;
        }

        @Override
        public long[] getPath() {
            return getFullPath().stream().mapToLong(l -> l).toArray();
        }

        @Override
        void setPath(long[] path) {
            this.path = path;
        }

        long lastInPath() {
            // For a node with an empty subPath the last element is its edge key, which is -1 for
            // the root.
            return path.length > 0 ? path[path.length-1] : parentKey;
        }

        Node<T> getParent() {
            return parent;
        }
    }
}

/*
 * Stores values under keys made of long arrays, treating each key as a sorted set: put and get
 * sort the key in place, then walk or grow a path of Node children from the root, one edge per
 * element. A node marked as an object node ends a stored key and holds its value and its sorted
 * path. Set queries walk the same tree: getAllMatchingValues collects every value whose key
 * contains the query, and visitMaxSubsets and visitMinSupersets pass the largest stored subsets or
 * smallest stored supersets with non-null values to a consumer. Keys given to these set queries
 * must already be ascending, since only put, get and getNodeForValue sort them.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * A key/value trie where the key is an array of longs.
 * <p>
 * Keys are sorted in place before lookup, so a key behaves like a set of longs.
 * The trie may store null values for a key. It is not thread-safe.
 * </p>
 */
public class Trie<T> {
   
   /**
    * Stands for the empty key; it is never replaced, so clear resets it in place.
    */
   private final Node<T> root;
   
   /**
    * Counts distinct stored keys: put raises it only when a node first becomes an object node, and
    * clear sets it back to zero.
    */
   private long size;
   
   public Trie() {
      root = new Node<>();
      size = 0;
   }
   
   protected Node<T> getRoot() {
      return root;
   }
   
   /**
    * Sorts theKey in place, extends the deepest existing prefix with new children for the
    * remaining elements, then stores the value and the sorted array as the node's path. Returns
    * false, leaving the trie unchanged, only when the key already holds an equal value, with two
    * nulls counting as equal. Example: on an empty trie put([3,1], v) sorts the key to [1,3], adds
    * nodes 1 and 3, and size becomes 1; a second put([1,3], v) returns false.
    */
   public boolean put(long[] theKey, T theValue) {
      PathToNode<T> aSearchResult = search(theKey);
      
      Node<T> aLastInTrie = aSearchResult.node;
      
      // search matched path.size() elements, so only the rest need nodes; those children do not
      // exist yet, so addChild overwrites no subtree.
      for (int i = aSearchResult.path.size(); i < theKey.length; i++) {
         aLastInTrie = aLastInTrie.addChild(theKey[i]);
      }
      
      if (!aLastInTrie.isObjectNode()) {
         size++;
      }
      else if ((theValue == null && aLastInTrie.getValue() == null)
              || (theValue != null && aLastInTrie.getValue() != null && theValue.equals(aLastInTrie.getValue()))) {
         return false;
      }
      
      aLastInTrie.setValue(theValue);
      // The caller's array is stored, not a copy, so later changes to it alter the node's path.
      aLastInTrie.setPath(theKey);
      
      return true;
   }
   
   /**
    * Returns null for a missing key, for a key that is only a prefix of stored keys (its node is
    * not an object node), and for a key stored with null.
    */
   public T get(long[] theKey) {
      Node<T> aNode = getNodeForValue(theKey);
      
      return aNode == null ?
            null :
            aNode.getValue();
   }
   
   protected Node<T> getNodeForValue(long[] theKey) {
      PathToNode<T> aLastInTrie = search(theKey);
      
      // A shorter matched path means the walk fell off the tree before the last element.
      return aLastInTrie.path.size() == theKey.length ?
            aLastInTrie.node :
            null;
   }
   
   /**
    * Sorts the key, then follows children from root as far as they exist, returning the deepest
    * node reached and the elements matched on the way. An empty key returns root with an empty
    * path.
    */
   private PathToNode<T> search(long[] theKey) {
      List<Long> aPath = Lists.newArrayList();
      
      Node<T> aStart = root, aResult = null;
      
      theKey = normalize(theKey);
      
      for (int i = 0; i < theKey.length && aStart != null; i++) {
         aResult = aStart;
         aStart = aStart.getChild(theKey[i]);
         aPath.add(theKey[i]);
      }
      
      if (aStart != null) {
         return new PathToNode<>(aStart, aPath);
      }
      
      // The last element added had no child, so it is dropped and its parent is returned; for
      // [1,4] when only node 1 exists, the result is node 1 with path [1].
      aPath.remove(aPath.size() -1);
      
      return new PathToNode<>(aResult, aPath);
   }
   
   private long[] normalize(long[] theKey) {
      Arrays.sort(theKey);
      return theKey;
   }
   
   /**
    * Returns the values, nulls included, of every stored key that contains all of theKey, which
    * must be ascending; an empty key yields every value.
    */
   public Collection<T> getAllMatchingValues(long[] theKey) {
      Collection<Node<T>> aFrontier = getMatchingStartNodes(theKey);
      
      List<T> aMatchingValues = Lists.newArrayList();
      
      for (Node<T> aNode : aFrontier) {
         traverse(aNode, aMatchingValues);
      }
      
      return aMatchingValues;
   }

   /**
    * Finds each node whose path holds the key elements in order and ends on the last one. For each
    * element, a frontier node moves to its child with that element, while its children with
    * smaller keys join the same frontier and are searched in this round, which skips elements
    * absent from the query. Example with keys {1,2,5} and {2,5}: query [2,5] moves root to node 2
    * and, through node 1, to node 1-2; then both move to their child 5.
    */
   protected Collection<Node<T>> getMatchingStartNodes(long[] theKey) {
      Queue<Node<T>> aFrontier = Queues.newArrayDeque(),
                     aNextFrontier = Queues.newArrayDeque();

      aFrontier.add(root);

      for (int i = 0; i < theKey.length && !aFrontier.isEmpty(); i++) {
         long aKeyElement = theKey[i];
         
         while (!aFrontier.isEmpty()) {
            Node<T> aNode = aFrontier.poll();
            
            Node<T> aNext = aNode.getChild(aKeyElement);
            
            if (aNext != null) {
               aNextFrontier.add(aNext);
            }
            
            // Copied to an effectively final local so the lambda can append to the current
            // frontier.
            Queue<Node<T>> aFrontierFinal = aFrontier;

            aNode.children.forEach((LongObjectProcedure<Node<T>>) (childKey, child) -> {
               if (childKey < aKeyElement) {
                  aFrontierFinal.add(child);
               }
            });
         }

         // Swapping reuses the emptied queue as the target of the next round.
         Queue<Node<T>> aSwap = aFrontier;                 
         aFrontier = aNextFrontier;
         aNextFrontier = aSwap;
      }
      
      return aFrontier;
   }
   
   /**
    * Same walk as getMatchingStartNodes, but also records each node's depth, which
    * visitMinSupersets compares between candidates.
    */
   private Collection<NodeWithPathLength<T>> getMatchingStartNodesWithPathLength(long[] theKey) {
      Queue<NodeWithPathLength<T>> aFrontier = Queues.newArrayDeque(),
                           aNextFrontier = Queues.newArrayDeque();
      
      aFrontier.add(new NodeWithPathLength<>(root, 0));
      
      for (int i = 0; i < theKey.length && !aFrontier.isEmpty(); i++) {
         long aKeyElement = theKey[i];
         
         while (!aFrontier.isEmpty()) {
            NodeWithPathLength<T> aNode = aFrontier.poll();
            
            Node<T> aNext = aNode.node.getChild(aKeyElement);
            
            if (aNext != null) {
               aNextFrontier.add(new NodeWithPathLength<>(aNext, aNode.pathLen+1));
            }
            
            Queue<NodeWithPathLength<T>> aFrontierFinal = aFrontier;
            aNode.node.children.forEach((LongObjectProcedure<Node<T>>) (childKey, child) -> {
               if (childKey < aKeyElement) {
                  aFrontierFinal.add(new NodeWithPathLength<>(child, aNode.pathLen+1));
               }
            });
         }
         
         Queue<NodeWithPathLength<T>> aSwap = aFrontier;
         aFrontier = aNextFrontier;
         aNextFrontier = aSwap;
      }
      
      return aFrontier;
   }
   
   /**
    * Preorder recursion that adds the value of each object node in the subtree, nulls included;
    * recursion depth grows with key length.
    */
   protected void traverse(Node<T> theStart, Collection<T> theTerminals) {
      if (theStart.isObjectNode()) {
         theTerminals.add(theStart.getValue());
      }
      theStart.children.forEach((LongObjectProcedure<Node<T>>) (childKey, child) -> traverse(child, theTerminals));
   }

   void visitMinSupersets(long[] theKey, Consumer<Node<T>> theConsumer) {
      visitMinSupersets(getMatchingStartNodesWithPathLength(theKey), theConsumer);
   }

   /**
    * Depth-first walk (push and poll both work at the head of the deque) that descends only into
    * children whose element occurs in theKey, so each visited path is a subset of it; binarySearch
    * needs theKey ascending. Nodes with a non-null value and a path at least as long as the best
    * so far are collected, and at the end only those whose length equals the final maximum reach
    * theConsumer. Example: with stored {1}, {2}, {1,2} and {3}, query [1,2] yields only {1,2}.
    */
   void visitMaxSubsets(long[] theKey, Consumer<Node<T>> theConsumer) {
      ArrayDeque<Node<T>> aToDo = Queues.newArrayDeque();
      List<Node<T>> aSubsets = Lists.newArrayList();
      int aSize = 0;
      aToDo.push(root);

      while (true) {
         Node<T> aNext = aToDo.poll();

         // An empty deque ends the walk; entries collected before aSize grew are dropped by the
         // length check here.
         if (aNext == null) {
            int aMaxSize = aSize;

            aSubsets.forEach(aSubset -> {
                  if (aSubset.path.length == aMaxSize) {
                     theConsumer.accept(aSubset);
                  }
                  });

            return;
         }
         else if (aNext.value != null && aNext.path.length >= aSize) {
            aSubsets.add(aNext);
            aSize = aNext.path.length;
         }

         aNext.children.forEach((LongObjectProcedure<Node<T>>) (childKey, child) -> {
               if (Arrays.binarySearch(theKey, childKey) >= 0) {
               aToDo.push(child);
               }
               });
      }
   }
   
   /**
    * Breadth-first from the matched start nodes. A node with a non-null value becomes a candidate
    * when its depth does not exceed the best so far and is not expanded, because its descendants
    * are longer. A node without one expands its children only while it is shallower than the best.
    * Start nodes can differ in depth, so candidates are filtered against the final minimum before
    * reaching theConsumer.
    */
   private void visitMinSupersets(Collection<NodeWithPathLength<T>> theStartNodes, Consumer<Node<T>> theConsumer) {
      Queue<NodeWithPathLength<T>> aToDo = Queues.newArrayDeque();
      List<Node<T>> aSupersets = Lists.newArrayList();
      int aSize = Integer.MAX_VALUE;
      theStartNodes.forEach(aToDo::add);

      while (true) {
         NodeWithPathLength<T> aNext = aToDo.poll();

         if (aNext == null) {
            int aMinSize = aSize;

            aSupersets.forEach(aSuperset -> {
                  if (aSuperset.path.length == aMinSize) {
                     theConsumer.accept(aSuperset);
                  }
                  });

            return;
         }
         else if (aNext.node.value != null) {
            if (aNext.pathLen <= aSize) {
               aSize = aNext.pathLen;
               aSupersets.add(aNext.node);
            }
         }
         else if (aNext.pathLen < aSize) {
            aNext.node.children.values().forEach((ObjectProcedure<Node<T>>) child -> {
               aToDo.add(new NodeWithPathLength<>(child, aNext.pathLen + 1));
                  });
         }
      }
   }

   /**
    * Empties the trie in place by resetting root and dropping its subtrees, so the root returned
    * by getRoot stays the one in use.
    */
   public void clear() {
      root.value = null;
      root.isObjectNode = false;
      root.children.clear();
      size = 0;
   }
   
   public long size() {
      return size;
   }
   
   public List<T> values() {
      List<T> values = Lists.newArrayList();
      traverse(root, values);
      return values;
   }

   /**
    * Writes a tab-indented dump in which each child key follows tabs and each stored value follows
    * its key, then flushes the writer.
    */
   public void print(Writer w) throws IOException {
      w.write("Trie\n");
      w.write("Root\n");
      print(root, w, 0);
      w.flush();
   }

   private void print(Node<T> node, Writer w, int height) throws IOException {
      if (node.isObjectNode) {
         w.write("\t" + (node.value != null ? node.value.toString() : "null") + "\n");

         if (!node.children.isEmpty()) {
            indent(height, w);
         }
      }

      int indent = 0;

      // indent starts at 0 so the first child continues the parent's line; later siblings start
      // after height tabs.
      for (LongCursor childKey : node.children.keys()) {
         indent(indent, w);
         w.write("\t" + (childKey.value));
         print(node.children.get(childKey.value), w, height+1);
         indent = height;
      }
   }

   private void indent(final int size, final Writer w) throws IOException {
      for (int i = 0; i < size; i++) {
         w.write("\t");
      }
   }

   /**
    * Pairs a node with its depth, the number of edges from root.
    */
   private static class NodeWithPathLength<T> {
      final Node<T> node;
      final int pathLen;
      
      NodeWithPathLength(Node<T> theNode, int theLen) {
         node = theNode;
         pathLen = theLen;
      }
   }

   /**
    * Result of search: the deepest node reached and the key elements matched to reach it.
    */
   private static class PathToNode<T> {
      final Node<T> node;
      final List<Long> path;
      
      PathToNode(Node<T> theNode, List<Long> thePath) {
         node = theNode;
         path = thePath;
      }
   }

   public static class Node<T> {

      /**
       * True when a stored key ends here, even if its value is null; setValue and setPath set it,
       * and only clear resets it, on root.
       */
      private boolean isObjectNode;

      private T value;

      /**
       * A hash map containing all child elements of this Node.
       */
      private LongObjectMap<Node<T>> children;
      
      /**
       * Contains the path from root -> this Node
       */
      private long[] path;

      public Node() {
         isObjectNode = false;
         value = null;
         children = new LongObjectHashMap<>();
         path = null;
      }

      /**
       * Creates a fresh child and replaces any existing child under key.
       */
      Node<T> addChild(long key) {
         Node<T> aChild = new Node<>();
         children.put(key, aChild);
         return aChild;
      }

      Node<T> getChild(long key) {
         return children.get(key);
      }

      /**
       * Returns the live map, which TrieOps iterates directly.
       */
      public LongObjectMap<Node<T>> getChildren() {
         return children;
      }

      public T getValue() {
         return value;
      }
      
      public long[] getPath() {
         return path;
      }

      public void setValue(T theValue) {
         isObjectNode = true;
         value = theValue;
      }

      public void setPath(long[] thePath) {
         isObjectNode = true;
         path = thePath;
      }

      public boolean isObjectNode() {
         return isObjectNode;
      }

      @Override
      public String toString() {
         return (value != null ? value.toString() : "") + Arrays.toString(children.keys().toArray());
      }

   }
}

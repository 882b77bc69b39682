/*
 * Writes a Trie's keys through ByteWriter and rebuilds them through ByteReader, and merges an
 * object into the nodes that best match a key. persist writes the size, then each stored key in
 * depth-first order; read expects that layout and re-inserts each key with a null value, since
 * values are not written. merge uses the largest stored subsets of the key and falls back to the
 * smallest supersets.
 */
package com.selrobex.common.trie;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TrieOps {
   
   public static <T> void persist(ByteWriter theWriter, Trie<T> theTrie) throws IOException {
      theWriter.writeVLong(theTrie.size());
      persist(theWriter, theTrie.getRoot(), Lists.newLinkedList());
   }
   
   /**
    * Depth-first walk using theKeySoFar as a stack: an element is appended before descending and
    * removed after, so at each object node the list holds that node's key in ascending order.
    */
   private static <T> void persist(ByteWriter theWriter, Trie.Node<T> theNode, List<Long> theKeySoFar) throws IOException {
      if (theNode.isObjectNode()) {
         theWriter.writeVInt(theKeySoFar.size());
         for (long aKeyPart : theKeySoFar) {
            theWriter.writeVLong(aKeyPart);
         }
      }
      
      for (LongObjectCursor<Trie.Node<T>> aCursor : theNode.getChildren()) {
         theKeySoFar.add(aCursor.key);
         persist(theWriter, aCursor.value, theKeySoFar);
         theKeySoFar.remove(theKeySoFar.size() - 1);
      }
   }
   
   /**
    * Reads the count written by persist, then that many keys, each a length followed by its
    * elements.
    */
   public static <T> void read(ByteReader theReader, Trie<T> theTrie) throws IOException {
      long aSize = theReader.readVLong();

      for (int i = 0; i < aSize; i++) {
         int aKeyLength = theReader.readVInt();
         long[] aKey = new long[aKeyLength];
         for (int j = 0; j < aKey.length; j++) {
            aKey[j] = theReader.readVLong();
         }
         Arrays.sort(aKey);
         theTrie.put(aKey, null);
      }
   }
   
   public interface Merger<T> {
      void merge(T toMerge, List<Trie.Node<T>> nodes);
   }
   
   /**
    * theKey must be ascending for the subset and superset walks. Returns false without calling
    * theMergeFunction when neither walk finds a node with a non-null value.
    */
   public static <T> boolean merge(Trie<T> theTrie, long[] theKey, T theObject, Merger<T> theMergeFunction) {
      List<Trie.Node<T>> aNodes = Lists.newArrayList();
      theTrie.visitMaxSubsets(theKey, aNodes::add);
      
      if (aNodes.isEmpty()) {
         theTrie.visitMinSupersets(theKey, aNodes::add);
      }
      
      if (aNodes.isEmpty()) {
         return false;
      }
      
      theMergeFunction.merge(theObject, aNodes);
      return true;
      
   }
   
}

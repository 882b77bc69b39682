/*
 * Static helpers that sort and binary-search an OffHeapArrayList by running OffHeapArrays routines
 * on its backing array, limited to the first size() slots.
 */
package com.selrobex.common.memory;

import java.util.Comparator;

public final class OffHeapLists {

  private OffHeapLists() {
    // Throws so the class cannot be instantiated, even reflectively.
    throw new AssertionError();
  }


  public static <T> void sort(OffHeapArrayList<T> theList, Comparator<? super T> theComparator) {
    OffHeapArrays.sort(theList.array(), 0, theList.size(), theComparator);
  }

  public static <T> long deferredEqualityBinarySearchAfter(OffHeapArrayList<T> theList, T theObject, Comparator<? super T> theComparator) {
    // Searches the whole filled range, from 0 up to size().
    return deferredEqualityBinarySearchAfter(theList, theObject, 0, theList.size(), theComparator);
  }

  public static <T> long deferredEqualityBinarySearchAfter(OffHeapArrayList<T> theList, T theObject, long theStart, long theEnd, Comparator<? super T> theComparator) {
    return OffHeapArrays.deferredEqualityBinarySearchAfter(theList.array(), theObject, theStart, theEnd, theComparator);
  }

}

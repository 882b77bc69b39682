/*
 * Off-heap set kept in insertion order, built by wrapping an OffHeapHashSet around an
 * OffHeapLinkedHashMap whose values come from the hash set's present serializer. Each set
 * operation is forwarded unchanged to that wrapped set.
 */
package com.selrobex.common.memory;

import java.util.Iterator;

public final class OffHeapLinkedHashSet<T> implements OffHeapSet<T> {

  private final OffHeapSet<T> mSet;

  OffHeapLinkedHashSet(OffHeapSet<T> theSet) {
    mSet = theSet;
  }

  public static <T> OffHeapLinkedHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer) {
    // Defaults the expected size to 16.
    return create(thePool, theObjectSerializer, 16L);
  }

  public static <T> OffHeapLinkedHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {

    // Keys use the element serializer and values use OffHeapHashSet.PresentSerializer.Instance;
    // theExpectedSize presizes only the hash map inside the linked map.
    return new OffHeapLinkedHashSet<T>(
            new OffHeapHashSet<T>(
            OffHeapLinkedHashMap.create(thePool, theObjectSerializer, OffHeapHashSet.PresentSerializer.Instance, theExpectedSize)));
  }

  @Override
  public boolean add(T theObj) {
    return mSet.add(theObj);
  }

  @Override
  public boolean addAll(Iterable<T> theElems) {
    return mSet.addAll(theElems);
  }

  @Override
  public void clear() {
    mSet.clear();
  }

  @Override
  public boolean contains(T theObj) {
    return mSet.contains(theObj);
  }

  @Override
  public boolean isEmpty() {
    return mSet.isEmpty();
  }

  @Override
  public boolean remove(T theObj) {
    return mSet.remove(theObj);
  }

  @Override
  public boolean removeAll(Iterable<T> theElems) {
    return mSet.removeAll(theElems);
  }

  @Override
  public long size() {
    return mSet.size();
  }

  @Override
  public void dispose() {
    mSet.dispose();
  }

  @Override
  public Iterator<T> iterator() {
    return mSet.iterator();
  }
}

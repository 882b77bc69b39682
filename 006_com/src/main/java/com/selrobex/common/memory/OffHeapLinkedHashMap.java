/*
 * Keeps key-value pairs in an off-heap hash map, while a separate off-heap list records keys in
 * the order they were first inserted. put and remove change the map first, and the old value the
 * map returns decides whether the list changes, which keeps the two in step. Lookups, size and
 * addressing go to the map alone. keys, values and entries walk the list and fetch each value from
 * the map as they go.
 */
package com.selrobex.common.memory;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashFunction;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash map off the heap (which is otherwise a hash map implementation) but that allows for iterators to traverse the keys in
 * the order in which they were inserted.
 *
 * @see java.util.LinkedHashMap
 */
public final class OffHeapLinkedHashMap<Key, Value> implements OffHeapMap<Key, Value> {

  /**
   * Keys in first-insertion order. A key is appended only when put finds no prior value and
   * dropped only when remove finds one.
   */
  private final OffHeapArrayList<Key> mInsertionOrder;
  private final OffHeapHashMap<Key, Value> mMap;

  OffHeapLinkedHashMap(OffHeapArrayList<Key> theInsertionOrder, OffHeapHashMap<Key, Value> theMap) {
    mInsertionOrder = theInsertionOrder;
    mMap = theMap;
  }

  public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(MemoryPool theMemoryPool,
                                                                     HashableObjectSerializer<Key> theKeyObjectSerializer,
                                                                     ObjectSerializer<Value> theValueObjectSerializer) {
    return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(theMemoryPool, theKeyObjectSerializer), OffHeapHashMap.create(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer));
  }

  public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(MemoryPool theMemoryPool,
                                                                     HashableObjectSerializer<Key> theKeyObjectSerializer,
                                                                     ObjectSerializer<Value> theValueObjectSerializer,
                                                                     long theExpectedSize) {
    // Only the hash map is presized with theExpectedSize; the insertion-order list is created
    // without it.
    return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(theMemoryPool, theKeyObjectSerializer), OffHeapHashMap.create(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer, theExpectedSize));
  }

  /**
   * Same as above, except the hash map also hashes keys with the given hash function.
   */
  public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(MemoryPool thePool, HashFunction theKeyHashFunction, HashableObjectSerializer<Key> theKeySerializer, ObjectSerializer<Value> theValueSerializer, long theExpectedSize) {
    return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(thePool, theKeySerializer),
                                                OffHeapHashMap.create(thePool, theKeyHashFunction, theKeySerializer, theValueSerializer, theExpectedSize));
  }

  /**
   * Addressing goes to the hash map alone; the insertion-order list keeps its own pool memory.
   */
  @Override
  public void setAddress(long theAddress) {
    mMap.setAddress(theAddress);
  }

  @Override
  public long address() {
    return mMap.address();
  }

  @Override
  public void dispose() {
    mMap.dispose();
    mInsertionOrder.dispose();
  }

  @Override
  public Iterable<Value> values() {

    // Values are looked up lazily, one hash lookup per key during iteration, and each is whatever
    // get returns at that moment.
    return Iterables.transform(keys(), new Function<Key, Value>() {
      @Override
      public Value apply(Key input) {
        return mMap.get(input);
      }
    });
  }

  @Override
  public String toString() {
    return mMap.toString();
  }

  @Override
  public long size() {
    return mMap.size();
  }

  @Override
  public Value remove(Key theKey) {
    Value aRemove = mMap.remove(theKey);

    // Only a key that actually held a value is dropped from the order list; removing an absent key
    // leaves the list untouched.
    if (aRemove != null) {
      mInsertionOrder.remove(theKey);
    }

    return aRemove;
  }

  @Override
  public Value put(Key theKey, Value theValue) {
    Value aValue = mMap.put(theKey, theValue);

    // A null result means the key was absent, so it is appended; replacing an existing key keeps
    // its original position. Example: put a, put b, then put a again leaves the order a, b.
    if(aValue == null) {
      mInsertionOrder.add(theKey);
    }

    return aValue;
  }

  @Override
  public Iterable<Key> keys() {
    return new Iterable<Key>() {
      @Override
      public Iterator<Key> iterator() {
        return mInsertionOrder.iterator();
      }
    };
  }

  @Override
  public boolean isEmpty() {
    return mMap.isEmpty();
  }

  @Override
  public Value get(Key theKey) {
    return mMap.get(theKey);
  }

  @Override
  public Iterable<Map.Entry<Key, Value>> entries() {
    return new Iterable<Map.Entry<Key, Value>>() {
      @Override
      public Iterator<Map.Entry<Key, Value>> iterator() {
        return new OrderedEntryIterator<Key, Value>(mInsertionOrder, mMap);
      }
    };
  }

  @Override
  public boolean containsKey(Key theKey) {
    return mMap.containsKey(theKey);
  }

  @Override
  public void clear() {
    // Both are cleared so the order list names no key the map no longer holds.
    mMap.clear();
    mInsertionOrder.clear();
  }

  /**
   * Walks the insertion-order keys and pairs each with its current value from the map, calling
   * endOfData once the keys run out.
   */
  private static class OrderedEntryIterator<Key, Value>
          extends AbstractIterator<Map.Entry<Key, Value>> {

    private final Iterator<Key> mKeyIterator;
    private final OffHeapHashMap<Key, Value> mMap;

    public OrderedEntryIterator(OffHeapArrayList<Key> theInsertionOrder, OffHeapHashMap<Key, Value> theMap) {
      mKeyIterator = theInsertionOrder.iterator();
      mMap = theMap;
    }

    @Override
    protected Map.Entry<Key, Value> computeNext() {
      if (mKeyIterator.hasNext()) {
        Key aKey = mKeyIterator.next();

        // The entry is immutable, but its value is whatever get returned, which for flyweight
        // values may be an object that is later reused.
        return new AbstractMap.SimpleImmutableEntry<Key, Value>(aKey, mMap.get(aKey));
      }

      return endOfData();
    }
  }
}

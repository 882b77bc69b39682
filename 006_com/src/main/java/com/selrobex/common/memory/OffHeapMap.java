package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

import java.util.Map;

/**
 * Memory allocated off the Java heap which contains a set of mappings from key to value
 *
 * @see Map
 */
public interface OffHeapMap<Key, Value> extends Disposable, Addressable, MemoryFlyweight {

  /**
   * OffHeapLinkedHashMap treats a null result as meaning the key had no mapping before the call.
   */
  Value put(Key theKey, Value theValue);

  /**
   * OffHeapLinkedHashMap treats a non-null result as meaning a mapping was removed.
   */
  Value remove(Key theKey);

  boolean containsKey(Key theKey);

  /**
   * @post if found and the Value object is a flyweight object, the returned object may be re-used
   */
  Value get(Key theKey);

  Iterable<Key> keys();

  Iterable<Value> values();

  /**
   * @return an iterable of all the entries in the map
   */
  Iterable<Map.Entry<Key, Value>> entries();

  long size();

  boolean isEmpty();

  void clear();
}

package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;

import java.io.IOException;

/**
 * Represents the collision map interface.
 *
 */
public interface CollisionMap extends Iterable<LongArrayList> {

  /**
   * @return the version of this collision map
   */
  int version();

  /**
   * @return the identifier of the hash function used.
   */
  int hasherId();

  /**
   * Persist this collision map with the provided hasher id.
   *
   * @param hasherId the hasher id
   * @throws IOException if writing fails
   */
  void persist(int hasherId) throws IOException;

  /**
   * Return the number of elements in the collision map
   */
  int size();

  /**
   * Return the number of collision lists.
   */
  int elementCount();

  /**
   * Add the provided colision list to the collision map.
   *
   * @param lst the collision list
   */
  void add(LongArrayList lst);

  /**
   * Return the collision list at the provided index.
   *
   * @param idx the index
   * @return the collision list
   */
  LongArrayList get(int idx);
}

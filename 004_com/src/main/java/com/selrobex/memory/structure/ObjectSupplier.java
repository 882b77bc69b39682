/*
 * Holds one mutable reference, with a get overload that substitutes a default while nothing is
 * set.
 */
package com.selrobex.memory.structure;

import java.util.function.Supplier;

public final class ObjectSupplier<T> implements Supplier<T> {

  private T mBasePayLoad;

  public ObjectSupplier() {

  }

  public ObjectSupplier(T theBasePayLoad) {
    mBasePayLoad = theBasePayLoad;
  }

  @Override
  public T get() {
    return mBasePayLoad;
  }

  /**
   * Example: with nothing set, get("x") returns "x"; after set("y") it returns "y".
   */
  public T get(T defaultObject) {
    return mBasePayLoad == null ? defaultObject : mBasePayLoad;
  }

  public void set(T newObject) {
    mBasePayLoad = newObject;
  }
}

package com.selrobex.common.memory;

public interface OffHeapList<T> extends OffHeapCollection<T> {
  /**
   * Replace the current item at the specified location with the new value.
   * @param theLoc the location to set
   * @param theValue the value to set
   */
  void set(long theLoc, T theValue);

  /**
   * Return a reference to the object at the specified location
   * @param theLoc the location
   * @return the object
   * @post the returned object may be reused
   */
  T get(long theLoc);

  /**
   * Return a reference to the object at the specified location
   * @param theLoc the location
   * @return the object
   * @post the returned object may be reused
   */
  T get(long theLoc, T theReuse);

  /**
   * Removes by location, not by value. The long argument indexes the same way as in get and set.
   */
  void remove(long theLoc);
}

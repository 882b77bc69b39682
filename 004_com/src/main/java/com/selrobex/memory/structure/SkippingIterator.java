/*
 * Declares a tape element iterator that skips either by a serialized key or by an object ordered
 * by a java.util.Comparator and decoded through an ObjectReader.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectReader;
import com.selrobex.memory.structure.input.TapeElementInput;

public interface SkippingIterator extends TapeIterator<TapeElementInput> {

  <T> boolean skipTo(T theObject, java.util.Comparator<T> theComparator, ObjectReader theObjectReader);

  boolean skipTo(ByteReader theByteReader);
}

/*
 * Extends the spilling contract with a plain tape iterator and two ways to spill a blob: bytes
 * taken from a ByteReader, or an object written through an ObjectWriterFactory.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.structure.TapeIterator;

import java.io.IOException;

public interface ConventionalSpillingSupportedSortableArray extends SpillingSupportedSortableArray {
    TapeIterator getTapeIterator();

    void spillBlob(ByteReader theByteReader) throws IOException;

    <T> void spillBlob(T theBlob, ObjectWriterFactory<T> theWriterFactory);

    TapeIterator createTapeIterator();
}

/*
 * Merges two four-byte int values in the byte order chosen by theUseBigEndian: reads go through
 * ByteOrderUtil with the byte-reader accessor, apply combines the values, and the result is
 * written with the byte-writer accessor.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface IntFunctor extends Functor {

    int apply(int oldValue, int newValue);

    /**
     * The streamed form never calls setPosition, so each read and the write happen at the current
     * positions of their readers and writer, with offset 0.
     */
    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        int oldValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        int newValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);

        ByteOrderUtil.writeInt(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // Example: if apply sums, an old int 5 and a new int 7 give 12, written as four bytes at
        // theTargetPosition. In place, theTargetPosition equals theCurrentSourcePosition, and the
        // 5 is read before it is replaced.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        int oldValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        int newValue = ByteOrderUtil.readInt(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeInt(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }
}

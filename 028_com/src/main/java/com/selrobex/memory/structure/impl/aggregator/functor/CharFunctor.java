/*
 * Merges two two-byte char values stored in either byte order. ByteOrderUtil reads each value
 * through the byte-reader accessor, apply combines them, and the result is written through the
 * byte-writer accessor in the same order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface CharFunctor extends Functor {

    char apply(char oldValue, char newValue);

    /**
     * The streamed form reads at each reader's current position, passing offset 0, and writes at
     * the target's current position. theUseBigEndian must match how the values were stored, or the
     * two bytes of each char come out swapped.
     */
    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        char oldValue = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        char newValue = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);

        ByteOrderUtil.writeChar(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // Each setPosition comes just before the read or write it serves, with offset 0, so the
        // positions passed in decide where each char lives. The target is positioned only after
        // both reads, so an in-place call reads the old char before overwriting it.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        char oldValue = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        char newValue = ByteOrderUtil.readChar(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeChar(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }
}

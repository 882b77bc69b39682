/*
 * Merges two eight-byte double values in the chosen byte order: old and new are read through
 * ByteOrderUtil, combined with apply, and the result is written to the target in the same order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface DoubleFunctor extends Functor {

    double apply(double oldValue, double newValue);

    /**
     * For example, if apply adds, current bytes holding 1.5 and next bytes holding 2.0 produce
     * 3.5, written as eight bytes at the target's current position.
     */
    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        double oldValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        double newValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);

        ByteOrderUtil.writeDouble(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // Positions are set just before each read or write, and offset 0 is passed to
        // ByteOrderUtil. The target is positioned last, so an in-place merge, where target and
        // current source coincide, reads the old double before writing over it.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        double oldValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        double newValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeDouble(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }
}

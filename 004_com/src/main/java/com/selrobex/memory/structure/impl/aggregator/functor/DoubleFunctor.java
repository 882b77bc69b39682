/*
 * Combines two 8-byte double values into a target double, decoding and encoding them through
 * ByteOrderUtil with the caller's byte-order flag. The first accept works from the current
 * positions, the second seeks both readers and the writer to given offsets before each access.
 * apply supplies the arithmetic, so this interface only fixes the layout and the order of reads
 * and writes.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface DoubleFunctor extends Functor{

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        final ByteReader theNextSourceByteReader,
                        final ByteWriter theTargetByteWriter,
                        boolean theUseBigEndian) throws IOException {

        // Both values are decoded with the same flag; a state written in the other byte order
        // would decode to unrelated numbers.
        final double oldValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);
        final double newValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        // Writing happens only after both reads, so the target may be the same field as the
        // current source and still combine correctly.
        ByteOrderUtil.writeDouble(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply(oldValue, newValue), theUseBigEndian);
    }

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        long theCurrentSourcePosition,
                        final ByteReader theNextSourceByteReader,
                        long theNextSourcePosition,
                        final ByteWriter theTargetByteWriter,
                        long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {

        // Positions are absolute offsets set before each access; for states at offsets 0 and 64
        // the readers jump straight there, whatever they read before.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        final double oldValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);

        theNextSourceByteReader.setPosition(theNextSourcePosition);
        final double newValue = ByteOrderUtil.readDouble(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeDouble(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply(oldValue, newValue), theUseBigEndian);
    }

    /**
     * Floating-point rule; plain addition of 0.1 and 0.2 returns 0.30000000000000004, and NaN in
     * either input gives NaN.
     */
    double apply(double oldValue, double newValue);
}

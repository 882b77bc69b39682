/*
 * Combines two single-byte values into a target byte with the implementor's apply. One form reads
 * and writes at the current positions; the other first seeks both readers and the writer to given
 * offsets. The byte-order flag plays no part because a byte has only one order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public interface ByteFunctor extends Functor{

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        final ByteReader theNextSourceByteReader,
                        final ByteWriter theTargetByteWriter,
                        boolean theUseBigEndian) throws IOException {
        final byte oldValue = theCurrentSourceByteReader.readByte();
        final byte newValue = theNextSourceByteReader.readByte();
        theTargetByteWriter.writeByte(apply(oldValue, newValue));
    }

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        long theCurrentSourcePosition,
                        final ByteReader theNextSourceByteReader,
                        long theNextSourcePosition,
                        final ByteWriter theTargetByteWriter,
                        long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {

        // Positions are set before each read, so earlier reads on these readers do not affect
        // which bytes are combined.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        final byte oldValue = theCurrentSourceByteReader.readByte();

        theNextSourceByteReader.setPosition(theNextSourcePosition);
        final byte newValue = theNextSourceByteReader.readByte();

        // Both source bytes are read before the writer moves, so the target may overlap a source
        // without losing the old value.
        theTargetByteWriter.setPosition(theTargetPosition);
        theTargetByteWriter.writeByte(apply(oldValue, newValue));
    }

    /**
     * Arguments and result are signed bytes; a summing rule given 100 and 100 must cast its int
     * sum back, which gives -56.
     */
    byte apply(byte oldValue, byte newValue);
}

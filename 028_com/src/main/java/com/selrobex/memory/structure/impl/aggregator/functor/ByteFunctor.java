/*
 * Merges two raw byte values with apply and writes the one-byte result, with no conversion and no
 * use of byte order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public interface ByteFunctor extends Functor {

    byte apply(byte oldValue, byte newValue);

    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        // Without repositioning, each source is read wherever its reader currently stands, and the
        // result goes to the target's current position.
        byte oldValue = theCurrentSourceByteReader.readByte();
        byte newValue = theNextSourceByteReader.readByte();
        theTargetByteWriter.writeByte(apply(oldValue, newValue));
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // Both reads finish before the target is positioned and written, which keeps an in-place
        // merge correct: when the target and the current source are the same object, the old byte
        // is read before it is overwritten.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        byte oldValue = theCurrentSourceByteReader.readByte();
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        byte newValue = theNextSourceByteReader.readByte();
        theTargetByteWriter.setPosition(theTargetPosition);
        theTargetByteWriter.writeByte(apply(oldValue, newValue));
    }
}

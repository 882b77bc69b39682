/*
 * Merges two one-byte boolean values: each source byte is turned into a boolean by
 * Utilities.toBoolean, the two are combined by apply, and the result is written back as one byte
 * through Utilities.toByte.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public interface BooleanFunctor extends Functor {

    boolean apply(boolean oldValue, boolean newValue);

    /**
     * Reads one byte from each source at its current position and writes one byte to the target.
     * The byte-order flag is not consulted, because a single byte has no order.
     */
    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        boolean oldValue = Utilities.toBoolean(theCurrentSourceByteReader.readByte());
        boolean newValue = Utilities.toBoolean(theNextSourceByteReader.readByte());

        theTargetByteWriter.writeByte(Utilities.toByte(apply(oldValue, newValue)));
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // All three positions are set before use. When the target is the current source, as in
        // Functor's in-place overload, the write lands on the old value only after both reads have
        // finished.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        boolean oldValue = Utilities.toBoolean(theCurrentSourceByteReader.readByte());
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        boolean newValue = Utilities.toBoolean(theNextSourceByteReader.readByte());

        theTargetByteWriter.setPosition(theTargetPosition);
        theTargetByteWriter.writeByte(Utilities.toByte(apply(oldValue, newValue)));
    }

}

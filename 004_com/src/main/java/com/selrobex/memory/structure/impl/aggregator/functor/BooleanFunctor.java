/*
 * Combines two stored boolean values, one byte each, into one target byte by converting the bytes
 * to booleans, applying the implementor's apply and converting the result back. The first accept
 * reads from the readers' current positions; the second seeks both readers and the writer to given
 * offsets first. The byte-order flag is unused because a single byte has no order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public interface BooleanFunctor extends Functor{

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        final ByteReader theNextSourceByteReader,
                        final ByteWriter theTargetByteWriter,
                        boolean theUseBigEndian) throws IOException {
        // The current value is read before the next one and reaches apply as oldValue, the next as
        // newValue.
        final boolean oldValue = Utilities.toBoolean(theCurrentSourceByteReader.readByte());
        final boolean newValue = Utilities.toBoolean(theNextSourceByteReader.readByte());
        theTargetByteWriter.writeByte(Utilities.toByte(apply(oldValue, newValue)));
    }

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        long theCurrentSourcePosition,
                        final ByteReader theNextSourceByteReader,
                        long theNextSourcePosition,
                        final ByteWriter theTargetByteWriter,
                        long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {

        // Each reader and the writer is positioned on its own, so source and target fields can sit
        // at different offsets.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        final boolean oldValue = Utilities.toBoolean(theCurrentSourceByteReader.readByte());

        theNextSourceByteReader.setPosition(theNextSourcePosition);
        final boolean newValue = Utilities.toBoolean(theNextSourceByteReader.readByte());

        // The writer is positioned only after both reads, so the old value is already in hand if
        // the target overlaps a source.
        theTargetByteWriter.setPosition(theTargetPosition);
        theTargetByteWriter.writeByte(Utilities.toByte(apply(oldValue, newValue)));
    }

    /**
     * Combining rule; an OR rule given false and true returns true, which is stored as a single
     * byte.
     */
    boolean apply(boolean oldValue, boolean newValue);
}

/*
 * Defines a merge step over serialized values: an old value is read from the current source and a
 * new one from the next source, and the combined result is written to a target. Positioned accept
 * takes explicit offsets. acceptStreamed by default calls accept with each reader's and writer's
 * current position, and the typed subinterfaces override it to read without repositioning. The
 * in-place overload passes the current source as its own target at the same position.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;

import java.io.IOException;

public interface Functor {

    /**
     * An abstract flag that each implementation reports; nothing in these interfaces reads it.
     */
    boolean isAssociative();

    void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                ByteReader theNextSourceByteReader, long theNextSourcePosition,
                ByteWriter theTargetByteWriter, long theTargetPosition,
                boolean theUseBigEndian) throws IOException;

    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        accept(theCurrentSourceByteReader,theCurrentSourceByteReader.getPosition(),
               theNextSourceByteReader, theNextSourceByteReader.getPosition(),
               theTargetByteWriter, theTargetByteWriter.getPosition(), theUseBigEndian);
    }

    // applies the functor in place: the current source is also the target
    default void accept(MemoryBlockChainByteReaderWriter theCurrentSourceByteReader, long theCurrentPosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        boolean theUseBigEndian) throws IOException {
        accept(theCurrentSourceByteReader,
               theCurrentPosition,
               theNextSourceByteReader,
               theNextSourcePosition,
               theCurrentSourceByteReader,
               theCurrentPosition,
               theUseBigEndian);

    }
}

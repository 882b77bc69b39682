/*
 * Combines a state of two 8-byte longs laid out back to back, applying apply1 to the first pair
 * and apply2 to the second, and writes both results in the same 16-byte layout. Every read and
 * write uses the caller's byte-order flag. The positioned form seeks to the start offsets and then
 * to start plus 8 for the second field; the other form reads and writes at the current positions
 * in sequence.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface DoubleValueLongFunctor extends Functor{

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        final ByteReader theNextSourceByteReader,
                        final ByteWriter theTargetByteWriter,
                        boolean theUseBigEndian) throws IOException {

        // The first field of each state is read and its result written before the second field is
        // touched.
        final long oldValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);
        final long newValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply1(oldValue1, newValue1), theUseBigEndian);

        // The second reads repeat the first call with no repositioning, so they read from wherever
        // each reader stands after the first long.
        final long oldValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);
        final long newValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply2(oldValue2, newValue2), theUseBigEndian);
    }

    @Override
    default void accept(final ByteReader theCurrentSourceByteReader,
                        long theCurrentSourcePosition,
                        final ByteReader theNextSourceByteReader,
                        long theNextSourcePosition,
                        final ByteWriter theTargetByteWriter,
                        long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {

        // Sources and target are positioned independently, so the combined state may be written to
        // a third location or back over the current source.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        final long oldValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);

        theNextSourceByteReader.setPosition(theNextSourcePosition);
        final long newValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply1(oldValue1, newValue1), theUseBigEndian);

        // The second field starts 8 bytes after the first; for a current state at offset 32 it is
        // read from 40.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + 8L);
        final long oldValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0L, theUseBigEndian);

        theNextSourceByteReader.setPosition(theNextSourcePosition + 8L);
        final long newValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0L, theUseBigEndian);

        // The second result lands at target offset plus 8, keeping the output layout identical to
        // the inputs.
        theTargetByteWriter.setPosition(theTargetPosition + 8L);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0L, apply2(oldValue2, newValue2), theUseBigEndian);
    }

    /**
     * Combining rule for the first long; summing gives 7 for 3 and 4, and long addition wraps
     * silently on overflow unless the implementation checks it.
     */
    long apply1(long oldValue, long newValue);

    /**
     * Combining rule for the second long, applied independently of the first; both results are
     * always written, even if a rule returns its old value.
     */
    long apply2(long oldValue, long newValue);
}

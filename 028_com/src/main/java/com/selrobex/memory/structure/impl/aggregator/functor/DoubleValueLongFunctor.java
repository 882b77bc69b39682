/*
 * Merges a pair of longs stored side by side, 16 bytes per value. The first longs of both sources
 * go through apply1 and the second longs through apply2, and each result is written in the chosen
 * byte order to the matching slot of the target. The two halves are combined independently, so
 * apply1 never sees the second pair.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface DoubleValueLongFunctor extends Functor {

    long apply1(long oldValue, long newValue);

    long apply2(long oldValue, long newValue);

    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {

        // First pair: one long is read from each source, and apply1's result is written to the
        // target before the second pair is touched.
        long oldValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        long newValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply1(oldValue1, newValue1), theUseBigEndian);

        // The second pair is read without repositioning, so it comes from wherever each reader
        // stands after the first pair, and apply2's result follows the first result in the target.
        long oldValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        long newValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply2(oldValue2, newValue2), theUseBigEndian);
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {

        // Example: with current at 32, next at 64 and target at 96, apply1 combines the longs at
        // 32 and 64 into 96, then apply2 combines those at 40 and 72 into 104.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        long oldValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        long newValue1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply1(oldValue1, newValue1), theUseBigEndian);

        // The + 8 skips the first long. Each half sets the target position only after its reads,
        // so an in-place merge reads each old long before overwriting it.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + 8);
        long oldValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition + 8);
        long newValue2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition + 8);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply2(oldValue2, newValue2), theUseBigEndian);
    }
}

/*
 * Merges two four-byte float values in the byte order chosen by theUseBigEndian: both are read
 * through ByteOrderUtil, combined by apply, and the result is written to the target in that same
 * order.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.io.IOException;

public interface FloatFunctor extends Functor {

    float apply(float oldValue, float newValue);

    /**
     * The streamed form reads and writes at the current positions of the readers and the writer,
     * passing offset 0, so the caller must have placed all three at matching values beforehand.
     */
    @Override
    default void acceptStreamed(ByteReader theCurrentSourceByteReader,
                                ByteReader theNextSourceByteReader,
                                ByteWriter theTargetByteWriter,
                                boolean theUseBigEndian) throws IOException {
        float oldValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        float newValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);

        ByteOrderUtil.writeFloat(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }

    @Override
    default void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition,
                        ByteReader theNextSourceByteReader, long theNextSourcePosition,
                        ByteWriter theTargetByteWriter, long theTargetPosition,
                        boolean theUseBigEndian) throws IOException {
        // When the target equals the current source, as in Functor's in-place overload, the target
        // position is set only after both reads, so the old float is read before it is
        // overwritten. For example, if apply takes the maximum, stored values 2.5 and 7.0 give
        // 7.0.
        theCurrentSourceByteReader.setPosition(theCurrentSourcePosition);
        float oldValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theCurrentSourceByteReader, 0, theUseBigEndian);
        theNextSourceByteReader.setPosition(theNextSourcePosition);
        float newValue = ByteOrderUtil.readFloat(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, theNextSourceByteReader, 0, theUseBigEndian);
        theTargetByteWriter.setPosition(theTargetPosition);
        ByteOrderUtil.writeFloat(ByteAccessor.BYTE_WRITER_BYTE_ACCESSOR, theTargetByteWriter, 0, apply(oldValue, newValue), theUseBigEndian);
    }
}

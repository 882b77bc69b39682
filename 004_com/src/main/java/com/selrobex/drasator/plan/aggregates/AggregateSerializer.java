/*
 * Serializer contract for aggregates, combining stream and buffer reading and writing with size
 * reporting. dummy builds a stateless implementation that writes nothing, reports a size of 0 and
 * answers every read with a new aggregate from the supplier.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;

import java.io.IOException;
import java.util.function.Supplier;

public interface AggregateSerializer extends ExtendedObjectSerializer<Aggregate>, SizeFunction<Aggregate> {
    /**
     * Because write stores no bytes, both read methods leave their input untouched, so a dummy
     * aggregate takes no space in a stream or buffer.
     */
    static AggregateSerializer dummy(final Supplier<Aggregate> theSupplier) {
        return new AggregateSerializer() {
            @Override
            public Aggregate read(final ByteReader theReader) throws IOException {
                return theSupplier.get();
            }
            @Override
            public int sizeOf(final Aggregate theAgg) {
                return 0;
            }
            @Override
            public void write(final Aggregate theObj, final ByteWriter theReader) throws IOException {
            }
            public boolean supportsNull() {
                return false;
            }
            @Override
            public Aggregate read(final LongByteBuffer theBuf) {
                return theSupplier.get();
            }
            @Override
            public void write(final Aggregate theObj, final LongByteBuffer theBuf) {
            }
        };
    }
}

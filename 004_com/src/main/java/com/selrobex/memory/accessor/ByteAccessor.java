package com.selrobex.memory.accessor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteReaderAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteWriterAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.MemoryAccessorByteAccessor;

/**
 * A {@link ByteAccessor} allow for specified resources to have several operations performed on them allowing
 * for specific resource types to be mapped to different underlying memory block types.
 * A specific resource type can be accessed to allow for writing and reading of underlying memory
 * block accessors.
 * @param <R> the type of the resource that is accessed
 */
public interface ByteAccessor<R> {
    /**
     * One shared instance per resource type, so callers choose an accessor by the kind of resource
     * rather than create one.
     */
    static final ByteAccessor<byte[]>                 BYTE_ARRAY_BYTE_ACCESSOR         = ByteArrayAccessor.INSTANCE;
    /**
     * Works through shifts and masks, so offset 0 is always the least significant byte of element
     * 0 whatever the platform byte order.
     */
    static final ByteAccessor<long[]>                  LONG_ARRAY_BYTE_ACCESSOR         = LongArrayAccessor.INSTANCE;
    static final ByteAccessor<Object>                 OBJECT_BYTE_ACCESSOR             = SystemMemoryAccessor.NATIVE_MEMORY;
    static final ByteAccessor<MemoryAccessor>         MEMORY_ACCESSOR_BYTE_ACCESSOR     = MemoryAccessorByteAccessor.INSTANCE;
    static final ByteAccessor<ByteReader>             BYTE_READER_BYTE_ACCESSOR         = ByteReaderAccessor.INSTANCE;
    static final ByteAccessor<ByteWriter>             BYTE_WRITER_BYTE_ACCESSOR         = ByteWriterAccessor.INSTANCE;

    /**
        Writes a single byte to the specified resource at the specified offset
     */
    void putByte(R r, long offset, byte value);
    /**
        Grabs a single byte from the specified resource at the specified offset
     */
    byte getByte(R r, long offset);
}

package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.drasator.stark.Value;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for ValueFiles.
 */
public interface ValueFile extends Iterable<ObjectLongCursor<Value>>, Closeable {

    /**
     * Defaults to 8 * 1024 * 1024 = 8388608 bytes.
     */
    ConfigProperty<Integer> SEGMENT_SIZE = MetaProperty.config("index.dictionary.segment.size", 8 * 1024 * 1024).diskIndex().temporary().creatable().build();

    /**
     * Header size for dictionary indexes.  Could expand, so better to reserve stuff
     */
    int HEADER_SIZE = 256;

    /**
     * Offset where the first value starts in the file; mostly used to differentiate it from null/missing, which have a value offset of 0
     */
    int MIN_INDEX = HEADER_SIZE;

    /**
     * The codec used to encode and decode the values held in this file.
     */
    ValueIO io();

    /**
     * Write the specified value to the file.
     * 
     * @param theBytes the data to write
     * @param theOffset the offset at which to write the data: either {@link MappingDictionary#MAPPING_ADD} (to add the value)
     *  or an offset already returned from a previous add operation.
     * @return the offset where the value was written
     * @throws IOException
     */
    long write(ByteOutput theBytes, long theOffset) throws IOException;

    /**
     * Check if the file contains the specified data at the current offset.
     * 
     * @param theOffset the offset to inspect
     * @param theBytes the data to check against
     * @return true if the data matches, false otherwise
     * @throws IOException
     */
    boolean contains(long theOffset, ByteOutput theBytes) throws IOException;

    /**
     * Read the value at the specified offset in the file
     * 
     * @param theOffset the offset
     * @return the value
     * @throws IOException
     */
    Value read(long theOffset) throws IOException;

    long estimatedSize();

    long length();

    /**
     * Estimate of the memory in use
     *
     * @return
     */
    long usedLength();

    /**
     * Persist the relevant data to disk as necessary
     */
    void persist() throws IOException;
    
    /**
     * Redeclared from Closeable so implementations can be closed through this interface.
     */
    void close() throws IOException;
    
    /**
     * Narrows Iterable.iterator to a closeable iterator so callers can release the underlying
     * resources.
     */
    CloseableIterator<ObjectLongCursor<Value>> iterator();

}

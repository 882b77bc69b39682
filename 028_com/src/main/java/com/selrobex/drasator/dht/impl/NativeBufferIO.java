/*
 * Moves whole hash-table pages between the table's files and a NativeBuffer by staging them in a
 * per-thread heap byte array of the table's page size. Non-negative bucket numbers address the
 * main file and negative ones the overflow file, with the byte offset taken from filePosition.
 * Reads fill the array from the file and copy it into the buffer from position 0; writes copy the
 * buffer into the array and write all of it at that offset.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.nio.Channels2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class NativeBufferIO implements HashPageIO {
    private final PagedDiskHashTable dht;
    /**
     * Each thread gets its own staging array, so concurrent page reads and writes never share one.
     */
    private final ThreadLocal<byte[]> nioBuffers;

    public NativeBufferIO(PagedDiskHashTable dht) {
        this.dht = dht;
        this.nioBuffers = ThreadLocal.withInitial(() -> new byte[dht.pageSize]);
    }

    @Override
    public void read(int bucket, NativeBuffer buffer) throws IOException {
        RandomAccessFile f = bucket >= 0 ? dht.file : dht.overflowFile;
        final long pos = dht.filePosition(bucket);

        byte[] nioBuffer = nioBuffers.get();
        f.getChannel().read(ByteBuffer.wrap(nioBuffer).order(dht.byteOrder), pos);
        buffer.position(0);
        buffer.put(nioBuffer);
    }

    @Override
    public void write(int bucket, NativeBuffer buffer) throws IOException {
        RandomAccessFile f = bucket >= 0 ? dht.file : dht.overflowFile;
        final long pos = dht.filePosition(bucket);

        byte[] nioBuffer = nioBuffers.get();
        buffer.position(0);
        buffer.get(nioBuffer);
        Channels2.writeFullyAtPosition(f.getChannel(), ByteBuffer.wrap(nioBuffer).order(dht.byteOrder), pos);
    }
}

/*
 * Stores encoded values in a file mapped as fixed-size segments, with the header at offset 0 and
 * records appended after it. The constructor sizes the segment cache by mode and builds the
 * SegmentedFile on the channel opened by the superclass. Only then does it hand control to
 * initialize. Reads, containment checks and writes all go through buffer, which returns the
 * segment holding an offset, positioned at that offset. The iterator walks records in order from
 * byte 256 and jumps to the next segment whenever it meets a zero byte, which no value type uses
 * as its id.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;
import com.google.common.collect.UnmodifiableIterator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openrdf.model.Value;

/**
 * Memory mapped variable length record file.
 *
 * Internally, the file is segmented into large blocks (segments).
 */
public class MMapValueFile extends AppendOnlyValueFile {

    /**
     * Property specifying the operational mode of the MMapValueFile
     *
     */
    public enum Mode {
        /**
         * Read-only mode
         */
        READ,
        /**
         * Write-only mode
         */
        WRITE,
        /**
         * Read after write mode.  I.e., this store is written to first, then, at some
         * point, it transitions to be read from.
         */
        WRITE_READ,
        /**
         * Read-write mode
         */
        READ_WRITE
    }

    /**
     * Property specifying the operation mode for the memory mapped value file
     */
    public static final ConfigProperty<Mode> MMAP_MODE = MetaProperty.config("index.dictionary.mmap.mode", Mode.READ_WRITE).diskIndex().temporary().creatable().build();

    /**
     * Memory mapped file used for actual reads & writes (segmented file).
     */
    private SegmentedFile buffers;

    /**
     * Flushes the mapped segments to disk; persist runs it after rewriting the header.
     */
    private Flusher buffersFlusher;

    /**
     * Construct a new memory mapped value file.
     */
    public MMapValueFile(MappingDictionary theDictionary,
                         File file,
                         Metadata options) throws IOException {
        super(theDictionary, file, options);
        // A fresh layout is set up when the file is empty, or when the dictionary is being built,
        // even over an existing file.
        boolean firstTime = file.length() == 0L || options.get(HashDictionary.CREATE_MODE) == HashDictionary.CreateMode.BUILD;

        final int segmentSize = options.get(SEGMENT_SIZE);

        final Mode mode = options.get(MMAP_MODE);

        // Write-only use keeps just 2 segments mapped and every other mode up to 1024; with 64 MB
        // segments that is a 128 MB or a 64 GB memory cap.
        final long segmentsToCache = (mode == Mode.WRITE ? 2 : 1024);

        // Write modes cache the last accessed segment, which suits appends that keep landing in
        // the same segment.
        SegmentedFileBuilder builder = SegmentedFileBuilder.newBuilder()
                                                           .cacheLastAccessedSegment(mode == Mode.WRITE || mode == Mode.WRITE_READ)
                                                           .slicedBuffers(false)
                                                           .segmentSize(segmentSize)
                                                           .maxMemory(segmentsToCache * segmentSize)
                                                           .file(channel);

        buffers = builder.build();

        this.buffersFlusher = IndexUtils.flusher(buffers);

        // buffers must exist before initialize is called, because readHeaderData and
        // writeHeaderData both go through it.
        initialize(firstTime, segmentSize);
    }

    @Override
    protected ByteBuffer readHeaderData() throws IOException {
        return buffer(0);
    }

    @Override
    protected void writeHeaderData(ByteOutput headerData) throws IOException {
        writeAllocated(headerData, 0L);
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        ByteBuffer buffer = buffer(offset);
        // The length check keeps the comparison inside the segment's limit, so a record near the
        // end of a segment is reported absent rather than compared past the limit.
        return buffer.position() + bytes.length <= buffer.limit() && HashUtil.rangeEquals(buffer, buffer.position(), bytes.data, 0, bytes.length);
    }

    @Override
    public Value read(long offset) throws IOException {
        return mValueIO.read(buffer(offset), mDictionary);
    }

    private ByteBuffer buffer(long offset) throws IOException {
        return buffers.getBuffer(offset);
    }

    @Override
    protected void writeAllocated(ByteOutput bytes, long offset) throws IOException {
        ByteBuffer buffer = buffer(offset);

        buffer.put(bytes.data, 0, bytes.length);
    }

    @Override
    public long length() {
        return buffers.length();
    }

    @Override
    public synchronized void persist() throws IOException {
        // The header is written first and the flush follows, so the flushed state includes the
        // current header.
        writeHeader();
        buffersFlusher.run();
    }

    @Override
    public void close() throws IOException {
        // The base class is closed first, while buffers is still usable; buffers is then closed
        // and set to null, so any later read or write on this object fails.
        super.close();

        buffers.close();
        buffers = null;
    }

    @Override
    public Iterator<ObjectLongCursor<Value>> iterator() {
        try {
            return new UnmodifiableIterator<ObjectLongCursor<Value>>() {
                // The same cursor object is filled and returned on every call, so callers must
                // copy its key and value before calling next again.
                private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();

                private final long size;
                {
                    // size is captured once, so records written during iteration are not visited.
                    size = MMapValueFile.this.size();
                }

                private long offset = 0;

                private ByteBuffer in;

                {
                    in = MMapValueFile.this.buffer(0);
                    // Records start 256 bytes into segment 0, after the header area; index -1
                    // means no record has been returned yet.
                    in.position(256);
                    cursor.index = -1;
                }

                @Override
                public boolean hasNext() {
                    // Iteration ends after exactly size records, counted by cursor.index, not at
                    // the end of the file.
                    return cursor.index < size - 1;
                }

                @Override
                public ObjectLongCursor<Value> next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    try {
                        // A zero type byte, or an exhausted buffer, marks the unused tail of a
                        // segment, so the walk moves to the start of the next segment and skips
                        // its leading zeros.
                        if (in.remaining() == 0 || in.get() == 0) {
                            offset += buffers.getSegmentSize();
                            in = MMapValueFile.this.buffer(offset);

                            while (in.get() == 0) {
                                // read past all of the zeros
                            }
                        }

                        // Both paths have consumed the record's type byte, so stepping back one
                        // byte puts the position at the record start that ValueIO.read expects.
                        in.position(in.position() - 1);
                        // The absolute offset is the segment start plus the position inside it; a
                        // record at position 10 of the second 1 MB segment has offset 1048586.
                        cursor.value = offset + in.position();
                        cursor.key = mValueIO.read(in, mDictionary);
                        cursor.index++;

                        return cursor;
                    }
                    catch (Exception e) {
                        // Checked read errors are rethrown unchecked, since Iterator.next cannot
                        // declare IOException.
                        throw Throwables.propagate(e);
                    }
                }
            };
        } catch (IOException e) {
            // Mapping segment 0 in the field initializer can throw IOException, which is wrapped
            // here for the same reason.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + buffers.debugString();
    }
}

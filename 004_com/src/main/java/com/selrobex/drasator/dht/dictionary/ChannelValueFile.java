package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.openrdf.model.Value;

/**
 * <p>Implementation of {@link ValueFile} that writes values using {@link FileChannel#write(ByteBuffer, long) FileChannel.write}.
 * Values are buffered in memory to avoid excessive disk writes. Each buffer will be written to disk as soon as it retrieves a value
 * at a different segment. Therefore, this implementation should only be used during bulk loading.
 */
public class ChannelValueFile extends AppendOnlyValueFile {

    /**
     * This lets segment() swap maxSegment with compareAndSet. When several threads cross into the
     * next segment, only one installs and flushes it. The field name string must match the
     * volatile field below.
     */
    private final static AtomicReferenceFieldUpdater<ChannelValueFile, Segment> maxSegmentUpdater = AtomicReferenceFieldUpdater
            .newUpdater(ChannelValueFile.class, Segment.class, "maxSegment");

    private FileChannel channel;

    private final int segmentSize;

    private volatile Segment maxSegment;

    private volatile Segment prevSegment;

    private ByteBuffer freeBuffer;

    // the segment last accessed by each thread, holding its own view of the segment buffer
    private ThreadLocal<Segment> lastAccessedSegment = new ThreadLocal<Segment>() {
        @Override
        protected Segment initialValue() {
            // Index -1 never matches a real segment, so each thread's first buffer() call always
            // fetches one.
            return new Segment(-1, null);
        }
    };

    public ChannelValueFile(MappingDictionary theDictionary, File theFile, Metadata theOptions) throws IOException {
        super(theDictionary, theOptions);

        // this ValueFile should only be used for bulk-loading
        boolean firstTime = theOptions.is(HashDictionary.BULK_LOAD);

        // This is checked only when assertions are enabled.
        assert firstTime : "This implementaiton can only be used during bulk loading";

        channel = new RandomAccessFile(theFile, "rw").getChannel();
        boolean opened = false;
        try {
            segmentSize = (Integer) theOptions.get(SEGMENT_SIZE);
            initialize(firstTime, segmentSize);

            // The header is written at once, so the file has one before any value is added.
            persist();
            opened = true;
        }
        finally {
            if (!opened) {
                channel.close();
            }
        }
    }

    protected ByteBuffer readHeaderData() throws IOException {
        return buffer(0);
    }

    protected void writeHeaderData(ByteOutput theHeaderData) throws IOException {
        channel.write(ByteBuffer.wrap(theHeaderData.data, 0, theHeaderData.length), 0);
    }

    public boolean contains(long offset, ByteOutput value) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Value read(long offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    private ByteBuffer buffer(long offset) throws IOException {

        // This splits a file offset into a segment and a position. With segmentSize 1024, offset
        // 2500 gives segment 2 at position 452. The casts assume the index fits in an int.
        int segmentIndex = (int) (offset / segmentSize);
        int segmentOffset = (int) (offset % segmentSize);

        Segment lastAccessed = lastAccessedSegment.get();

        if (segmentIndex != lastAccessed.index) {
            // Each thread works on a duplicate that shares the bytes but keeps its own position
            // and limit. clear() drops any limit copied from the shared buffer.
            lastAccessed = segment(segmentIndex).duplicate();
            lastAccessedSegment.set(lastAccessed);
            lastAccessed.buffer.clear();
        }

        ByteBuffer buffer = lastAccessed.buffer;

        buffer.position(segmentOffset);

        return buffer;
    }

    private Segment segment(int segmentIndex) {
        Segment newSegment;

        Segment maxSeg = maxSegment;
        Segment prevSeg = prevSegment;

        // Only three indexes are served: the next one, which advances the file, the current max,
        // and the one before it. Any other request ends in the AssertionError below, so writes
        // must move forward nearly in order.
        if (maxSeg == null || segmentIndex == maxSeg.index + 1) {
            // dump maxSegment
            // maxSegment is always null for the first segment
            // add a new segment
            newSegment = new Segment(segmentIndex, freeBuffer != null ? freeBuffer
                    : ByteBuffer.allocate(segmentSize));
            // Only the CAS winner recycles and flushes. The new max takes freeBuffer, and the old
            // prev's buffer, zeroed to match a fresh allocation, becomes the next freeBuffer. At
            // most three segment buffers ever exist.
            if (maxSegmentUpdater.compareAndSet(this, maxSeg, newSegment)) {
                if (prevSeg != null) {
                    freeBuffer = prevSeg.buffer;

                    // reset the array;
                    Arrays.fill(freeBuffer.array(), (byte) 0);
                }
                prevSegment = maxSeg;

                if (maxSeg != null) {
                    try {
                        // The old max is flushed after maxSegment has moved on, so writeSegment
                        // writes it in full instead of cutting it at maxID.
                        writeSegment(maxSeg);
                    }
                    catch (IOException e) {
                        LOGGER.error("Error writing to value file", e);
                        throw new RuntimeException("Error writing to value file", e);
                    }
                }
            }
            // This re-read makes a thread whose CAS lost use the segment the winner installed.
            newSegment = maxSegment;
        }
        else if (segmentIndex == maxSeg.index) {
            newSegment = maxSeg;
        }
        else {
            // must be one previous to maxSegment
            newSegment = prevSeg;
        }

        if(newSegment.index != segmentIndex) {
            throw new AssertionError("Error in dictionary segment address: Requested: "+segmentIndex + " Available: "+newSegment.index + " Max: ["+maxSeg.index+", "+maxSegment.index+"]");
        }
        return newSegment;
    }

    protected void write(long offset, ByteOutput value) throws IOException {

        ByteBuffer buffer = buffer(offset);
        buffer.put(value.data, 0, value.length);
    }

    public long length() {
        return usedLength();
    }

    public synchronized void persist() throws IOException {
        writeHeader();
        // Only the current max needs writing here. Earlier segments were flushed when they stopped
        // being the max.
        if (maxSegment != null) {
            writeSegment(maxSegment);
        }
    }

    private void writeSegment(Segment segment) throws IOException {
        long filePos = (long) segment.index * (long) segmentSize;
        ByteBuffer buffer = segment.buffer;
        // this is important, otherwise the data for the first segment
        // will be written from the low-end of the buffer
        if (segment.index == 0) {
            // The first 256 bytes belong to the header that writeHeaderData writes at position 0.
            buffer.position(256);
            filePos += 256L;
        }
        else {
            buffer.position(0);
        }

        if (segment == maxSegment) {
            // for the last buffer, we do not want to over-write the next segment
            try {
                // The write stops at the used end: segmentSize 1024 and maxID 2500 give limit 452.
                // When the used end fills the segment, the whole segment is written.
                buffer.limit((int) Math.min(segmentSize, maxID() - (long) segment.index * segmentSize));
            }
            catch (Exception e) {
                int limit = (int) Math.min(segmentSize, maxID() - (long) segment.index * segmentSize);
                buffer.limit(limit);
            }
        }
        channel.write(buffer, filePos);

        // This restores the shared buffer's full range. Per-thread duplicates keep their own
        // positions.
        buffer.clear();
    }

    public void close() throws IOException {
        super.close();

        channel.close();

        prevSegment = null;
        maxSegment = null;

        // nullify the references so they can be garbage collected
        lastAccessedSegment.set(null);
    }

    public Iterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // The value is -1 until a first segment exists.
        return super.toString() + " Max segment: " + (maxSegment == null ? -1 : maxSegment.index);
    }

    private static class Segment {

        /**
         * The segment index.
         */
        private final int index;

        private final ByteBuffer buffer;

        private Segment(int theIndex, ByteBuffer theBuffer) {
            index = theIndex;
            buffer = theBuffer;
        }

        private Segment duplicate() {
            return new Segment(index, buffer.duplicate());
        }
    }
}

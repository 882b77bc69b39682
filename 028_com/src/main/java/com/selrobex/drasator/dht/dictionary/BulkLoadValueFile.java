/*
 * Appends encoded values to a file in fixed-size segments so many threads can write without a
 * lock. Each write reserves space in the current segment with an atomic add, copies its bytes in,
 * and returns the absolute file offset. The thread whose reservation crosses the segment end waits
 * until every earlier copy has landed and writes the segment at its base offset. Threads then race
 * to install a fresh segment one segment size further on, reusing buffers from a small pool.
 * persist flushes the partly filled current segment and rewrites the header at position 0.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.math.IntMath;
import com.google.common.util.concurrent.Uninterruptibles;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * A dictionary instance optimized for bulk loading.
 */
public class BulkLoadValueFile extends AbstractValueFile {

    /**
     * Total number of segments in circulation: the current one plus the three the constructor puts
     * in the pool.
     */
    private final static int POOL_SIZE = 4;

    private final int segmentSize;

    /**
     * Read by every writer without a lock; volatile so a newly installed segment is seen by all
     * threads.
     */
    private volatile Segment currentSegment;

    /**
     * Base offset of the most recently installed segment. The compare-and-set on it lets exactly
     * one thread per overflow install the next segment.
     */
    private AtomicLong baseOffset = new AtomicLong(0);

    /**
     * Holds idle segments whose buffers are reused; take blocks while it is empty.
     */
    private BlockingQueue<Segment> segmentsPool = new ArrayBlockingQueue<>(POOL_SIZE);

    /**
     * Sum of the allocated bytes of segments already written out.
     */
    private LongAdder usedLength = new LongAdder();

    BulkLoadValueFile(MappingDictionary theDictionary, Path file, Metadata options) throws IOException {
        super(theDictionary, file.toFile(), options);
        segmentSize = (int) options.get(SEGMENT_SIZE);

        // fill the pool with segments
        currentSegment = new GrowingSegment(segmentSize);
        // Pool segments start without a buffer; copy allocates one of segmentSize bytes the first
        // time each is used.
        for (int i = 0; i < POOL_SIZE - 1; i++) {
            segmentsPool.add(new Segment(0, segmentSize, 0, null));
        }

        // The header goes at position 0, inside the 256 bytes that the initial growing segment
        // skips.
        writeHeader();
    }

    private void writeHeader() throws IOException {
        ByteOutput bf = new ByteOutput(256);
        // Writes the header fields in this order: two leading ints, then the value count, next
        // free offset, segment size and used length as longs. These are followed by an int of -1,
        // the two compression flags and the literal compression threshold.
        bf.writeInt(1418588567);
        bf.writeInt(4);
        bf.writeLong(size.longValue());
        bf.writeLong(currentSegment.nextOffset());
        bf.writeLong(segmentSize);
        bf.writeLong(usedLength.longValue());
        bf.writeInt(-1);
        bf.writeBoolean(mValueIO.isCompressURIs());
        bf.writeBoolean(mValueIO.isCompressLiteralTypes());
        bf.writeInt(mValueIO.getCompressLiteralThreshold());

        Channels2.writeFullyAtPosition(channel, ByteBuffers.wrap(bf.data, ByteOrder.BIG_ENDIAN), 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value read(long offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long write(ByteOutput bytes, long requestedOffset) throws IOException {
        assert requestedOffset == -3L;
        int length = bytes.length;

        Segment segment = null;
        long offset = -1L;
        // Loops until a reservation succeeds. A negative offset means the segment was full, so a
        // new one must be installed or awaited.
        while (offset < 0L) {
            segment = currentSegment;
            offset = segment.allocate(length);
            if (offset < 0) {
                // the segment is overflowed, if the result returned by the allocate method
                // is OVERFLOWED then this is the thread that overflowed the segment
                boolean writeSegment = offset == Segment.OVERFLOWED;
                if (writeSegment) {
                    // isComplete turns true once every byte reserved before the overflow has been
                    // copied in, so the segment is not written with gaps.
                    while (!segment.isComplete()) {
                        Thread.yield();
                    }
                    segment.write(channel);
                    // Adds the segment's allocated bytes, which exclude the reservation that
                    // overflowed.
                    usedLength.add(segment.allocatedSize());
                }
                // Every thread that found this segment full computes the same next base; for
                // example, base 0 with segment size 1000 gives 1000.
                long newBaseOffset = segment.baseOffset() + segmentSize;
                // Only the first thread to swap the base installs the next segment. The others
                // fall through and retry on whatever currentSegment is by then.
                if (baseOffset.compareAndSet(segment.baseOffset(), newBaseOffset)) {
                    if (!writeSegment) {
                        // A thread that did not flush the old segment takes an idle segment from
                        // the pool, instead of the one that may still be being written.
                        segment = Uninterruptibles.takeUninterruptibly(segmentsPool);
                    }
                    // copy keeps the buffer but resets the offset to 0 at the new base, so the
                    // winner's allocation lands on the segment's first byte.
                    segment = segment.copy(newBaseOffset);
                    offset = segment.allocate(length);
                    assert offset == segment.baseOffset();

                    // update the current segment
                    currentSegment = segment;
                } else {
                    // if this is the thread that overflowed the segment then return it to the pool
                    if (writeSegment) {
                        // Another thread already installed a new segment, so the flushed one goes
                        // back into the pool for reuse.
                        segmentsPool.add(segment);
                    }
                }
            }
        }
        size.increment();
        // put copies the bytes and returns the same absolute offset that was reserved.
        return segment.put(offset, bytes.data, length);
    }

    @Override
    public long length() {
        // After close the current segment is null and the length reads 0.
        return currentSegment != null ? currentSegment.nextOffset() : 0L;
    }

    @Override
    public long usedLength() {
        // FIXME: check concurrent access
        return usedLength.longValue() + currentSegment.allocatedSize();
    }

    @Override
    public synchronized void persist() throws IOException {
        // Flushes the current segment even if it is not full. The header is written afterwards, so
        // it is the last thing written at the start of the file.
        currentSegment.write(channel);
        writeHeader();
    }

    /**
     * Closes this index, releasing any system resources associated.
     */
    @Override
    public void close() throws IOException {
        super.close();
        // Dropping the references releases the segment buffers.
        currentSegment = null;
        segmentsPool.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("Allocated=").append(Memory.readable(usedLength())).append(",");
        // Unused is the gap between the next free offset and the allocated bytes.
        sb.append("Unused=").append(Memory.readable(length() - usedLength())).append(",");
        sb.append(currentSegment);
        sb.append("]");
        return sb.toString();
    }

    /**
     * A window of segmentSize bytes starting at baseOffset. offset counts reserved bytes and
     * putCount counts copied bytes; both advance atomically through the field updaters.
     */
    private static class Segment {

        private static final AtomicIntegerFieldUpdater<Segment> OFFSET_UPDATER =
                AtomicIntegerFieldUpdater.newUpdater(Segment.class, "offset");

        private static final AtomicIntegerFieldUpdater<Segment> PUT_UPDATER =
                AtomicIntegerFieldUpdater.newUpdater(Segment.class, "putCount");

        /**
         * Returned only to the thread whose reservation started inside the segment but ran past
         * its end.
         */
        private static final long OVERFLOWED = -1L;

        /**
         * Returned to threads whose reservation started beyond the end.
         */
        private static final long ALREADY_OVERFLOWED = -2L;

        protected final int segmentSize;

        protected final long baseOffset;

        protected byte[] buffer;

        private volatile int offset;

        private volatile int putCount;

        /**
         * Holds the reserved bytes at overflow time and stays -1 until then; it marks how much of
         * the segment holds data.
         */
        private volatile int maxOffset = -1;

        private Segment(long baseOffset, int segmentSize, int offset, byte[] buffer) {
            this.segmentSize = segmentSize;
            this.baseOffset = baseOffset;
            this.buffer = buffer;
            this.offset = offset;
            // putCount starts equal to the initial offset, so bytes skipped at the start count as
            // already copied.
            this.putCount = offset;
        }

        protected Segment copy(long baseOffset) {
            // Segments taken from the pool have no buffer yet and get a fresh one here.
            return new Segment(baseOffset, segmentSize, 0, buffer != null ? buffer : new byte[segmentSize]);
        }

        private long baseOffset() {
            return baseOffset;
        }

        private long nextOffset() {
            return baseOffset + offset;
        }

        private int allocatedSize() {
            return maxOffset != -1 ? maxOffset : offset;
        }

        private long allocate(int length) {
            assert length > 0;
            // Exits early once the offset is already past the end, avoiding a further add.
            if (offset > segmentSize) {
                return ALREADY_OVERFLOWED;
            }

            // getAndAdd hands each caller a disjoint range even under contention.
            int segmentOffset = OFFSET_UPDATER.getAndAdd(this, length);
            // Take a segment size of 1000 with offset at 990. A length of 20 overflows and gets
            // OVERFLOWED with maxOffset 990, while a length of 10 fits exactly. Any later caller
            // starts at 1010 and gets ALREADY_OVERFLOWED.
            if (segmentOffset + length > segmentSize) {
                if (segmentOffset <= segmentSize) {
                    maxOffset = segmentOffset;
                    return OVERFLOWED;
                }
                return ALREADY_OVERFLOWED;
            }

            return baseOffset + segmentOffset;
        }

        protected long put(long offset, byte[] bytes, int length) {
            int segmentOffset = (int) (offset - baseOffset);
            // Copies to the position relative to the segment start; callers pass the absolute
            // offset returned by allocate.
            System.arraycopy(bytes, 0, buffer, segmentOffset, length);
            PUT_UPDATER.addAndGet(this, length);
            return baseOffset + segmentOffset;
        }

        private boolean isComplete() {
            // Meaningful only after overflow, since maxOffset stays -1 until then.
            return putCount == maxOffset;
        }

        private void write(FileChannel channel) throws IOException {
            int allocatedSize = allocatedSize();
            // Appends one zero byte after the data when the buffer has room, so 990 allocated
            // bytes in a 1000-byte buffer are written as 991 bytes.
            if (allocatedSize < buffer.length) {
                buffer[allocatedSize++] = 0; // append the terminator
            }
            Channels2.writeFullyAtPosition(channel,
                    ByteBuffers.wrap(buffer, 0,
                            allocatedSize, ByteOrder.BIG_ENDIAN),
                    baseOffset);
        }

        @Override
        public String toString() {
            return String.format("Segment(%d offset=%d put=%s size=%d)", baseOffset / segmentSize, offset, putCount, segmentSize);
        }
    }

    /**
     * The first segment: it starts at offset 256 with only a 256-byte buffer and grows that buffer
     * as writes arrive.
     */
    private static class GrowingSegment extends Segment {

        private GrowingSegment(int segmentSize) {
            super(0, segmentSize, 256, new byte[256]);
        }

        @Override
        protected Segment copy(long baseOffset) {
            // The buffer is reused only once it has grown to the full segment size; a smaller one
            // is replaced.
            return new Segment(baseOffset, segmentSize, 0, buffer.length == segmentSize ? buffer : new byte[segmentSize]);
        }

        @Override
        protected synchronized long put(long offset, byte[] bytes, int length) {
            int capacityNeeded = (int) offset + length;
            if (capacityNeeded > buffer.length) {
                // Grows to the next power of two, capped at segmentSize. For example, a 100-byte
                // put at 256 needs 356 bytes and grows the buffer to 512.
                int newCapacity = Math.min(segmentSize, IntMath.ceilingPowerOfTwo(capacityNeeded));
                buffer = Arrays.copyOf(buffer, newCapacity);
            }
            return super.put(offset, bytes, length);
        }
    }
}

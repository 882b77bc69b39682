/*
 * Iterates the elements of a native index by copying blocks of encoded elements into a reusable
 * direct buffer and decoding them one at a time. The number of elements per block adapts to the
 * access pattern: the reader counts sequential reads and seeks, keeps a running mean of reads per
 * seek, and sizes the next block from it, capped by a limit taken from the reader options. A seek
 * whose target lies inside the current block is served by scanning that buffer; otherwise the
 * native position moves and the sizing state is updated. Subclasses supply element decoding,
 * ordering, element size and native block reads.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public abstract class NativeReader<T> extends ThreadUnsafeNativeObject implements SkippingIterator<T> {

    /**
     * Average sequential read length below which only a single element is prefetched
     */
    private static final int PREFETCHING_LB = 25;

    private DirectPointer ptr;

    /**
     * The largest block in elements, fixed at construction.
     */
    final int maxEntriesToPrefetch;

    /**
     * Number of sequential read operations (next()/skipTo() without seek)
     */
    private int seqReadsCounter = 0;

    /**
     * Number of {@link #seek(Object)} calls
     */
    private int seekCounter = 0;

    /**
     * Buffer size for prefetching in a number of elements
     */
    private int prefetched = 0;

    /**
     * Number of time that a reader reads by prefetched data
     */
    private int prefetchedReadCounter = 0;


    /**
     * Estimated number of consecutive reads without a seek operation
     */
    private double avgSeqReadLen = 1.0;

    private final NativeReaderOptions readerOptions;

    private final CancelCheck cancelCheck;

    private final Runnable onClose;

    public NativeReader(long theNativeAddress, NativeReaderOptions theNativeReaderOptions, CancelCheck theCancelCheck) {
        this(theNativeAddress, theNativeReaderOptions, theCancelCheck, CancelCheck.DO_NOT_CLOSE);
    }

    public NativeReader(long theNativeAddress, NativeReaderOptions theNativeReaderOptions, CancelCheck theCancelCheck, Runnable theOnClose) {
        super(theNativeAddress);
        // The option's read buffer size is treated as an element count, turned into bytes, rounded
        // down to a power of two, and converted back: 100 with 32-byte elements gives 3200, then
        // 2048 bytes, then 64 entries. elementSize() is called here, before any subclass
        // constructor body runs, so it must not depend on subclass fields.
        this.maxEntriesToPrefetch = (int) Math.min(Integer.MAX_VALUE, sizeInElements(Long.highestOneBit(sizeInBytes(theNativeReaderOptions.getReadBufferSize()))));

        readerOptions = theNativeReaderOptions;
        cancelCheck = theCancelCheck;
        onClose = theOnClose;
    }

    /**
     * After seeks, avgSeqReadLen is a running mean of reads per seek: reads of 10 and then 40 give
     * 10, then (1*10+40)/2 = 25, which reaches PREFETCHING_LB, so 25 are prefetched; a mean below
     * 25 prefetches 1. Before any seek the size is 1.5 times the reads so far, at least 1 (0 reads
     * give 1, 10 give 15), so blocks grow during a scan.
     */
    private void updatePrefetchBufSize() {
        if (seekCounter > 0) {
            avgSeqReadLen = ((seekCounter - 1) * avgSeqReadLen + seqReadsCounter) / seekCounter;
            prefetched = avgSeqReadLen < PREFETCHING_LB ?
                    1 :
                    (int) Math.round(avgSeqReadLen);
        } else {
            // no seek yet
            avgSeqReadLen = seqReadsCounter;
            prefetched = Math.max(1, (int)(1.5 * seqReadsCounter));

        }

        // The cap keeps every request within the buffer allocated for maxEntriesToPrefetch
        // elements.
        prefetched = Math.min(maxEntriesToPrefetch, prefetched);
    }

    private void prefetchData() {
        prefetchedReadCounter = 0;
        // Only during a seek-free scan is the size recomputed for each block; after a seek it
        // keeps the value set by the last seek.
        if (seekCounter == 0) {
            updatePrefetchBufSize();
        }

        // Cancellation is checked before each native block read.
        cancelCheck.check();

        ptr = prefetchData(prefetched, maxEntriesToPrefetch, ptr);
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();

        // seqReadsCounter feeds the mean used for sizing, and prefetchedReadCounter tracks use of
        // the current block.
        seqReadsCounter++;
        prefetchedReadCounter++;
        return decodeNext(ptr);
    }

    @Override
    public boolean hasNext() {
        assert isValid();
        if (!prefetchedDataAvailable()) {
            prefetchData();
        }
        // After a refill, no available bytes means native code returned an empty block, so
        // iteration ends.
        return ptr.available();
    }

    @Override
    public void close() {
        AutoCloser.close(
                (AutoCloseable) this::dispose,
                onClose::run
        );
    }

    private boolean prefetchedDataAvailable() {
        // A block counts as used up after prefetched reads even if bytes remain in the buffer.
        return ptr != null && ptr.available() && prefetchedReadCounter < prefetched;
    }

    /**
     * A linear scan that rewinds to the mark at the first element not less than the target,
     * leaving it as the next one read; skipped elements count against the block.
     */
    private void seekInPrefetchedData(T target) {
        do {
            ptr.mark();
            T n = decodeNext(ptr);
            if (compare(target, n) <= 0) {
                ptr.resetToMark();
                break;
            }
            prefetchedReadCounter++;
        } while (prefetchedDataAvailable());
    }

    public void seek(T theElement) {
        assert isValid();
        if (prefetchedDataAvailable()) {
            ptr.mark();
            // Peeks at the last element of the block. The jump is the smaller of remaining bytes
            // minus one element and unread elements minus one: with 32-byte elements, prefetched
            // 10, 3 read and 224 bytes left, min(192, 6*32=192) lands on the seventh unread
            // element, the last.
            ptr.advance(Math.min(ptr.remaining() - elementSize(), elementSize() * (prefetched - prefetchedReadCounter - 1)));
            T last = decodeNext(ptr);

            // A target at or before that last element lies in this block, so it is scanned in
            // place and the seek counters stay unchanged.
            if (compare(theElement, last) <= 0) {
                ptr.resetToMark();
                seekInPrefetchedData(theElement);
                return;
            }
        }

        // Otherwise this is a real seek: the mean takes in the reads since the previous seek
        // before that count is cleared, then the subclass repositions natively.
        seekCounter++;
        updatePrefetchBufSize();
        seqReadsCounter = 0;
        seekTo(theElement);
    }

    @Override
    public T skipTo(T theElement) {
        seek(theElement);
        if (!prefetchedDataAvailable()) {
            prefetchData();
        }

        // Null, not an exception, means no element at or after the target remains.
        if (!ptr.available()) {
            return null;
        }

        seqReadsCounter++;
        prefetchedReadCounter++;
        return decodeNext(ptr);
    }

    @Override
    public long estimatedSize() {
        return -1L;
    }

    protected abstract int compare(T element1, T element2);

    @Override
    public final void reset()
    {
        // Returns to the seek-free sizing state; avgSeqReadLen and seqReadsCounter are not
        // cleared.
        Preconditions.checkState(isValid(), "Reader is not valid, possibly has been closed");
        seekCounter = 0;
        prefetched = 0;
        prefetchedReadCounter = 0;
        emptyPointer();
        resetInternal();
    }

    void assertRemaining(MemoryPointer thePtr) {
        assert thePtr.available(elementSize()): "No element remaining: require " + elementSize() + " bytes but have only " + thePtr.remaining();
    }

    protected abstract void resetInternal();

    protected abstract void seekTo(T theElement);

    @Override
    protected void disposeInternal(long nativeAddress) {
        // Disposes the native reader, then the reader options, then the buffer, so the options
        // passed in belong to this reader.
        dispose(nativeAddress);
        readerOptions.dispose();
        if (ptr != null) {
            ptr.dispose();
        }
    }

    final void emptyPointer() {
        if (ptr != null) {
            ptr.empty();
        }
    }

    protected DirectPointer prefetchData(int theNumEntries, int theMaxEntries, DirectPointer thePtr) {
        // Only the requested count is reserved, inside a buffer sized once for the maximum.
        int aRequiredCapacity = sizeInBytes(theNumEntries);

        if (thePtr == null) {
            thePtr = new DirectPointer(sizeInBytes(theMaxEntries));
        } else {
            thePtr.empty();
        }
        thePtr.allocateCapacity(aRequiredCapacity);

        ByteBuffer aBuffer = thePtr.underlyingBuffer();
        aBuffer.position(0);

        // readBlock fills from position 0 and returns the byte count, which becomes the limit, so
        // available() covers only the bytes written.
        int aBytesRead = readBlock(nativeAddress, theNumEntries, aBuffer);

        aBuffer.limit(aBytesRead);
        return thePtr;
    }

    protected abstract int readBlock(long nativeAddress, int theNumEntries, ByteBuffer theBuffer);

    protected abstract T decodeNext(MemoryPointer ptr);

    protected abstract int elementSize();

    protected native void dispose(long nativeAddress);

    protected int sizeInBytes(int sizeInElements) {
        return sizeInElements * elementSize();
    }

    protected long sizeInElements(long sizeInBytes) {
        return sizeInBytes / elementSize();
    }

}

package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * An {@code IndexReader} which delegates to a native C++ index.  The native {@code IndexReader}
 * pre-fetches more data than requested when reads are performed sequentially, so that subsequent
 * read requests can be served from the pre-fetched buffer. The amount of data pre-fetched depends
 * on the number of seek and read requests.
 */
public abstract class NativeReader<T> extends ThreadUnsafeNativeObject implements AutoCloseable {

    /**
     * Threshold that toggles the "continuous mode" of the prefetching function.
     * When the "continuous mode" is true, prefetching buffer is expanded in order
     * to satisfy the read requests that frequently span more than the size of default prefetch buffer.
     */
    private static final int PREFETCHING_LB = 25;

    private DirectPointer ptr;
    final int maxEntriesToPrefetch;

    /**
     * Describes number of times the {@code seek} has been visited since the counter was last reset.
     * Every seek operation might necessitate a disk I/O.
     */
    private int seekCounter;

    /**
     * Describes how many sequential read operations performed
     * since the last seek request. The counter measures the number of read
     * operations that use the data pre-fetched from the storage.
     */
    private  int seqReadsCounter;


    /**
     * Number of elements for which the underlying stream has been already pre-fetched
     * Seek and next operations advance data pointer for that many elements
     * thus triggering pre-fetching again when moving behind the total length of the buffer.
     * The value is 0 after the reader is initialized.
     */
    private int prefetched;

    /**
     * Number of read operations that have been performed
     * using the data that has been pre-fetched of the disk
     * during the last storage access. There is no need
     * for the extra disk fetch while the counter is less than
     * {@link NativeReader#prefetched}.
     */
    private int prefetchedReadCounter;

    private double avgSeqReadLen;

    private NativeReaderOptions readerOptions;

    public NativeReader(long theNativeAddress, NativeReaderOptions theNativeReaderOptions) {
        super(theNativeAddress);
        seqReadsCounter = 0;
        seekCounter = 0;
        prefetched = 0;
        prefetchedReadCounter = 0;
        avgSeqReadLen = 1.0;
        // Read buffer size, taken as a count of elements, converted to bytes and rounded down to a
        // power of two, then back to elements. For example, 100 elements of 32 bytes is 3200
        // bytes, which rounds to 2048 bytes and gives 64 elements.
        maxEntriesToPrefetch = (int) Math.min(Integer.MAX_VALUE, sizeInElements(Long.highestOneBit(sizeInBytes(theNativeReaderOptions.getReadBufferSize()))));
        readerOptions = theNativeReaderOptions;
    }

    /**
     * Estimates the size of the prefetch buffer for the subsequent read-ahead.
     * when {@link NativeReader#seekCounter} is 0 then no seek has been performed yet and in this case
     * {@link NativeReader#prefetched} is adjusted to be at least 1.5 times greater than the number of items recently read
     * in an attempt to anticipate the real workload using the only available metric.
     *
     * After seeks have been performed, the estimation relies on the running average of sequential reads
     * per seek ({@link NativeReader#avgSeqReadLen}) rather than on the last observed value.
     * The result is always capped at {@link NativeReader#maxEntriesToPrefetch}.
     */
    private void updatePrefetchBufSize() {
        // Running mean of sequential reads per seek. For example, with seekCounter 3, an average
        // of 10 and 40 reads since the last seek, the result is (2*10+40)/3 = 20. Averages below
        // 25 prefetch a single entry.
        if (seekCounter > 0) {
            avgSeqReadLen  = ((seekCounter - 1) * avgSeqReadLen + seqReadsCounter) / seekCounter;
            /*
             * This is the heuristics to determine the size of the data that Drasator asks for in consequent reads.
             */
            prefetched = (avgSeqReadLen < PREFETCHING_LB) ? 1: (int)Math.round(avgSeqReadLen);
        } else {
            avgSeqReadLen = seqReadsCounter;
            // Before any seek, the size is 1.5 times the reads so far and at least 1. For example,
            // 10 reads gives 15.
            prefetched = Math.max(1, (int)(1.5 * seqReadsCounter));
        }

        prefetched = Math.min(this.maxEntriesToPrefetch, prefetched);
    }

    private void prefetchData() {
        prefetchedReadCounter = 0;
        // Recomputed here only while no seek has happened. After that, seek updates the size.
        if(seekCounter == 0) {
            updatePrefetchBufSize();
        }
        // The existing pointer is reused, so its buffer is allocated once.
        this.ptr = prefetchData(prefetched, maxEntriesToPrefetch, ptr);
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ++seqReadsCounter;
        ++prefetchedReadCounter;
        return decodeNext(ptr);
    }

    public boolean hasNext() {

        assert isValid();

        if(!prefetchedDataAvailable()) {
            prefetchData();
        }

        return ptr.available();
    }


    @Override
    public void close() throws IOException {
        dispose();
    }

    private boolean prefetchedDataAvailable() {
        // Entries are served from the buffer only while fewer than prefetched have been consumed
        // since the last fetch, even if more bytes remain.
        return ptr != null && ptr.available() && prefetchedReadCounter < prefetched;
    }


    /**
     * Linear scan that stops at the first element not less than target and leaves the pointer in
     * front of it. If the prefetched entries run out first, the next hasNext fetches more.
     */
    private void seekInPrefetchedData(T target) {
        do {
            ptr.mark();
            T n = decodeNext(ptr);
            if(compare(target, n) <= 0) {
                ptr.resetToMark();
                break;
            }
            ++prefetchedReadCounter;
        } while (prefetchedDataAvailable());
    }

    public void seek(T theElement) {

        assert isValid();

        if(prefetchedDataAvailable()) {
            ptr.mark();

            // Jumps to the last usable prefetched element. The step is capped at remaining minus
            // one element so one element can still be decoded. For example, with prefetched 8 and
            // 3 read, 4 elements are skipped.
            ptr.advance(Math.min(ptr.remaining() - elementSize(), elementSize() * (prefetched - prefetchedReadCounter - 1)));

            T last = decodeNext(ptr);

            // A target no greater than the last buffered element lies inside the buffer, so no
            // native seek is needed.
            if(compare(theElement, last) <= 0) {
                ptr.resetToMark();
                seekInPrefetchedData(theElement);
                return;
            }
        }
        // A real seek counts toward the average. The prefetch size is recomputed from reads since
        // the previous seek before that counter is cleared.
        ++seekCounter;
        updatePrefetchBufSize();
        seqReadsCounter = 0;
        seekTo(theElement);
    }

    protected abstract int compare(T theFirst, T theSecond);

    public final void reset() {

        assert isValid();

        // Restores every counter to its constructor value and drops buffered data, so prefetch
        // sizing starts over.
        seqReadsCounter = 0;
        seekCounter = 0;
        prefetched = 0;
        prefetchedReadCounter = 0;
        avgSeqReadLen = 1.0;
        emptyPointer();
        resetInternal();
    }

    void assertRemaining(MemoryPointer thePtr) {
        assert thePtr.available(elementSize()) : "No element remaining: " + "require " + elementSize() + " bytes but have only " + thePtr.remaining();
    }


    protected abstract void resetInternal();
    protected abstract void seekTo(T theElement);

    @Override
    protected void disposeInternal(long nativeAddress) {
        dispose(nativeAddress);
        readerOptions.dispose();
        if(ptr != null) {
            ptr.dispose();
        }
    }

    final void emptyPointer() {
        if(ptr != null) {
            ptr.empty();
        }
    }

    protected DirectPointer prefetchData(int theNumEntries, int theMaxEntries, DirectPointer thePtr) {

        int aRequiredCapacity = sizeInBytes(theNumEntries);
        // The buffer is sized once for the maximum entry count and only emptied on reuse.
        if (thePtr == null) {
            thePtr = new DirectPointer(sizeInBytes(theMaxEntries));
        } else {
            thePtr.empty();
        }

        thePtr.allocateCapacity(aRequiredCapacity);
        final ByteBuffer aBuffer = thePtr.underlyingBuffer();
        aBuffer.position(0);
        int aBytesRead = readBlock(nativeAddress, theNumEntries, aBuffer);
        // The limit is set to the bytes actually read, so a short read at the end of the range
        // shows as less data available.
        aBuffer.limit(aBytesRead);
        return thePtr;
    }

    protected abstract int readBlock(long address, int numEntries, ByteBuffer buffer);

    protected abstract void dispose(long address);

    protected abstract T decodeNext(MemoryPointer thePtr);

    protected abstract int elementSize();

    protected int sizeInBytes(int sizeInElements) {
        return sizeInElements * elementSize();
    }

    protected long sizeInElements(long sizeInBytes) {
        return sizeInBytes/elementSize();
    }
}

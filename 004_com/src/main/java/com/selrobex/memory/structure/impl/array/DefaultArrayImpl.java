/*
 * An array backed by a spilling tape. createArray, append and gotoArray hand the work to the tape
 * base class and then write the volatile mBarrier flag. Iteration uses either a memory-only
 * iterator or a buffered iterator that reads the spilled file before the in-memory blocks. Every
 * iterator raises the shared mIteratorCounter when built and lowers it when disposed. dispose(int)
 * disposes the shared iterators and then fails if any iterator from createTapeIterator() is still
 * live.
 */
package com.selrobex.memory.structure.impl.array;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.DefaultBufferTapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.MemoryTapeIterator;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedTape;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default implementation of the array.
 */
public final class DefaultArrayImpl extends ConventionalSpillingSupportedTape<Array> implements Array {

    /**
     * The tape iterator.
     */
    private final TapeIterator mTapeIterator;
    /**
     * The memory tape iterator.
     */
    private final TapeIterator mMemoryTapeIterator;
    /**
     * The size of spilling buffer.
     */
    private final int mSpillingBufferSize;
    /**
     * The counter of currently active iterators.
     */
    private final AtomicInteger mIteratorCounter = new AtomicInteger(0);
    /*
     * Volatile flag written after each modification.
     */
    private volatile boolean mBarrier = true;

    /**
     * Constructor.
     * @param theSpillingBufferSize the size of spilling buffer
     * @param theMemoryContext the memory context
     * @param theMemoryTypeUsageStrategy the memory type usage strategy
     */
    public DefaultArrayImpl(int theSpillingBufferSize,
                              MemoryContext theMemoryContext,
                              MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        // This constructor passes null as the collection factory to the base class.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
    }

    /**
     * Constructor.
     * @param theSpillingBufferSize the size of spilling buffer
     * @param theMemoryContext the memory context
     * @param theMemoryTypeUsageStrategy the memory type usage strategy
     * @param theOperationTracker the operation tracker
     */
    public DefaultArrayImpl(int theSpillingBufferSize,
                              MemoryContext theMemoryContext,
                              MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                              OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
    }

    /**
     * This constructor is package-private so that DefaultArrayFactory can pass its origin factory.
     */
    DefaultArrayImpl(int theSpillingBufferSize,
                     MemoryContext theMemoryContext,
                     MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                     CollectionFactory<Array> theCollectionFactory,
                     OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
        mSpillingBufferSize = theSpillingBufferSize;
        // The shared buffered iterator on the next line wraps this same instance. After
        // construction the counter therefore holds three: one each for the memory, disk and
        // buffered iterators.
        mMemoryTapeIterator = new MemoryTapeIterator(theMemoryContext, mDataAreaAccessor, mIteratorCounter);
        // This uses the base class's disk reader, so every getTapeIterator result shares one file
        // position.
        mTapeIterator = createTapeIterator(mMemoryTapeIterator, theMemoryContext, mDiskDataBlocksReader);
    }

    @Override
    public int createArray() {
        // The finally block writes the barrier even when tape creation throws.
        try {
            return super.createTape();
        } finally {
            mBarrier = true;
        }
    }

    @Override
    public void append(ByteReader theReader) throws IOException {
        super.append(theReader);
        // Writing the volatile flag after the append means a thread that later reads it in
        // getTapeIterator also sees the appended data, under the Java memory model.
        mBarrier = true;
    }

    @Override
    public <TT> void append(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        super.append(theObject, theFactory);
        mBarrier = true;
    }

    @Override
    protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        // Spilled blobs are written straight to disk by the base class.
        spillBlobToTheDisk(theObject, theFactory);
    }

    @Override
    protected void spillBlob(ByteReader theDataReader) throws IOException {
        spillBlobToTheDisk(theDataReader);
    }

    @Override
    public TapeIterator getTapeIterator() {
        // The volatile flag is read first, then the iterator is chosen. With spilled bytes, say
        // 4096, the buffered iterator walks disk and then memory. With 0, only the memory iterator
        // is used and no file is opened.
        TapeIterator aTapeIterator = mBarrier && mDataMemoryBlockChain.getTotalSpilledBytes() > 0L ?
                                      mTapeIterator :
                                      mMemoryTapeIterator;
        // Every call returns the same instance, so this reset restarts any pass an earlier caller
        // still had open.
        aTapeIterator.reset();
        return aTapeIterator;
    }

    @Override
    public TapeIterator createTapeIterator() {
        // Each call builds fresh iterators with their own DefaultFileReader, sized by the spilling
        // buffer and using the context's byte order, so separate passes do not share a file
        // position. Each new iterator raises the counter, so the caller must dispose it before
        // calling dispose(int).
        TapeIterator aTapeIterator = mBarrier && mDataMemoryBlockChain.getTotalSpilledBytes() > 0L ?
                                      createTapeIterator(createMemoryTapeIterator(), mMemoryContext,
                                                         new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian())):
                                     createMemoryTapeIterator();
        aTapeIterator.reset();
        return aTapeIterator;
    }

    @Override
    public void dispose(int theId) {
        try {
            // Disposing the buffered iterator also disposes the shared memory iterator it wraps.
            // This undoes the three increments made during construction.
            mTapeIterator.dispose();
            super.dispose(theId);
        } finally {
            mBarrier = true;
        }
        // This check runs after the finally block, so the tape is already disposed when the
        // exception is thrown. Any count left here comes from createTapeIterator results that were
        // never disposed.
        if (mIteratorCounter.get() > 0) {
            throw new IllegalStateException("Collection was disposed while it has active open iterators");
        }
    }

    @Override
    protected Array getCollection() {
        return this;
    }

    @Override
    public void gotoArray(int id) {
        super.gotoTape(id);
        mBarrier = true;
    }

    private MemoryTapeIterator createMemoryTapeIterator() {
        return new MemoryTapeIterator(mMemoryContext, mDataAreaAccessor, mIteratorCounter);
    }

    private TapeIterator createTapeIterator(TapeIterator theMemoryTapeIterator,
                                              MemoryContext theMemoryContext,
                                              FileReader theFileReader) {
        // The disk iterator is the first argument of the wrapper, so spilled elements come out
        // before in-memory ones.
        return new DefaultBufferTapeIterator(new DiskTapeIterator(theFileReader, mMemoryBlockChainFactory, mDataAreaAccessor,
                                                                  theMemoryContext, mIteratorCounter), theMemoryTapeIterator, mIteratorCounter);
    }
}

/*
 * Tracks which long ids have been seen by keeping them in an off-heap hash set held in a
 * CloseableAware wrapper. add hands each id to that set and returns the set's own answer, and
 * close releases the set through the wrapper. iterator reads the stored longs back and turns each
 * one into a byte key with DistinctLongsFilter.keyFor, while getPrefix reports NO_PREFIX.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.HashableObjectSerializer;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.OffHeapHashSet;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.collect.Iterators;
import com.google.common.hash.Funnel;
import com.google.common.hash.Funnels;

import java.io.IOException;
import java.util.Iterator;

/**
 * <p>
 * An off-heap implementation of {@link DistinctLongsFilter} which stores the items in the set in off heap memory.
 * </p>
 */
public class SimpleOffHeapDistinctLongsFilter implements DistinctLongsFilter, OffHeapDistinctLongsFilter {

    /**
     * The set of stored items, represented as longs
     */
    final CloseableAware<OffHeapHashSet<Long>> mSet;

    /**
     * Create a new filter
     */
    SimpleOffHeapDistinctLongsFilter(CloseableAware<OffHeapHashSet<Long>> theSet) {
        mSet = theSet;
    }

    SimpleOffHeapDistinctLongsFilter() {
        // The default set uses the system memory pool and a serializer that stores each Long as
        // exactly Long.BYTES (8) bytes and hashes it with Guava's long funnel.
        this(new CloseableAware<>(new OffHeapHashSet<>(MemoryPools.system(),
                new HashableObjectSerializer<Long>() {
                    public Funnel<Long> hashFunnel() {
                        return Funnels.longFunnel();
                    }

                    // Each entry is a fixed 8 bytes, so read and write must stay symmetric:
                    // readLong must consume exactly what writeLong produced.
                    public long size() {
                        return Long.BYTES;
                    }

                    @Override
                    public Long read(LongByteBuffer theBuf) {
                        return theBuf.readLong();
                    }

                    @Override
                    public void write(Long theObj, LongByteBuffer theBuf) {
                        theBuf.writeLong(theObj);
                    }
                },
                1_000_000L)));
    }

    @Override
    public boolean add(long theId) throws OperatorException {
        // The primitive id is boxed to Long here because the set is generic.
        return mSet.get().add(theId);
    }

    @Override
    public void close() throws IOException {
        mSet.close();
    }

    @Override
    public Iterator<byte[]> iterator() {
        // Iterators.transform is lazy, so each key is built only when next() is called, from the
        // set's live iterator.
        return Iterators.transform(mSet.get().iterator(), theLong -> DistinctLongsFilter.keyFor(theLong));
    }

    @Override
    public byte[] getPrefix() {
        return NO_PREFIX;
    }

}

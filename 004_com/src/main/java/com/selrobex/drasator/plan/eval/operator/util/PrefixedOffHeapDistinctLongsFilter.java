/*
 * Remembers which prefix-plus-id byte keys have been seen, in an off-heap hash set, so add reports
 * whether an id is new for this prefix.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.OffHeapHashSet;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;

/**
 * An off-heap long filter that uses a prefix and the long for equality
 */
public class PrefixedOffHeapDistinctLongsFilter  implements DistinctLongsFilter, OffHeapDistinctLongsFilter {

    private final byte[] mPrefix;
    final CloseableAware<OffHeapHashSet<ByteArrayWrapper>> mSet;

    PrefixedOffHeapDistinctLongsFilter(byte[] thePrefix) {
        mPrefix = thePrefix;
        // Each entry has a fixed width of the prefix length plus eight bytes for the long, with
        // room for a million entries up front.
        mSet = new CloseableAware<>(new OffHeapHashSet<>(MemoryPools.system(), ByteArrayWrapper.serializer(thePrefix.length +8), 1000000));
    }

    /**
     * Reuses an existing set wrapper instead of allocating one; close acts on that wrapper.
     */
    PrefixedOffHeapDistinctLongsFilter(CloseableAware<OffHeapHashSet<ByteArrayWrapper>> theSet, byte[] thePrefix) {
        mPrefix = thePrefix;
        mSet = theSet;
    }

    @Override
    public boolean add(long theId) throws OperatorException {
        // True only the first time this prefix and id pair is added.
        return mSet.get().add(ByteArrayWrapper.of(DistinctLongsFilter.keyFor(mPrefix, theId)));
    }

    @Override
    public void close() throws IOException {
        mSet.close();
    }

    @Override
    public Iterator<byte[]> iterator() {
        // Yields stored keys as raw bytes, prefix included, not the original longs.
        return Iterators.transform(mSet.get().iterator(),
                                   ByteArrayWrapper::data);
    }

    @Override
    public byte[] getPrefix() {
        return mPrefix;
    }
}

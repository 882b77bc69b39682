package com.selrobex.drasator.logging.mem;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogReader;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <p>Read the in memory log.</p>
 *
 */
public final class MemLogReader implements LogReader {

    /**
     * Held by reference, so events added to the list later show up in later reads.
     */
    private final List<KernelEvent> mList;

    /**
     * Create a new log reader for the in memory list.
     *
     * @param theList the list of {@link KernelEvent}s to read.
     */
    public MemLogReader(final List<KernelEvent> theList) {
        // Each read iterates over its own copy of this list, so changes made to it during
        // iteration do not affect that read.
        mList = theList;
    }

    /**
     * @see LogReader#read(java.io.InputStream)
     */
    @Override
    public CloseableIterator<KernelEvent<?>> read(final InputStream theStream) throws IOException {
        // ignore theStream
        return CloseableIterator.toCloseable(ImmutableList.<KernelEvent<?>>copyOf(mList.stream().map(aEvent -> (KernelEvent<?>) aEvent).iterator()).iterator());
    }
}

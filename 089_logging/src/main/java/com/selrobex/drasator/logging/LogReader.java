package com.selrobex.drasator.logging;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.KernelEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads logged events from a stream.
 */
public interface LogReader {

    /**
     * Returns an {@link Iteration} of {@link KernelEvent} which can be used to access the events
     * from the provided {@link InputStream}
     *
     * @param theStream the underlying stream used to read the events
     *
     * @return an iteration over the events in the stream
     *
     * @throws IOException if an error occurs during reading
     */
    Iteration<KernelEvent, IOException> read(InputStream theStream) throws IOException;

}

/*
 * Wraps a reader so close does nothing while every other call still reaches the underlying reader,
 * which stays open until closed directly.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;

public final class UncloseableIndexReader extends DelegatingIndexReader {

    public UncloseableIndexReader(final IndexReader theReader) {
        super(theReader);
    }

    @Override
    public void close() throws IndexException {
        // No-op
    }
}

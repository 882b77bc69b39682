/*
 * Adapts a native reader to the skipping-iterator contract. Iteration pulls elements from the
 * reader until it is exhausted, and a skip seeks the reader first. Reset and close go straight to
 * the reader, and close disposes it.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.drasator.starrocks.index.NativeReader;

import java.util.Comparator;

public class NativeSkippingIterator<T> extends AbstractSkippingIterator<T> {

    private final NativeReader<T> mReader;

    public NativeSkippingIterator(NativeReader<T> theReader, Comparator<T> theComparator) {
        super(theComparator);
        mReader = theReader;
    }

    public void performReset() {
        mReader.reset();
    }

    @Override
    public final void close() {
        // The native reader is disposed before the parent's close runs.
        mReader.dispose();
        super.close();
    }

    @Override
    protected T computeNext() {
        if (mReader.hasNext()) {
            return mReader.next();
        }

        return endOfData();
    }

    public T computeSkipTo(T theElement) {
        // After seeking, the result is whatever the reader yields next, or end of data when
        // nothing remains.
        mReader.seek(theElement);

        return computeNext();
    }
}

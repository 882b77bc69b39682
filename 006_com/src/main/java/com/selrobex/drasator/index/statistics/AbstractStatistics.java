/*
 * Base for selectivity statistics over an index, tracking a reference count and a closed flag.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;

import java.io.IOException;

public abstract class AbstractStatistics implements SelectivityStatistics {
    private final Index mIndex;

	private boolean mClosed = false;

    private int mRefCount = 0;

    protected AbstractStatistics(Index theIndex) {
    	mIndex = theIndex;
    }
    
	protected Index getIndex() {
		return mIndex;
	}

    @Override
    public synchronized void addRef() {
        mRefCount++;
    }

    @Override
    public synchronized void release() {
        mRefCount--;
        // Closes once no references remain, unless the index still returns this object as its
        // current statistics. An IOException from close is ignored.
        if (mRefCount <= 0 && mIndex.getStatistics() != this) {
            try {
                close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Subclasses call this before reading, so that use after close fails with IndexException.
     */
    protected void assertNotClosed() throws IndexException {
        if (mClosed) {
            throw new IndexException("Statistics has been closed");
        }
    }

    @Override
	public void close() throws IOException {
		mClosed = true;
	}
    
}

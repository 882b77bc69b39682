/*
 * Tracks whether the statistics are closed: close sets a flag, dispose calls close and ignores its
 * IOException, and assertNotClosed throws IllegalStateException once the flag is set.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AbstractAutoDisposable;

import java.io.IOException;

public abstract class AbstractStatistics extends AbstractAutoDisposable implements SelectivityStatistics {

    private boolean mClosed = false;

    @Override
    public void dispose() {
        try {
            close();
        } catch (IOException ignore) {

        }
    }

    void assertNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("Statistics has been closed");
        }
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
    }
}

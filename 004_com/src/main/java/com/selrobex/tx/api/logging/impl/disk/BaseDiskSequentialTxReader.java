package com.selrobex.tx.api.logging.impl.disk;

import java.io.File;

abstract class BaseDiskSequentialTxReader extends AbstractDiskTxReader<TxIdRecord> {

    protected final File mLogsDir;

    /**
     * initialise the reader backed by the given {@literal theLogsDir} to read from
     *  @param theLogsDir the logs directory
     */
    BaseDiskSequentialTxReader(File theLogsDir) {
        if (! theLogsDir.isDirectory()) {
            throw new AssertionError(theLogsDir.getAbsolutePath() + " must be a directory!");
        }

        mLogsDir = theLogsDir;
    }
}

/*
 * Holds the settings for a DiskTxLog, with defaults of an 8096-byte heap buffer,
 * DefaultLogFormat.V1 and no rotation; build hands these settings to the constructor. Each setter
 * returns this for chaining. The rotation setters replace one another, so the last call wins.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.io.TimeRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;

import java.io.File;
import java.io.IOException;

public final class DiskTxLogBuilder implements Copyable<DiskTxLogBuilder> {
    private int mBufferSize = 8096;
    private boolean mMemMapped = false;
    private LogFormat mFormat = DefaultLogFormat.V1;
    private FileRotationStrategy mRotationStrategy = NO_ROTATION;

    /**
     * Its needsRotation always returns false, so flush never rotates the file.
     */
    private static final FileRotationStrategy NO_ROTATION = new FileRotationStrategy() {
        @Override
        public boolean needsRotation(File theFile) {
            return false;
        }
    };

    /**
     * Opening truncates the file, so building twice on one file discards what the first log wrote.
     */
    public DiskTxLog build(File theFile) throws IOException {
        return new DiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, mMemMapped);
    }

    @Override
    public DiskTxLogBuilder copy() {
        DiskTxLogBuilder aBuilder = new DiskTxLogBuilder()
                .bufferSize(mBufferSize)
                .format(mFormat);
        // Set directly because mmap() can only turn mapping on and no setter takes a strategy
        // object.
        aBuilder.mRotationStrategy = mRotationStrategy;
        aBuilder.mMemMapped = mMemMapped;
        return aBuilder;
    }

    public DiskTxLogBuilder format(LogFormat theFormat) {
        mFormat = theFormat;

        return this;
    }

    public DiskTxLogBuilder bufferSize(int theBufferSize) {
        mBufferSize = theBufferSize;

        return this;
    }
    
    public DiskTxLogBuilder mmap() {
        mMemMapped = true;

        return this;
    }

    public DiskTxLogBuilder noRotation() {
        mRotationStrategy = NO_ROTATION;
        return this;
    }
    
    public DiskTxLogBuilder rotateEvery(String theInterval) {
        mRotationStrategy = TimeRotationStrategy.create(theInterval);
        return this;
    }

    public DiskTxLogBuilder rotateEvery(long theTimeInMs) {
        mRotationStrategy = new TimeRotationStrategy(theTimeInMs);
        return this;
    }

    /**
     * SizeRotationStrategy checks the file against this byte count whenever append or flush runs.
     */
    public DiskTxLogBuilder rotateWhen(long theSizeInBytes) {
        mRotationStrategy = new SizeRotationStrategy(theSizeInBytes);
        return this;
    }
}

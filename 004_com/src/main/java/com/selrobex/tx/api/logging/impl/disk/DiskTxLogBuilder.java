/*
 * Collects settings for a disk transaction log and builds one from them. build picks a direct-IO
 * log when direct IO is enabled and the platform is Linux, and otherwise a simple disk log, then
 * wraps the result in NavigableDiskTxLog. Defaults are an 8096-byte buffer, DefaultLogFormat.V3,
 * no rotation and keeping the old log on rotation. Setters return this for chaining, and build
 * leaves the builder unchanged, so one builder can build several logs.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.io.TimeRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.logging.impl.NavigableDiskTxLog;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Builder for creating transaction logs which are persisted on disk
 */
public final class DiskTxLogBuilder implements Copyable<DiskTxLogBuilder> {

    /**
     * A strategy that never asks for rotation, whatever the file or its length.
     */
    private static final FileRotationStrategy NO_ROTATION = (theFile, fileLength) -> false;
    private int mBufferSize = 8096;
    private LogFormat mFormat = DefaultLogFormat.V3;
    private FileRotationStrategy mRotationStrategy = NO_ROTATION;
    private boolean preserveOldLogOnRotation = true;
    private boolean mDisableDirectIO = false;

    public DiskTxLogBuilder() {

    }

    public NavigableDiskTxLog build(Path theFile) throws IOException {
        BaseDiskTxLog diskTxLog;
        // Platform.isLinux, from JNA, checks the operating system the code is running on.
        if (!mDisableDirectIO && Platform.isLinux()) {
            diskTxLog = new LinuxDirectDiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, preserveOldLogOnRotation);
        } else {
            diskTxLog = new SimpleDiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, preserveOldLogOnRotation);
        }
        return new NavigableDiskTxLog(diskTxLog);
    }

    @Override
    public DiskTxLogBuilder copy() {
        // The copy shares the format and rotation strategy objects by reference; the last two
        // fields are assigned directly rather than through their setters.
        DiskTxLogBuilder aBuilder = new DiskTxLogBuilder()
                .bufferSize(mBufferSize)
                .format(mFormat)
                .rotationStrategy(mRotationStrategy);
        aBuilder.mDisableDirectIO = mDisableDirectIO;
        aBuilder.preserveOldLogOnRotation = preserveOldLogOnRotation;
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

    /**
     * Sets the amount of time before the log will be rotated, in milliseconds
     */
    public DiskTxLogBuilder rotateEvery(long theTimeInMs) {
        // Each rotation setter replaces the current strategy, so the last call wins: rotateEvery
        // followed by rotateWhen rotates by size only.
        mRotationStrategy = new TimeRotationStrategy(theTimeInMs);
        return this;
    }

    /**
     * Sets the log file size at which the log will be rotated, in bytes.
     */
    public DiskTxLogBuilder rotateWhen(long theSizeInBytes) {
        mRotationStrategy = new SizeRotationStrategy(theSizeInBytes);
        return this;
    }

    public DiskTxLogBuilder rotationStrategy(FileRotationStrategy theStrategy) {
        mRotationStrategy = theStrategy;
        return this;
    }

    public DiskTxLogBuilder preserveOldLogOnRotation(boolean preserveOldLogOnRotation) {
        this.preserveOldLogOnRotation = preserveOldLogOnRotation;
        return this;
    }

    /**
     * Set if direct IO should not be used even if supported by the given platform.
     */
    public DiskTxLogBuilder disableDirectIO(boolean theDisableDirectIO){
        mDisableDirectIO = theDisableDirectIO;
        return this;
    }
}

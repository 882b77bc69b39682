package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.io.TimeRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.logging.impl.navigable.CombinedNavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.DefaultNavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.SingleNavigableDiskTxLog;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for an IO based transaction log
 */
public final class DiskTxLogBuilder implements Copyable<DiskTxLogBuilder> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskTxLogBuilder.class);

    /**
     * This must stay within DiskTxLogDataOutput's capacity range of 20 to 65536 bytes, or creating
     * the log throws.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8096;

    /**
     * Ignores both arguments, so the log file is never rotated.
     */
    private static final FileRotationStrategy NO_ROTATION = theFile -> false;

    /**
     * The size of the buffer to use when writing to disk.  A larger
     * value will use more memory, but will reduce the number of times
     * the file needs to be accessed.  Default: 8096.
     */
    private int mBufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * The format of the data to use. Default: {@link DefaultLogFormat#V4}
     */
    private LogFormat mFormat = DefaultLogFormat.V1;

    /**
     * The strategy for rotating the log file. Default: {@link DiskTxLogBuilder#NO_ROTATION}, meaning never rotate
     */
    private FileRotationStrategy mRotationStrategy = NO_ROTATION;

    /**
     * On rotation, preserve the current content of the log (by renaming the file). If set to <tt>true</tt> (default) and
     * {@link #transactionLogUseRotated} is also true, the builder will construct a {@link CombinedNavigableDiskTxLog};
     * it will construct {@link SingleNavigableDiskTxLog} otherwise.
     *
     * @see #preserveOldLogOnRotation(boolean)
     */
    private boolean preserveOldLogOnRotation = true;

    /**
     * On rotation, keep the rotated log files instead of reusing them. This flag is ignored if {@link #preserveOldLogOnRotation} is false.
     *
     * @see #keepRotatedBackupFiles(boolean)
     */
    private boolean keepRotatedBackupFiles = false;

    /**
     * Should use rotated logs. If true (and {@link #preserveOldLogOnRotation} is true), the builder will construct a
     * {@link CombinedNavigableDiskTxLog}; otherwise it will construct {@link SingleNavigableDiskTxLog}
     *
     * @see #useRotated(boolean)
     */
    private boolean transactionLogUseRotated = true;

    /**
     * Construct a DiskTxLog accessing the file referenced by theFile
     *
     * @param theFile the file to read from / write to
     * @return a navigable disk TX log
     * @throws IOException if there was an error reading the file
     */
    public NavigableDiskTxLog build(Path theFile) throws IOException {
        // Both flags must be true for the combined log; if either is false, a single log is built.
        // Both inner logs are built from the same path with the same settings.
        if (transactionLogUseRotated && preserveOldLogOnRotation) {
            final DefaultNavigableDiskTxLog aActualLog = buildDefault(theFile);
            final DefaultNavigableDiskTxLog aRotatedActualLog = buildDefault(theFile);
            LOGGER.info("Creating a CombinedNavigableDiskTxLog for {}", theFile.toString());
            return new CombinedNavigableDiskTxLog(aActualLog, aRotatedActualLog);
        } else {
            LOGGER.info("Creating a SingleNavigableDiskTxLog for {}", theFile.toString());
            return new SingleNavigableDiskTxLog(buildDefault(theFile));
        }
    }

    private DefaultNavigableDiskTxLog buildDefault(Path theFile) throws IOException {
        return new DefaultNavigableDiskTxLog(createBaseDiskTxLog(theFile));
    }

    /**
     * Each call creates a log with its own direct buffer. The settings are copied into the log at
     * this point, so later setter calls do not change logs already built.
     */
    private SimpleDiskTxLog createBaseDiskTxLog(Path theFile) {
        LOGGER.info("Creating SimpleDiskTxLog for {}", theFile.toString());
        return new SimpleDiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, preserveOldLogOnRotation, keepRotatedBackupFiles);
    }

    @Override
    public DiskTxLogBuilder copy() {
        // Copies field values; the format and rotation strategy objects are shared with the copy,
        // not duplicated.
        return new DiskTxLogBuilder()
            .bufferSize(mBufferSize)
            .format(mFormat)
            .rotationStrategy(mRotationStrategy)
            .preserveOldLogOnRotation(preserveOldLogOnRotation)
            .keepRotatedBackupFiles(keepRotatedBackupFiles)
            .useRotated(transactionLogUseRotated);
    }

    public DiskTxLogBuilder format(LogFormat theFormat) {
        mFormat = theFormat;
        return this;
    }

    /**
     * Not checked here. A size outside 20 to 65536 bytes fails only when build() creates the log.
     */
    public DiskTxLogBuilder bufferSize(int theBufferSize) {
        mBufferSize = theBufferSize;
        return this;
    }

    /**
     * Replaces any strategy set before; the last rotation setter called wins.
     */
    public DiskTxLogBuilder rotateEvery(long theTimeInMs) {
        mRotationStrategy = new TimeRotationStrategy(theTimeInMs);
        return this;
    }

    /**
     * Also replaces any earlier strategy. The threshold is given in bytes.
     */
    public DiskTxLogBuilder rotateWhen(long theSizeInBytes) {
        mRotationStrategy = new SizeRotationStrategy(theSizeInBytes);
        return this;
    }

    public DiskTxLogBuilder rotationStrategy(FileRotationStrategy theStrategy) {
        mRotationStrategy = theStrategy;
        return this;
    }

    /**
     * Sets if the old log is preserved on rotation. Default is true.
     *
     * @param preserveOldLogOnRotation if true, preserves the existing log during rotation by renaming the file.
     * @return this builder
     */
    public DiskTxLogBuilder preserveOldLogOnRotation(boolean preserveOldLogOnRotation) {
        this.preserveOldLogOnRotation = preserveOldLogOnRotation;
        return this;
    }

    /**
     * Sets if the old log preserved through rotation should be kept as additional backup files.
     * Default is false.
     *
     * @param keepRotatedBackupFiles if true, preserves the old log files on rotation.
     * @return this builder
     */
    public DiskTxLogBuilder keepRotatedBackupFiles(boolean keepRotatedBackupFiles) {
        this.keepRotatedBackupFiles = keepRotatedBackupFiles;
        return this;
    }

    /**
     * Sets if rotated logs should be used. Default is true.
     *
     * @param useRotated if true, the DiskTxLog entails two files instead of one
     * @return this builder
     */
    public DiskTxLogBuilder useRotated(boolean useRotated) {
        transactionLogUseRotated = useRotated;
        return this;
    }

}

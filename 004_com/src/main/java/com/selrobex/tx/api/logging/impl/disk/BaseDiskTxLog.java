/*
 * Holds the state that disk log implementations share: the absolute log path, the rotation
 * strategy, a flag that blocks rotation while data is read, and a one-shot flag recording that a
 * rotation happened. Subclasses ask needsRotate before rotating and call setRotated afterwards;
 * callers poll checkAndResetIfRotated, which clears the flag. asInputStream serves a byte range of
 * the file only while rotation is prohibited, first pushing buffered bytes to the file when
 * needed.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.google.common.base.MoreObjects;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Private logic of how DiskTxLog is managed, shared by its implementations.
 */
public abstract class BaseDiskTxLog implements DiskTxLog {

  final Path logFile;
  private final FileRotationStrategy rotationStrategy;
  private boolean rotationTemporarilyProhibited;
  private boolean rotated;

  BaseDiskTxLog(Path logFile, FileRotationStrategy rotationStrategy) {
    // Made absolute once, so every later open of the file resolves the same way.
    this.logFile = logFile.toAbsolutePath();
    this.rotationStrategy = rotationStrategy;
  }

  @Override
  public synchronized void prohibitRotationTemporarily() {
    this.rotationTemporarilyProhibited = true;
  }

  @Override
  public synchronized void allowRotation() {
    if (!this.rotationTemporarilyProhibited) {
      // Calls must pair with prohibitRotationTemporarily; the flag is not a counter, so two
      // prohibits are lifted by a single allow.
      throw new IllegalStateException();
    }
    this.rotationTemporarilyProhibited = false;
  }

  /**
   * Whether {@link #rotationStrategy} indicates that the log needs rotation.
   * {@link #rotationTemporarilyProhibited} is also taken into account, if it's true,
   * {@code false} is returned.
   */
  synchronized boolean needsRotate() throws IOException {
    // While rotation is prohibited, the strategy is not consulted at all.
    return !this.rotationTemporarilyProhibited && rotationStrategy.needsRotation(logFile, getLastRecordEndOffsetInFile());
  }

  public synchronized boolean checkAndResetIfRotated() {
    // Read-and-clear: each rotation is reported once, so the first check after it returns true and
    // the next returns false.
    boolean rotated = this.rotated;
    this.rotated = false;
    return rotated;
  }

  /**
   * Marks that the log file has been rotated.
   */
  void setRotated() {
    this.rotated = true;
  }

  @Override
  public synchronized InputStream asInputStream(
      long beginOffsetInFile,
      long endOffsetInFile) throws IOException {
    if (!this.rotationTemporarilyProhibited) {
      throw new IllegalStateException("Rotation should be prohibited when the log data is read");
    }
    // Equal offsets are accepted and give an empty stream; a begin past the end, such as 10 and 5,
    // is rejected.
    if (beginOffsetInFile < 0 || beginOffsetInFile > endOffsetInFile) {
      throw new IllegalArgumentException("Offsets: " + beginOffsetInFile + ", " + endOffsetInFile);
    }
    long logicalLogSize = getLastRecordEndOffsetInFile();
    if (endOffsetInFile > logicalLogSize) {
      throw new IllegalStateException("endOffsetInFile: " + endOffsetInFile +
          " > log size: " + logicalLogSize);
    }
    FileChannel readChannel = FileChannel.open(logFile, StandardOpenOption.READ);
    try {
      // The logical end may include bytes the subclass still buffers; flushWithoutPersist writes
      // them to the file so the size can be checked again.
      if (readChannel.size() < endOffsetInFile) {
        flushWithoutPersist();
        long newLogFileSize = readChannel.size();
        if (newLogFileSize < endOffsetInFile) {
          throw new IllegalStateException("The log file size " + newLogFileSize + " is less than " +
              logicalLogSize + " even after flushWithoutPersist()");
        }
      }
      readChannel.position(beginOffsetInFile);
    } catch (Throwable t) {
      readChannel.close();
      throw t;
    }
    // Caps the stream at the length of the range, so offsets 100 and 164 yield 64 bytes.
    return ByteStreams.limit(
        Channels.newInputStream(readChannel),
        endOffsetInFile - beginOffsetInFile);
  }

  abstract void flushWithoutPersist() throws IOException;

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(getClass()).add("file", logFile).toString();
  }
}

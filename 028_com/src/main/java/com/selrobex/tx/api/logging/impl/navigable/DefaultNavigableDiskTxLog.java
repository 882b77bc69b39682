/*
 * Wraps a disk transaction log and keeps an in-memory index from transaction id to the byte range
 * its records occupy in the file. Successful appends fill the index, the offset getters and range
 * reads consult it, and init empties it. Byte reads throw IllegalStateException unless
 * prohibitRotationTemporarily was called more recently than allowRotation.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.BaseDiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Implementation of a transaction log that keeps a map from transactionId to the record offsets in the
 * log file used to read the transaction.
 */
public final class DefaultNavigableDiskTxLog  implements NavigableDiskTxLog {

  /**
   * Entries are added only by a successful append and are removed only by init, so ids logged
   * before the last init resolve to null.
   */
  private final Map<UUID, RecordOffsetsInLogFile> recordOffsets =
          new HashMap<>();

  private final BaseDiskTxLog mDiskTxLog;

  private boolean mRotationTemporarilyProhibited;

  public DefaultNavigableDiskTxLog(BaseDiskTxLog theDiskTxLog) {
    mDiskTxLog = theDiskTxLog;
  }

  @Override
  public synchronized boolean append(TxLogRecord theRecord) throws IOException {

    // The log's end offset before this append is where the new record begins.
    long aLastOffset = mDiskTxLog.getLastRecordEndOffsetInFile();

    if (mDiskTxLog.append(theRecord)) {
      long aEndOffset = mDiskTxLog.getLastRecordEndOffsetInFile();

      // A repeated transaction id keeps its first begin offset and takes the newest end offset:
      // records at 100..150 and then 200..260 give 100..260, which also covers any bytes written
      // between them.
      recordOffsets.compute(theRecord.getUUID(),
                            (k, oldRecord) -> oldRecord == null ?
                                              new RecordOffsetsInLogFile(aLastOffset, aEndOffset) :
                                              new RecordOffsetsInLogFile(oldRecord.beginOffset, aEndOffset));
      return true;
    }
    return false;
  }

  @Override
  @Nullable
  public synchronized Long getRecordBeginOffsetInFile(UUID theTxId) {
    RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);

    return recordOffsetsInLogFile != null ?
           Long.valueOf(recordOffsetsInLogFile.beginOffset) :
           null;
  }

  @Override
  @Nullable
  public synchronized Long getRecordEndOffsetInFile(UUID theTxId) {
    RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);

    return recordOffsetsInLogFile != null ?
           Long.valueOf(recordOffsetsInLogFile.endOffset) :
           null;
  }

  @Override
  public synchronized long getHeaderEndOffsetInFile() {
    return mDiskTxLog.getHeaderEndOffsetInFile();
  }

  @Override
  public synchronized long getLastRecordEndOffsetInFile() {
    return mDiskTxLog.getLastRecordEndOffsetInFile();
  }

  @Override
  public synchronized void prohibitRotationTemporarily() {
    mRotationTemporarilyProhibited = true;

    mDiskTxLog.prohibitRotationTemporarily();
  }

  @Override
  public synchronized void allowRotation() {
    mRotationTemporarilyProhibited = false;

    mDiskTxLog.allowRotation();
  }

  @Override
  public InputStream asInputStream(long beginOffsetInFile, long endOffsetInFile) throws IOException {
    // Reads fail unless rotation was prohibited first, so the file cannot rotate while its bytes
    // are read; this method is not synchronized and only checks the flag.
    if (!mRotationTemporarilyProhibited) {
      throw new IllegalStateException("Rotation should be prohibited when the log data is read");
    }

    return mDiskTxLog.asInputStream(beginOffsetInFile, endOffsetInFile);
  }

  @Override
  public synchronized void flush() throws IOException {
    mDiskTxLog.flush();
  }

  @Override
  public synchronized void close() throws IOException {
    mDiskTxLog.close();
  }

  @Override
  public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
    Long aBeginRotated = getRecordBeginOffsetInFile(theStartTxId);

    return getInputStream(aBeginRotated, theEndTxId);
  }

  @Override
  public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
    // An unknown start transaction yields null instead of a stream, which callers treat as nothing
    // to read.
    if(theRecordBeginOffsetInFile == null) {
      return null;
    }

    long startOffset = theRecordBeginOffsetInFile;

    // If the end transaction begins before the start offset, the range starts there: start 300 and
    // an end transaction at 120..180 give the bytes 120..180.
    Long endTxBeginOffset = getRecordBeginOffsetInFile(theEndTxId);
    if (endTxBeginOffset != null &&
        endTxBeginOffset < theRecordBeginOffsetInFile) {
      startOffset = endTxBeginOffset;
    }

    // An end transaction that is not indexed extends the range to the end of the last record.
    Long endTxEndOffset = getRecordEndOffsetInFile(theEndTxId);
    if (endTxEndOffset == null) {
      endTxEndOffset = getLastRecordEndOffsetInFile();
    }

    return asInputStream(startOffset, endTxEndOffset);
  }

  @Override
  public void init() throws IOException {
    // The index is cleared before the log is initialised, so no offset recorded earlier is
    // returned afterwards.
    recordOffsets.clear();

    mDiskTxLog.init();
  }

  @Override
  public boolean checkAndResetIfRotated() {
    return mDiskTxLog.checkAndResetIfRotated();
  }


  public static final class RecordOffsetsInLogFile {
    final long beginOffset;

    final long endOffset;

    RecordOffsetsInLogFile(long beginOffset,
                           long endOffset) {
      this.beginOffset = beginOffset;
      this.endOffset = endOffset;
    }
  }

}

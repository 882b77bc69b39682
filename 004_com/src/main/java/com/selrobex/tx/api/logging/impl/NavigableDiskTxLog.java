package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.BaseDiskTxLog;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Wraps {@link BaseDiskTxLog} and implements {@link DiskTxLog} adding navigation in the log.
 */
public class NavigableDiskTxLog implements DiskTxLog {

  private final BaseDiskTxLog diskTxLog;

  /**
   * For each transaction ID, stores its record(s) begin and end offsets in file,
   * to be returned by {@link #getRecordBeginOffsetInFile(UUID)}
   * and {@link #getRecordEndOffsetInFile(UUID)} respectively. There may be several
   * records for the same transaction ID; the begin offset of the first one and the
   * end offset of the last one are kept. Cleared when the log is rotated.
   */
  private final Map<UUID, RecordOffsetsInLogFile> recordOffsets = new HashMap<>();

  public NavigableDiskTxLog(BaseDiskTxLog diskTxLog) {
    this.diskTxLog = diskTxLog;
  }

  @Override
  public synchronized void append(TxLogRecord record) throws IOException {
    // Read before the append: this is where the new record starts, unless the append rotated the
    // file.
    long lastOffset = diskTxLog.getLastRecordEndOffsetInFile();
    diskTxLog.append(record);
    long beginOffset;
    // After a rotation the record sits right after the header of the new file, and offsets into
    // the old file no longer apply.
    if (diskTxLog.checkAndResetIfRotated()) {
      recordOffsets.clear();
      beginOffset = diskTxLog.getHeaderEndOffsetInFile();
    } else {
      beginOffset = lastOffset;
    }
    long endOffset = diskTxLog.getLastRecordEndOffsetInFile();
    // The first record for a UUID fixes the begin offset and later ones only move the end.
    // Example: records at 100–140 and 200–260 give 100–260, which also covers records of other
    // transactions written in between.
    recordOffsets.compute(record.getUUID(), (k, oldRecord) -> oldRecord == null ?
        new RecordOffsetsInLogFile(beginOffset, endOffset) :
        new RecordOffsetsInLogFile(oldRecord.beginOffset, endOffset));
  }

  @Nullable
  public synchronized Long getRecordBeginOffsetInFile(UUID txId) {
    RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(txId);
    // Null when this UUID hasn't been appended since the last rotation.
    return recordOffsetsInLogFile != null ? recordOffsetsInLogFile.beginOffset : null;
  }

  @Nullable
  public synchronized Long getRecordEndOffsetInFile(UUID txId) {
    RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(txId);
    return recordOffsetsInLogFile != null ? recordOffsetsInLogFile.endOffset : null;
  }

  @Override
  public synchronized long getHeaderEndOffsetInFile() {
    return diskTxLog.getHeaderEndOffsetInFile();
  }

  @Override
  public synchronized long getLastRecordEndOffsetInFile() {
    return diskTxLog.getLastRecordEndOffsetInFile();
  }

  @Override
  public synchronized void prohibitRotationTemporarily() {
    diskTxLog.prohibitRotationTemporarily();
  }

  @Override
  public synchronized void allowRotation() {
    diskTxLog.allowRotation();
  }

  @Override
  public synchronized InputStream asInputStream(
      long beginOffsetInFile,
      long endOffsetInFile) throws IOException {
    return diskTxLog.asInputStream(beginOffsetInFile, endOffsetInFile);
  }

  @Override
  public synchronized void flush() throws IOException {
    diskTxLog.flush();
    // A flush can also rotate the file, so offsets are dropped here as well.
    if (diskTxLog.checkAndResetIfRotated()) {
      recordOffsets.clear();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    diskTxLog.close();
  }

  private static class RecordOffsetsInLogFile {
    final long beginOffset;
    final long endOffset;

    RecordOffsetsInLogFile(long beginOffset, long endOffset) {
      this.beginOffset = beginOffset;
      this.endOffset = endOffset;
    }
  }
}

package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * IMPLEMENTATION NOTE
 * This is a decorator over {@link NavigableDiskTxLog} instance to support temporary prohibition of rotation.
 *
 * <p>
 *  After each append the decorator checks whether the underlying log rotated; if so it re-initializes the log
 *  (when the old log is to be preserved) and writes the received log record again.
 * </p>
 */
public class SingleNavigableDiskTxLog implements NavigableDiskTxLog {
  /**
   * This field is package-private so the combined subclass can compare against the first log when
   * swapping.
   */
  final NavigableDiskTxLog mNavigableDiskTxLog;

  private boolean mPreserveOldLogOnRotation;

  public SingleNavigableDiskTxLog(NavigableDiskTxLog theTxLog,
                                  boolean thePreserveOldLogOnRotation) throws IOException {
    mNavigableDiskTxLog = theTxLog;
    
    mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;

    // Initialization clears any offsets the wrapped log already held.
    mNavigableDiskTxLog.init();
  }

  @Override
  public synchronized boolean append(TxLogRecord theRecord) throws IOException {
    // The result of this append is returned unless a rotation happened. After a rotation, the
    // record is appended again, and only the second result is returned.
    boolean aAppended = mNavigableDiskTxLog.append(theRecord);
    if(mNavigableDiskTxLog.checkAndResetIfRotated()) {
      // Without preservation the log is not re-initialized, so offsets recorded before the
      // rotation stay in its map.
      if (mPreserveOldLogOnRotation) {
        mNavigableDiskTxLog.init();
      }
      return mNavigableDiskTxLog.append(theRecord);
    }
    return aAppended;
  }

  @Override
  public synchronized void prohibitRotationTemporarily() {
    mNavigableDiskTxLog.prohibitRotationTemporarily();
  }

  @Override
  public synchronized void allowRotation() {
    mNavigableDiskTxLog.allowRotation();
  }

  @Override
  public synchronized long getHeaderEndOffsetInFile() {
    return mNavigableDiskTxLog.getHeaderEndOffsetInFile();
  }

  @Override
  public synchronized long getLastRecordEndOffsetInFile() {
    return mNavigableDiskTxLog.getLastRecordEndOffsetInFile();
  }

  @Override
  public synchronized void flush() throws IOException {
    mNavigableDiskTxLog.flush();
  }

  @Override
  public synchronized void close() throws IOException {
    mNavigableDiskTxLog.close();
  }

  @Override
  @Nullable
  public Long getRecordBeginOffsetInFile(UUID theTxId) {
    return mNavigableDiskTxLog.getRecordBeginOffsetInFile(theTxId);
  }

  @Override
  @Nullable
  public Long getRecordEndOffsetInFile(UUID theTxId) {
    return mNavigableDiskTxLog.getRecordEndOffsetInFile(theTxId);
  }

  @Override
  public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
    // The header is read before the records. The wrapped reads throw unless rotation is
    // prohibited.
    InputStream aHeader = mNavigableDiskTxLog.asInputStream(0L, getHeaderEndOffsetInFile());
    InputStream aInputStream;
    try {
      aInputStream = mNavigableDiskTxLog.getInputStream(theStartTxId, theEndTxId);
    } catch (IOException | RuntimeException e) {
      try {
        aHeader.close();
      } catch (IOException aCloseException) {
        e.addSuppressed(aCloseException);
      }
      throw e;
    }

    // Null means the start transaction is unknown to the wrapped log.
    if (aInputStream == null) {
      aHeader.close();
      return null;
    }

    return new SequenceInputStream(aHeader, aInputStream);
  }

  @Override
  public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
    return mNavigableDiskTxLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
  }

  @Override
  public InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
    return mNavigableDiskTxLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
  }

  @Override
  public synchronized void init() throws IOException {
    mNavigableDiskTxLog.init();
  }

  @Override
  public synchronized boolean checkAndResetIfRotated() {
    return mNavigableDiskTxLog.checkAndResetIfRotated();
  }
}

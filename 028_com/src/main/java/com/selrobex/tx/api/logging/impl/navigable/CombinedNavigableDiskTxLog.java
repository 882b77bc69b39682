package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * IMPLEMENTATION NOTE
 * This is a decorator over SingleNavigableDiskTxLog implemented as follows:
 * - It keeps a "current" and a "next" log and swaps them when the current log reports a rotation.
 *   Rotation temporary prohibition/allowance propagates to the second NavigableDiskTxLog instance.
 * - It uses the current NavigableDiskTxLog instance to resolve the record offsets.
 * - To read data for a range of transactions getInputStream() uses the stream of the next log and the stream of
 *   the current log, starting at the header end of the current log when the start transaction is not found there.
 *   The result is the header followed by whichever of the two streams exist, the next log's stream first.
 */
public final class CombinedNavigableDiskTxLog extends SingleNavigableDiskTxLog {
  /**
   * The current and next logs always hold the two wrapped instances, one each. They swap only in
   * switchLoggers(). Records are appended to the current log, while the next log holds the records
   * written before the last switch.
   */
  private NavigableDiskTxLog mCurrentLog;
  private NavigableDiskTxLog mNextLog;

  private final NavigableDiskTxLog mSecondTransactionLog;

  public CombinedNavigableDiskTxLog(NavigableDiskTxLog theFirstTxLog,
                                    NavigableDiskTxLog theSecondTxLog) throws IOException {
    // Passing true makes the base class re-initialize on rotation. The base constructor
    // initializes only the first log.
    super(theFirstTxLog, true);

    mCurrentLog = theFirstTxLog;
    mNextLog = theSecondTxLog;

    mSecondTransactionLog = theSecondTxLog;
  }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
      // The result of this first append is used only when no rotation occurred. If it triggered a rotation, the record is
      // written again into the freshly initialized other log, so it appears there as well.
      boolean aAppended = mCurrentLog.append(theRecord);
      if(mCurrentLog.checkAndResetIfRotated()) {
        switchLoggers();
        // init() clears the offsets kept for the log that becomes current, so lookups only see
        // records written after the switch.
        mCurrentLog.init();
        return mCurrentLog.append(theRecord);
      }
      return aAppended;
    }

  @Override
  public synchronized void prohibitRotationTemporarily() {
    super.prohibitRotationTemporarily();

    // The base class only reaches the first log, so the second log needs its own call. Reads
    // through either log require rotation to be prohibited.
    mSecondTransactionLog.prohibitRotationTemporarily();
  }

  @Override
  public synchronized void allowRotation() {
    super.allowRotation();

    mSecondTransactionLog.allowRotation();
  }

  @Override
  public synchronized long getLastRecordEndOffsetInFile() {
    return mCurrentLog.getLastRecordEndOffsetInFile();
  }

  @Override
  public Long getRecordBeginOffsetInFile(UUID theTxId) {
    return mCurrentLog.getRecordBeginOffsetInFile(theTxId);
  }

  @Override
  @Nullable
  public Long getRecordEndOffsetInFile(UUID theTxId) {
    return mCurrentLog.getRecordEndOffsetInFile(theTxId);
  }

  @Override
  public synchronized void init() throws IOException {
    mCurrentLog.init();
  }

  @Override
  public synchronized boolean checkAndResetIfRotated() {
    return mCurrentLog.checkAndResetIfRotated();
  }

  @Override
  public synchronized void flush() throws IOException {
      mCurrentLog.flush();
      if(mCurrentLog.checkAndResetIfRotated()) { // switching logs if the flush caused a rotation
        switchLoggers();
        mCurrentLog.init();
      }
  }

  @Override
  public synchronized void close() throws IOException {
    // The base class closes only the first log.
    super.close();

    mSecondTransactionLog.close();
  }

  @Override
  public InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException {
    return mCurrentLog.getInputStream(theRecordBeginOffsetInFile, theEndTxId);
  }

  @Override
  public InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
    return mCurrentLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
  }

  @Override
  public InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException {
    // After a switch, the next log holds the older records, which is why its stream is placed
    // first in the result.
    InputStream aRotatedInputStream = mNextLog.getInputStream(theStartTxId, theEndTxId);

    Long aBeginOffset = mCurrentLog.getRecordBeginOffsetInFile(theStartTxId);

    // When the start transaction was found only in the older log, the current log is read from
    // just after its header. The result then runs on through every record of the current log.
    if (aRotatedInputStream != null &&
        (aBeginOffset == null)) {
      aBeginOffset = mCurrentLog.getHeaderEndOffsetInFile();
    }
    InputStream aInputStream = mCurrentLog.getInputStream(aBeginOffset, theEndTxId);

    // Null is returned only when neither log knows the start transaction.
    if (aRotatedInputStream == null &&
        aInputStream == null) {
      return null;
    }

    // A single header precedes the data. The per-log streams begin at record offsets and carry no
    // header of their own.
    InputStream aHeader = asInputStream(0L, getHeaderEndOffsetInFile());

    if (aRotatedInputStream == null) {
      return new SequenceInputStream(aHeader, aInputStream);
    } else if (aInputStream == null) {
      return new SequenceInputStream(aHeader, aRotatedInputStream);
    } else {
      InputStream aLogFiles = new SequenceInputStream(aRotatedInputStream, aInputStream);
      return new SequenceInputStream(aHeader, aLogFiles);
    }
  }

  /**
   * This swaps the two logs. Because both fields toggle between the same two instances, they never
   * refer to the same log.
   */
  private void switchLoggers() {
    // reassigning the current  and next logs
    mCurrentLog = (mCurrentLog == mNavigableDiskTxLog) ?
                  mSecondTransactionLog : mNavigableDiskTxLog;

    mNextLog = (mNextLog == mNavigableDiskTxLog) ?
               mSecondTransactionLog : mNavigableDiskTxLog;
  }
}

package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.impl.disk.DiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Transaction Log kept in a disk file that allows locating old records and the beginning of them, and
 * also reading the contents of a record into an {@link InputStream}.
 */
public interface NavigableDiskTxLog extends DiskTxLog {
  /**
   * Returns null when this log holds no record for the transaction.
   */
  @Nullable
  Long getRecordBeginOffsetInFile(UUID theTxId);

  @Nullable
  Long getRecordEndOffsetInFile(UUID theTxId);

  InputStream getInputStream(UUID theStartTxId, UUID theEndTxId) throws IOException;

  InputStream getInputStream(Long theRecordBeginOffsetInFile, UUID theEndTxId) throws IOException;

  void init() throws IOException;

  /**
   * True means the log rotated. Callers react at once by re-initializing or switching logs and
   * appending the record again.
   */
  @SuppressWarnings("BooleanMethodNameMustStartWithQuestion")
  boolean checkAndResetIfRotated();
}

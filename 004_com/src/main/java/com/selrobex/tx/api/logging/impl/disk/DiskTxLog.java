package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A TxLog kept in a file, whose records can be read back by byte offset.
 */
public interface DiskTxLog extends TxLog {

  /**
   * Returns the input stream of all records between passed offsets.
   */
  InputStream asInputStream(long beginOffsetInFile, long endOffsetInFile) throws IOException;

  /**
   * Returns the header's end offset in file - beginning offset of the first log record.
   */
  long getHeaderEndOffsetInFile();

  /**
   * Returns the end offset in file of the last record written to this log.
   */
  long getLastRecordEndOffsetInFile();

  /**
   * While prohibited the log file isn't rotated, so offsets stay valid. Must be followed by
   * allowRotation.
   */
  void prohibitRotationTemporarily();

  void allowRotation();

  @Override
  void flush() throws IOException;
}

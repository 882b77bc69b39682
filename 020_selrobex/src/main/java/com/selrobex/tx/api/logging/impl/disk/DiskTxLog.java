package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A transaction log stored in a file and addressed by byte offsets. Offsets count from the start
 * of the file, header blocks included.
 */
public interface DiskTxLog extends TxLog {

    /**
     * Gets input stream to the log.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Gets input stream to the log specified by the offsets in the file.
     */
    InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException;

    /**
     * Returns the offset in file of the end of the last header record (in case the header takes multiple records) in the log file.
     */
    long getHeaderEndOffsetInFile();

    /**
     * Returns the offset in file of the end of the last appended record in the log file.
     */
    long getLastRecordEndOffsetInFile();

    /**
     * Disallow rotation of the log file until a subsequent call to allowRotation().
     */
    void prohibitRotationTemporarily();

    /**
     * Allow log file rotation.
     */
    void allowRotation();

    /**
     * Persist the buffered transaction log records.
     */
    @Override
    void flush() throws IOException;

}

package com.selrobex.drasator.logging;

import java.io.File;
import java.io.IOException;

/**
 * A {@link LogWriter} implementation which writes the log to a file on the system.
 *
 */
public interface FileLogWriter extends LogWriter {
    /**
     * Return the file used as the output for this log.
     *
     * @return the log file
     */
    File getFile();

    /**
     * Updates the internal streams used for processing. The previous streams are expected to be closed (if open)
     *
     * @throws IOException
     */
    void rehup() throws IOException;
}

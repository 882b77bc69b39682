package com.selrobex.drasator.logging;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * An abstract {@link LogWriterFactory} which automatically handles looking up the log file and
 * creating parent directories when needed.
 *
 */
public abstract class AbstractFileBasedLogWriterFactory implements LogWriterFactory {

    /**
     * Value of the drasator.home configuration property
     */
    private final File mHome;

    /**
     * Create a new {@link AbstractFileBasedLogWriterFactory} with {@code theHome} as its home directory
     *
     * @param theHome the value of the drasator.home
     */
    protected AbstractFileBasedLogWriterFactory(final File theHome) {
        mHome = theHome;
    }

    /**
     * Return a new instance of a {@link LogWriter} to use when writing the log messages
     * @param theOutput the location to write the logs
     * @return a writer to write the logs to the output
     *
     * @throws IOException
     */
    protected abstract LogWriter create(File theOutput) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final LogWriter create(final EnhancedProperties theConfig) throws DrasatorException {
        // The "file" property is expected to be set; AbstractLogProvider.createLogWriter writes a
        // default name into the config before calling this.
        File aFile = new File(theConfig.getProperty("file"));

        // A relative path is resolved against the home directory, e.g. "audit.log" becomes
        // audit.log inside drasator.home.
        if (!aFile.isAbsolute()) {
            aFile = new File(mHome, theConfig.getProperty("file"));
        }

        if (!aFile.exists()) {
            try {
                // Parent directories are created first so that the touch and the subclass's stream
                // can open the file.
                Files.createParentDirs(aFile);
            }
            catch (IOException e) {
                throw new DrasatorException("Could not create parent directories of log file: " + aFile.getParentFile());
            }

            try {
                // A failed touch is not reported here; create(aFile) still runs.
                Files.touch(aFile);
            }
            catch (IOException ignore) {
            }
        }

        try {
            return create(aFile);
        }
        catch (IOException e) {
            // An IOException from the subclass is wrapped, so callers only deal with
            // DrasatorException.
            throw new DrasatorException(e);
        }
    }
}

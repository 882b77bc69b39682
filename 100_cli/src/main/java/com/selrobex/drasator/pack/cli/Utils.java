package com.selrobex.drasator.pack.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

final class Utils {

    /**
     * Set before the configuration is read, so initialization is attempted only once even if
     * reading fails.
     */
    private static boolean LOGGING_INITIALIZED = false;

    /**
     * Utilities class
     */
    private Utils() {
        throw new AssertionError();
    }

    /**
     * @return the default Drasator home given the environment/system properties
     */
    static String defaultHome() {
        // Precedence: the drasator.home system property, then the DRASATOR_HOME environment
        // variable, then the current working directory.
        return System.getProperty("drasator.home") != null   ? System.getProperty("drasator.home") :
               System.getenv("DRASATOR_HOME") != null        ? System.getenv("DRASATOR_HOME") :
               System.getProperty("user.dir");
    }

    /**
     * Inits the logging facility, reading the log configuration from logging.properties in the given home.
     */
    static void initLogging(String theHome) {
        if (LOGGING_INITIALIZED) {
            return;
        }
        LOGGING_INITIALIZED = true;
        // An explicit java.util.logging config file takes precedence, so the home directory file
        // is not read.
        if (System.getProperty("java.util.logging.config.file") == null) {
            try {
                InputStream aStream = null;
                // If the file is absent, java.util.logging keeps its current configuration.
                File aFile = new File(theHome + "/logging.properties");
                if (aFile.exists()) {
                    aStream = new FileInputStream(aFile);
                }
                if (aStream != null) {
                    try {
                        LogManager.getLogManager().readConfiguration(aStream);
                    }
                    finally {
                        aStream.close();
                    }
                }
            }
            catch (IOException e) {
                // No op
            }
        }
    }
}

package com.selrobex.drasator;

import com.selrobex.common.io.Files2;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for asserting and working with the drasator.home property.
 *
 */
public final class Environment {
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);

    /**
     * Property name for drasator.home
     */
    public static final String DRASATOR_HOME_PROP = "drasator.home";

    /**
     * Environment variable for Drasator Home
     */
    private static final String DRASATOR_HOME_ENV = "DRASATOR_HOME";

    /**
     * Property name for drasator.install.location
     */
    private static final String DRASATOR_INSTALL_PROP = "drasator.install.location";

    /**
     * Environment variable for Drasator Install
     */
    private static final String DRASATOR_INSTALL_ENV = "DRASATOR_HOME";

    /**
     * Hidden constructor
     */
    private Environment() {
        throw new AssertionError();
    }

    /**
     * Ensures that "drasator.home" is set, and if it isn't it sets it to the value of {@link #getHome()}.
     */
    public static void assertHome() {
        // An empty property counts as unset and is overwritten.
        final String aHome = System.getProperty(DRASATOR_HOME_PROP);

        if (Strings.isNullOrEmpty(aHome)) {
            System.setProperty(DRASATOR_HOME_PROP, getHome());
        }
    }

    /**
     * Checks that the Drasator Home directory exists, is a directory, and is accessible by the current user.
     *
     * @param theHome
     *            the Drasator Home directory
     */
    public static void checkHome(final File theHome) {
        // Every failed check prints to standard output and exits the JVM with status 1. The method
        // never throws or returns an error.
        if (!theHome.exists()) {
            System.out.println(String.format("DRASATOR_HOME directory '%s' does not exist", theHome.getAbsolutePath()));
            System.exit(1);
        }

        if (!theHome.isDirectory()) {
            System.out.println(String.format("DRASATOR_HOME directory '%s' is not a directory", theHome.getAbsolutePath()));
            System.exit(1);
        }

        if (!theHome.canRead()) {
            System.out.println(String.format("DRASATOR_HOME directory '%s' is not readable by the current user", theHome.getAbsolutePath()));
            System.exit(1);
        }

        if (!theHome.canWrite()) {
            System.out.println(String.format("DRASATOR_HOME directory '%s' is not writeable by the current user", theHome.getAbsolutePath()));
            System.exit(1);
        }

        // Verify write access by actually creating and deleting a file
        try {
            // Actually creating and deleting a file confirms the write access that canWrite
            // reported.
            final Path aTempFile = Files.createTempFile(theHome.toPath(), "drasator", ".tmp");
            Files.delete(aTempFile);
        }
        catch (IOException e) {
            System.out.println(String.format("DRASATOR_HOME directory '%s' is not writeable by the current user", theHome.getAbsolutePath()));
            System.exit(1);
        }
    }

    /**
     * Returns the Drasator home: the "drasator.home" property if set, otherwise the first of the DRASATOR_HOME
     * environment variable, the "drasator.install.location" property, the "DRASATOR_HOME" property and the
     * current working directory.
     *
     * @return the Drasator home directory
     */
    public static String getHome() {
        String aHome = System.getProperty(DRASATOR_HOME_PROP);

        if (!Strings.isNullOrEmpty(aHome)) {
            return aHome;
        }

        aHome = System.getenv(DRASATOR_HOME_ENV);

        if (!Strings.isNullOrEmpty(aHome)) {
            return aHome;
        }

        aHome = System.getProperty(DRASATOR_INSTALL_PROP);

        if (!Strings.isNullOrEmpty(aHome)) {
            return aHome;
        }

        // This reads a system property named "DRASATOR_HOME", not the environment variable. It is
        // the fourth source checked.
        aHome = System.getProperty(DRASATOR_INSTALL_ENV);

        if (!Strings.isNullOrEmpty(aHome)) {
            return aHome;
        }

        // The working directory is the last resort, so this method always returns some path.
        return System.getProperty("user.dir");
    }

    /**
     *  Create a spilling directory to use in spillover query evaluation.
     *
     * @param theSpillingDirName  The name of the spilling directory.
     * @param theBaseDir          The base directory of drasator.
     *
     * @return The path to the spilling directory.
     */
    static Path createSpillingDir(final String theSpillingDirName, Path theBaseDir) {
        // A relative name resolves against the base directory. An absolute path is used as is.
        Path aSpillingDir = Paths.get(theSpillingDirName);
        
        if (!aSpillingDir.isAbsolute()) {
            aSpillingDir = theBaseDir.resolve(theSpillingDirName);
        }

        if (Files.exists(aSpillingDir)) {
            try {
                if (Files.isDirectory(aSpillingDir)) {
                    // An existing directory is emptied rather than recreated, so leftovers from a
                    // previous run are removed.
                    Files2.deleteDirectoryContents(aSpillingDir);
                }
                else if (!Files.isDirectory(aSpillingDir)) {
                    // The non-directory at the configured path is left untouched. A fresh
                    // temporary directory is returned in its place.
                    final Path aOldSpillingDir = aSpillingDir;
                    aSpillingDir = Files2.createTempDir();
                    
                    LOGGER.warn("Spilling directory " + aOldSpillingDir + " is not a valid directory. Using temporary directory " + aSpillingDir);    
                }
            }
            catch (IOException e) {
                // I/O failures while clearing are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        else {
            try {
                // Missing parent directories are created too. Failure is logged and raised as
                // DrasatorException.
                Files.createDirectories(aSpillingDir);
            }
            catch (IOException theE) {
                final String message = "Unable to create the spilling directory: " + aSpillingDir;
                LOGGER.error(message);
                throw new DrasatorException(message, theE);
            }
        }

        return aSpillingDir;
    }

    /**
     * Attempt to delete the spilling directory.
     *
     * @param theSpillingDir  The spilling directory to delete.
     */
    public static void deleteSpillingDir(Path theSpillingDir) {
        try {
            // Null is ignored. Deletion errors are logged, not thrown, so cleanup never fails the
            // caller.
            if (theSpillingDir != null) {
                Files2.deleteRecursively(theSpillingDir);
            }
        }
        catch (IOException theE) {
            LOGGER.error("Unable to clean up the spilling directory: " + theSpillingDir, theE);
        }
    }
}

/*
 * Finds, validates and exposes the Drasator license for the injected home directory. The
 * constructor picks a file from the system property, the environment variable or the home path,
 * validates it, and exits the JVM with a message on any failure. findLicense searches a home
 * directory for the first file that validates. The remaining methods read typed values from the
 * validated license data through InfoProperty keys, optionally falling back to the key's default
 * value.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.InvalidLicenseVersionException;
import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.LicenseVariant;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for reading and using a Drasator license.
 */
@Singleton
public final class DrasatorLicense {

    public static final String LICENSE_FILE_NAME = "drasator-license-key.bin";

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorLicense.class);

    /**
     * One shared validator is used both to choose a file in findLicense and for the final
     * validation in the constructor.
     */
    private static final LicenseValidator VALIDATOR = LicenseValidator.forProduct("drasator").withVersion("7.0.0-beta2");
    public static final String DRASATOR_LICENSE_PROP = "drasator.license.location";
    private static final String DRASATOR_LICENSE_ENV = "DRASATOR_LICENSE_PATH";
    /**
     * Set only when validation succeeds; a failed validation ends the process, so later readers
     * see a validated license.
     */
    private License mInfo;

    /**
     * Builds an InfoProperty key with no default, so getDataOrDefault rethrows for it when the
     * license value is missing.
     */
    public static <T> InfoProperty<T> property(String theName, Class<T> theClass) {
        return (InfoProperty<T>) MetaProperty.info(theName, theClass).build();
    }

    public static <T> InfoProperty<T> property(String theName, T theDefaultValue) {
        return (InfoProperty<T>) MetaProperty.info(theName, theDefaultValue).build();
    }

    private File mFile;

	@Inject
    DrasatorLicense(@Named("drasator.home") File theHome) {
        try {
            // The system property takes precedence, and the environment variable is used only when
            // the property is unset.
            final String aEnvLocation = System.getProperty(DRASATOR_LICENSE_PROP, System.getenv(DRASATOR_LICENSE_ENV));
            if (aEnvLocation != null) {
                mFile = new File(aEnvLocation);
            } else if (theHome.isDirectory()) {
                mFile = findLicense(theHome);
            } else {
                mFile = theHome;
            }
            // This validates the chosen file again, even when findLicense has already validated
            // it.
            mInfo = VALIDATOR.validate(mFile);
        } catch (FileNotFoundException e) {
            System.err.println(String.format("A valid Drasator license was not found.  The license file '%s' should be in your Drasator Home directory '%s'.", LICENSE_FILE_NAME, theHome));
            System.err.println("Please visit http://license-info.example for information on how to obtain a license or run: ");
            System.err.println("drasator-admin license register.");
            System.exit(1);
        } catch (InvalidLicenseVersionException e) {
            System.err.println(e.getMessage().replace("the product", "Drasator") + "  Please visit http://license-info.example for information on obtaining a new license.");
            System.exit(1);
        } catch (InvalidLicenseException e) {
            e.printStackTrace();
            System.err.println("Your Drasator license is invalid.  Please visit http://license-info.example for information on obtaining a new license.");
            System.exit(1);
        } catch (ExpiredLicenseException e) {
            System.err.println("Your Drasator evaluation period has expired.  Please visit http://license-info.example for information on obtaining a new license.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Your Drasator license could not be read.  Make sure the license is in your Drasator Home directory and is readable.");
            System.exit(1);
        } catch (Throwable e) {
            LOGGER.error("There was an unexpected error while reading the license.", e);
            System.err.println("There was an unexpected error while verifying the Drasator license.  Please check the logs and contact support.");
            try {
                System.exit(1);
            } finally {
                Throwables.propagate(e);
            }
        }
    }

    /**
     * Find license that validates
     */
    private static File findLicense(File theHome) throws Throwable {
        // The standard file name is tried first, and any drasator*.bin file in the directory is
        // tried after it.
        File aFile = new File(theHome, LICENSE_FILE_NAME);
        Throwable aError = null;
        if (aFile.exists()) {
            try {
                VALIDATOR.validate(aFile);
                return aFile;
            } catch (Throwable e) {
                aError = e;
            }
        }
        FilenameFilter aFileFilter = new WildcardFileFilter("drasator*.bin");
        File[] aFiles = theHome.listFiles(aFileFilter);
        // Candidates are sorted newest first by modification time, so the most recently changed
        // valid license wins.
        Arrays.sort(aFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        for (File aLicenseFile : aFiles) {
            try {
                VALIDATOR.validate(aLicenseFile);
                return aLicenseFile;
            } catch (Throwable e) {
                // Only the first failure is kept, so an error from the standard-named file is what
                // gets reported when nothing validates.
                if (aError == null) {
                    aError = e;
                }
            }
        }
        if (aError != null) {
            throw aError;
        } else {
            // A FileNotFoundException is thrown when nothing failed validation and no candidate
            // was found, which the constructor reports as a missing license.
            throw new FileNotFoundException();
        }
    }

    public File getFile() {
        return mFile;
    }

    public License getInfo() {
        return mInfo;
    }

    /**
     * Get license value or throw an exception if the value is not found. Should only be used for required properties.  If the license does not contain the
     * given property, certain features will be disabled.
     */
    public <T> T getData(InfoProperty<T> theKey) {
        String aErrorFmt = "License does not contain a value for %s.";
        // License data values are read as strings and parsed through the key's text converter.
        String aValue = (String) mInfo.getData().get(theKey.getName());
        try {
            if (aValue != null) {
                return (T) theKey.getTextIO().read(aValue);
            }
        } catch (Exception e) {
            // A parse failure only switches the message. Both the missing-value and invalid-value
            // cases reach the throw below. When the value is missing, the format has a single %s,
            // so the null value argument is ignored.
            aErrorFmt =  "License contains invalid value for %s: '%s'.";
        }

        String aErrorMsg = String.format(aErrorFmt, theKey, aValue) + " Certain features might be disabled or limited.";
        LOGGER.warn(aErrorMsg);
        throw new DrasatorLicenseException(aErrorMsg);
    }

    /**
     * Get license value, or the key's default value when the license has no valid value for it and the key has one.
     */
    public <T> T getDataOrDefault(InfoProperty<T> theKey) {
        try {
            return getData(theKey);
        }
        catch (DrasatorLicenseException e) {
            // A key without a default value rethrows, so the caller still sees the missing or
            // invalid value.
            if (theKey.getDefaultValue() != null) {
                return theKey.getDefaultValue();
            }
            throw e;
        }
    }

    /**
     * Is this a community edition license.
     *
     * @return       true if a community edition license.
     */
    public final boolean isCommunity() {
        return getInfo().getVariant() == LicenseVariant.Community;
    }
}

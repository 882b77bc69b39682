package com.selrobex.drasator;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.InvalidLicenseVersionException;
import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.LicenseValidator;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Encapsulates the logic required to get information about and validate the current running license for Drasator.</p>
 * <p>The license file has to be present, valid, and not expired.</p>
 */
@Singleton
public final class DrasatorLicense {

    /**
     * The type of drasator license
     */
    public static enum LicenseType {
        Community,
        Developer,
        Enterprise
    }

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorLicense.class);

	 public static <T> InfoProperty<T> property(final String theName, final Class<T> theClass) {
		  return MetaProperty.info(theName, theClass).build();
	 }

    /**
     * The license
     */
    private final LicenseInfo mInfo;

    /**
     * Create a new drasator license for the specified defaultHome
     *
     * @param theHome the tentative home directory
     */
    @Inject
    /* package */ DrasatorLicense(@Named("drasator.home") final File theHome) {
        // Validation runs while the singleton is built, so any injection of this class either
        // yields a validated license or ends the process with exit status 1.
        mInfo = initValidLicense(theHome);
    }

    /**
     * Perform initialization from a defaultHome directory that may or may not contain a valid licence.
     *
     * @param theHome the directory that may contain a license file
     */
    private static LicenseInfo initValidLicense(final File theHome) {
        try {
            final String aLicenseFileName = "drasator-license-key.bin";
            final File aFile = new File(theHome, aLicenseFileName);

            // A missing file is checked before validation so the user gets a message naming the
            // expected file and home directory.
            if (!aFile.exists()) {
	            System.err.println(String.format("A Drasator license was not found.  The license file '%s' should be in your Drasator Home directory '%s'.", aLicenseFileName, theHome));
	            System.err.println("Please visit http://product.example for information on how to obtain a license.");
	            System.exit(1);
            }

            // The license is checked against this product name and DrasatorVersion.VERSION, so a
            // license for another version fails here.
            final LicenseValidator aValidator = LicenseValidator.forProduct("drasator").withVersion(DrasatorVersion.VERSION);

            return aValidator.validate(aFile);
        }
        catch (InvalidLicenseVersionException e) {
            // The validator's own message is reused, with its generic "the product" wording
            // swapped for "Drasator".
            System.err.println(e.getMessage().replace("the product", "Drasator") + "  Please contact support@vendor.example for information on obtaining a new license.");
            System.exit(1);
        }
        catch (InvalidLicenseException e) {
            System.err.println("Your Drasator license is invalid.  Please contact support@vendor.example for information on obtaining a new license.");
            System.exit(1);
        }
        catch (ExpiredLicenseException e) {
            System.err.println("Your Drasator evaluation period has expired.  Please visit http://product.example for information on obtaining a new license.");
            System.exit(1);
        }
        catch (IOException e) {
            System.err.println("Your Drasator license could not be read.  Make sure the license is in your Drasator Home directory and is readable.");
            System.exit(1);
        }
        catch (final Throwable theE) {
            // This handler receives every other failure, including runtime exceptions and errors
            // raised by the validator.
            System.err.println("This build of Drasator is invalid. Please visit product.example to download a new release.");
	         // System.exit normally does not return. The finally block runs only if exit itself
	         // throws, for example when a security manager denies it, and then rethrows the
	         // original failure.
	         try {
	            System.exit(1);
	         }
	         finally {
		         Throwables.propagate(theE);
	         }
        }
        return null; // never reached
    }

    /**
     * Return the license information
     *
     * @return the license information
     */
    public LicenseInfo getInfo() {
        return mInfo;
    }

	 /**
	  * Parses the license entry named by the key. An absent entry or one the key's TextIO cannot
	  * read is logged at warn level and thrown as a RuntimeException wrapping
	  * DrasatorLicenseException.
	  */
	 public <T> T getData(final InfoProperty<T> theKey) {
		 String aErrorFmt = "License does not contain a value for %s.";
		 final String aValue = mInfo.getData().get(theKey.getName());
		 try {
			 if (aValue != null) {
				 return theKey.getTextIO().read(aValue);
			 }
		 } catch (final Exception theE) {
			  // The raw stored value goes into the message so the bad entry can be seen in the
			  // log.
			  aErrorFmt = "License contains invalid value for %s: '%s'.";
		 }
		 // In the missing-value case the format has one %s, so String.format ignores the extra
		 // null argument.
		 final String aErrorMsg = String.format(aErrorFmt, theKey, aValue) + " Certain features might be disabled or limited.";
		 LOGGER.warn(aErrorMsg);
		 throw new RuntimeException(new DrasatorLicenseException(aErrorMsg));
	 }

    /**
     * Return the type of license
     *
     * @return the type of license
     */
    public final LicenseType getType() {
        // The comparison is made on the lowercased type. Any value other than enterprise or
        // developer, including an unknown one, counts as Community.
        final String aType = licenseType();
        if (aType.equals("enterprise")) {
            return LicenseType.Enterprise;
        }
        else if (aType.equals("developer")) {
            return LicenseType.Developer;
        }
        else {
            return LicenseType.Community;
        }
    }

    /**
     * Return if the current license is a community license
     */
    public final boolean isCommunity() {
        return (getType() == LicenseType.Community);
    }

    private String licenseType() {
        return getInfo().getType().toLowerCase();
    }
}

package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the CData OEM key carried in the Drasator license into JDBC options. The key is stored
 * encrypted, and this class decrypts it on the way into the options.
 */
public class CdataLicense {
    private static final Logger LOGGER = LoggerFactory.getLogger(CdataLicense.class);
    /**
     * The license from Drasator.
     */
    private final DrasatorLicense mDrasatorLicense;
    /**
     * The license key for CData in the Drasator license if any.
     */
    public static final String CDATA_LICENSE_KEY = "jdbc.key.cdata";
    /**
     * The JDBC Property that the CData driver consumes for OEM key.
     */
    public static final String CDATA_JDBC_PROPERTY = "ext.OEMKey";
    /**
     * The passcode to use to lock and unlock the key for CData in the Drasator license if any.
     */
    private static final String LICENSE_PASSCODE = "PLACEHOLDER_PASSCODE";

    @Inject
    public CdataLicense(DrasatorLicense theLicense) {
        mDrasatorLicense = theLicense;
    }

    /**
     * Encrypt the given data
     *
     * @param theData The data to encrypt
     * @return the encrypted data, Base64 encoded
     */
    public static String encryptKey(final String theData) {
        try {
            // The AES key comes from SHA-1 of the passcode, which is 20 bytes, cut to its first 16
            // bytes (128 bits). decryptKey must derive the key the same way, or doFinal fails with
            // BadPaddingException.
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] key = LICENSE_PASSCODE.getBytes(StandardCharsets.UTF_8);
            key = sha.digest(key);
            key = java.util.Arrays.copyOf(key, 16); // use only first 128 bit
            SecretKeySpec secretSpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretSpec);
            // PKCS5 padding rounds the input up to whole 16-byte blocks. For example, a 20-byte
            // key encrypts to 32 bytes, which encodes to 44 Base64 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(theData.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new DrasatorException("Failed to encrypt JDBC driver license key: " + e.getMessage());
        }
    }

    /**
     * Decrypt the given string.
     *
     * @param theKey the string to decrypt
     * @return the decrypted string.
     */
    public static String decryptKey(final String theKey) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] key = LICENSE_PASSCODE.getBytes(StandardCharsets.UTF_8);
            key = sha.digest(key);
            key = java.util.Arrays.copyOf(key, 16); // use only first 128 bit
            SecretKeySpec secretSpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretSpec);
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not wrapped
            // in DrasatorException.
            return new String(cipher.doFinal(Base64.getDecoder().decode(theKey)));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new DrasatorException("Failed to decrypt JDBC driver license key: " + e.getMessage());
        }
    }

    /**
     * Remove the license key from the given options
     *
     * @param theOptions the options to modify
     */
    public static void removeLicenseKey(final Properties theOptions) {
        // Called from a finally block after the driver data source is built, so the decrypted key
        // does not stay in the options the caller keeps.
        theOptions.remove(CDATA_JDBC_PROPERTY);
    }

    /**
     * Add driver parameters from the Drasator license
     */
    public void addLicenseKey(final Properties theOptions) {
        String driverClassName = theOptions.getProperty("jdbc.driver");
        final String dataSourceUrl = theOptions.getProperty("jdbc.url");
        // Without jdbc.driver, the class is taken from whichever registered driver accepts the
        // URL.
        if (driverClassName == null) {
            try {
                final Driver driver = DriverManager.getDriver(dataSourceUrl);
                driverClassName = driver.getClass().getName();
            }
            catch (final SQLException e) {
                throw new IllegalArgumentException("Cannot determine Cdata driver from JDBC URL", e);
            }
        }
        // Only driver classes in the cdata.jdbc. package get a key. Other drivers pass through
        // untouched.
        if (driverClassName.startsWith("cdata.jdbc.")) {
            validateCdata(theOptions);
        }
    }

    /**
     * Add the key to the options only if it is found in the license
     */
    private void validateCdata(final Properties theOptions) {
        InfoProperty<String> pluginProperty = DrasatorLicense.property(CDATA_LICENSE_KEY, String.class);
        // A missing entry is not an error. The driver is left to find its own license.
        if (!mDrasatorLicense.getInfo().getData().containsKey(pluginProperty.toString())) {
            LOGGER.warn("Cannot find a licensed product key for CData driver, assuming an external license.");
            return;
        }
        String cdataProductKey = mDrasatorLicense.getData(pluginProperty);
        // Overwrites any ext.OEMKey the caller already set.
        theOptions.setProperty(CDATA_JDBC_PROPERTY, decryptKey(cdataProductKey));
    }
}

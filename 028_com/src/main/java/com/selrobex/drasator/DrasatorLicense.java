package com.selrobex.drasator;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.InvalidLicenseVersionException;
import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.LicenseVariant;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.license.util.LicenseFlow;
import com.drasator.license.util.LicensePrompt;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and validates the license once, at construction. Any failure prints a message and exits
 * the JVM rather than throwing to the caller.
 */
@Singleton
public final class DrasatorLicense {
    /**
     * Filename of the location in the Drasator home where the license should be stored.
     */
    public static final String LICENSE_FILE_NAME = "drasator-license-key.bin";

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorLicense.class);

    /**
     * Validation is bound to this product name and version. A license for another version fails
     * with InvalidLicenseVersionException.
     */
    private static final LicenseValidator VALIDATOR = LicenseValidator.forProduct("drasator").withVersion("7.4.5");

    /**
     * Drasator properties/env
     */
    public static final String  DRASATOR_LICENSE_PROP            = "drasator.license.location";
    /**
     * Overrides the trial-license server. It is read on each getTrialLicense call.
     */
    public static final String  DRASATOR_LICENSE_SERVER_PROP     = "drasator.license.server";
    public static final String  DRASATOR_LICENSE_SERVER_DEFAULT  = "https://licenses.vendor.example/lic";
    private static final String DRASATOR_LICENSE_ENV             = "DRASATOR_LICENSE_PATH";

    /**
     * Read only by main. When set, the trial is fetched without console prompts.
     */
    private static final String TRIAL_AUTO_DOWNLOAD_EMAIL_PROP = "drasator.license.trial.auto.download.email";

    /**
     * AWS license property, which indicates that this is an AWS license.  The value of this property is
     * used to hold the AWS Product Code to match against the AWS metadata server.
     */
    public static InfoProperty<String> AWS_MARKETPLACE_LICENSE = property("aws.marketplace.code", String.class);

    /**
     * AWS product code URL
     */
    public static String  AWS_PRODUCT_CODE_URL          = "http://169.254.169.254/latest/meta-data/product-codes";

    /**
     * Create a new meta property
     *
     * @param theName the name of the property
     * @param theClass the property type
     * @param <T> the text type of the property
     * @return the property
     */
    public static <T> InfoProperty<T> property(final String theName, final Class<T> theClass) {
        return MetaProperty.info(theName, theClass).temporary().build();
    }

    /**
     * Create a new meta property
     *
     * @param theName the name of the property
     * @param theDefaultValue the default value of the property
     * @param <T> the text type of the property
     * @return the property
     */
    public static <T> InfoProperty<T> property(final String theName, final T theDefaultValue) {
        return MetaProperty.info(theName, theDefaultValue).temporary().build();
    }

    /**
     * The license info for the current configuration.
     */
    private License mInfo;

    /**
     * The file where the license was loaded from.
     */
    private final File mFile;


    /**
     * Every failure path ends in System.exit(1), so a caller never receives a partly built
     * instance.
     */
    @Inject
    @VisibleForTesting
    public DrasatorLicense(@Named("drasator.home") final File theHome) {
        mFile = findLicense(theHome);
        try {

            mInfo = VALIDATOR.validate(mFile);
            // Must run after mInfo is set, because it reads license data through getInfo and
            // getData. Its DrasatorLicenseException lands in the first catch below.
            checkAwsLicense(this);
        } catch (DrasatorLicenseException e) {
            System.err.println(e.getMessage());

            System.exit(1);
        } catch (InvalidLicenseVersionException e) {
            // Rewrites the validator's generic wording to name the product.
            System.err.println(e.getMessage().replace("the product", "Drasator") +
                    "  To request a new license, please reach out to support@vendor.example");

            System.exit(1);
        } catch (InvalidLicenseException e) {
            // the license file is missing entirely
            if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {
                System.err.println("A valid Drasator license was not found. " +
                        "Please download a trial license or visit https://www.vendor.example for more information.");

                System.exit(1);
            }

            System.err.println("Your Drasator license is invalid.  Please visit http://www.vendor.example " +
                    "for information on obtaining a new license.");
            System.exit(1);
        } catch (ExpiredLicenseException e) {
            System.err.println("Your Drasator license has expired. " +
                    "To request a new license, please reach out to support@vendor.example");

            System.exit(1);
        } catch (IOException e) {

            System.err.println("Your Drasator license could not be read.  Make sure the license is in your Drasator "
                                   + "Home directory and is readable.");

            System.exit(1);
        } catch (Throwable e) {
            LOGGER.error("There was an unexpected error while reading the license.", e);
            System.err.println("There was an unexpected error while verifying the Drasator license.  " +
                    "Please check the logs and contact support.");
            // If exit throws instead of terminating, the original error is rethrown from the
            // finally block.
            try {
                System.exit(1);
            } finally {
                Throwables.propagate(e);
            }
        }
    }

    /**
     * Lookup order is the system property, then the environment variable, then the default file
     * name in the home directory, then the newest valid "drasator*.bin", then the newest such file
     * even if it is invalid. The returned file may not exist.
     */
    private static File findLicense(final File theHome) {
        // The environment variable is only the property's default, so the property wins when both
        // are set.
        String aEnvLocation = System.getProperty(DRASATOR_LICENSE_PROP, System.getenv(DRASATOR_LICENSE_ENV));
        if (aEnvLocation != null) {
            return new File(aEnvLocation);
        }

        if (theHome.isDirectory()) {
            // check for default file name
            File aFile = new File(theHome, LICENSE_FILE_NAME);
            if (aFile.exists()) {
                return aFile;
            }

            // Pick a license that has 'drasator' in the name in case there is more than one
            // file present in the directory.
            FilenameFilter aFileFilter = new WildcardFileFilter("drasator*.bin");

            File[] aFiles = theHome.listFiles(aFileFilter);

            // Sort the files by last modified so we always get the most recently modified file
            Arrays.sort(aFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            // Validation failures are swallowed so the scan moves on to the next, older candidate.
            for (File aLicenseFile : aFiles) {
                try {
                    VALIDATOR.validate(aLicenseFile);
                    // if the file is valid then just return it
                    return aLicenseFile;
                } catch (Throwable ignore) {
                }
            }

            // if there was a throwable or if there is no file then just return the first one
            // this gives code later the change to throw since validation is handled below
            if (aFiles.length > 0) {
                // Returns the newest file so the constructor's validation reports its actual
                // error.
                return aFiles[0];
            }

            // With no candidate at all, the default path is returned even though it does not
            // exist. The constructor then reports a missing license.
            return aFile;
        }

        // When the home is not a directory, the home path itself is returned, and validating it
        // fails later.
        return theHome;
    }

    /**
     * Returns the file the license was loaded from.
     *
     * @return the file the license was loaded from.
     */
    public File getFile() {
        return mFile;
    }

    /**
     * Returns information about the current license.
     *
     * @return license information
     */
    public License getInfo() {
        return mInfo;
    }

    /**
     * Get the value for the property or the default if the property value was not found
     *
     * @param theKey the property key
     * @param <T> the property type
     * @return the value
     * @throws DrasatorLicenseException if the property does not have a valid value
     */
    public <T> T getDataOrDefault(final InfoProperty<T> theKey) throws DrasatorLicenseException {
        return getData(theKey, true);
    }

    /**
     * Returns the parsed data from the license
     *
     * @param theKey the key corresponding to the data a user wants
     * @param <T> the text type
     * @return the data from the license
     */
    public <T> T getData(final InfoProperty<T> theKey) throws DrasatorLicenseException {
        return getData(theKey, false);
    }

    /**
     * Returns the parsed data from the license, optionally returning the default property if it has one
     * @param theKey the key corresponding to the data a user wants
     * @param <T> the text type
     * @param isReturnDefault if a default value exists, should it be returned
     * @return the data from the license
     */
    private <T> T getData(final InfoProperty<T> theKey, final boolean isReturnDefault) throws DrasatorLicenseException {
        // There are two message shapes. A missing key uses one placeholder, and an unparseable
        // value uses two. With key "x" and value "abc", the second reads "License contains invalid
        // value for x: 'abc'."
        String aErrorFmt = "License does not contain a value for %s.";

        // mInfo is always set here, since construction exits on any validation failure.
        String aValue = mInfo.getData().get(theKey.getName());

        try {
            if (aValue != null) {
                return theKey.getTextIO().read(aValue);
            }
        } catch (Exception e) {
            aErrorFmt = "License contains invalid value for %s: '%s'.";
        }

        // if we should use default values and there is one, use it otherwise throw an exception
        if (isReturnDefault && theKey.getDefaultValue() != null) {
            return theKey.getDefaultValue();
        }
        else {
            // For a missing value, String.format ignores the extra null argument.
            String aErrorMsg = String.format(aErrorFmt, theKey, aValue) + " Certain features might be disabled or limited.";
            LOGGER.warn(aErrorMsg);
            throw new DrasatorLicenseException(aErrorMsg);
        }
    }

    public final boolean isCommunity() {
        return getInfo().getVariant() == LicenseVariant.Community;
    }

    /**
     * Get the trial license from the license server
     * @param theDrasatorHome the Drasator home dir
     * @param theLicenseFile the file to write the license to
     * @throws Exception if something goes wrong
     */
    public static boolean getTrialLicense(File theDrasatorHome, File theLicenseFile) throws Exception {
        // With no email, the interactive console flow is used.
        return getTrialLicense(theDrasatorHome, theLicenseFile, null);
    }

    /**
     * Get the trial license from the license server
     * @param theDrasatorHome the Drasator home dir
     * @param theLicenseFile the file to write the license to
     * @throws Exception if something goes wrong
     */
    public static boolean getTrialLicense(File theDrasatorHome, File theLicenseFile, String theAutoDownloadEmail) throws Exception {
        // This is null when there is no attached terminal. Only the interactive branch depends on
        // it.
        Console aConsole = System.console();

        // TLS is limited to 1.1 and 1.2 with standard hostname checks. Proxy settings come from
        // system properties.
        CloseableHttpClient client = HttpClients.custom()
                                                .useSystemProperties()
                                                .setSSLSocketFactory(
                                                  new SSLConnectionSocketFactory(
                                                    SSLContext.getDefault(),
                                                    new String[]{"TLSv1.1", "TLSv1.2"},
                                                    null,
                                                    new DefaultHostnameVerifier())
                                                ).build();
        URI aLicenseServerURI = new URI(System.getProperty(DRASATOR_LICENSE_SERVER_PROP, DRASATOR_LICENSE_SERVER_DEFAULT));

        // generate a random/unique ID for the current trial
        File aTrialInfo = new File(theDrasatorHome, ".trialInfo");
        final String aTrialID;
        // The trial ID is stored in the home directory, so repeated requests from the same home
        // send the same ID.
        if (aTrialInfo.exists()) {
            aTrialID = FileUtils.readFileToString(aTrialInfo);
        }
        else {
            aTrialID = UUID.randomUUID().toString();
            FileUtils.writeStringToFile(aTrialInfo, aTrialID);
        }

        LicenseFlow aFlow = new LicenseFlow()
            .variable("uuid", aTrialID)
            .variable("version", "2");

        // Email mode posts once and never prompts. It returns true only for a 200 response that
        // carries a license.
        if (!Strings.isNullOrEmpty(theAutoDownloadEmail)) {
            LOGGER.info(String.format("Auto-downloading trial license for %s", theAutoDownloadEmail));
            HttpPost anAutoDownloadRequest = new HttpPost(aLicenseServerURI);
            anAutoDownloadRequest.setEntity(new StringEntity(aFlow.variable("email", theAutoDownloadEmail)
                                                                  .variable("quiet", "true")
                                                                  .getVariablesAsJson(), Charsets.UTF_8));
            HttpResponse aResponse = client.execute(anAutoDownloadRequest);
            if (aResponse.getStatusLine().getStatusCode() == 200) {
                aFlow = LicenseFlow.fromJson(EntityUtils.toString(aResponse.getEntity()));
                if (aFlow.hasLicense()) {
                    FileUtils.writeByteArrayToFile(theLicenseFile, aFlow.license());

                    LOGGER.info(aFlow.message());
                    return true;
                }
                else {
                    LOGGER.error(String.format("Error retrieving license from license server: %s", aFlow.error()));
                }
            }
            else {
                LOGGER.error(String.format("Error retrieving license from license server: %s",
                        aResponse.getStatusLine().getReasonPhrase()));
            }
            return false;
        }
        else {
            if (aConsole == null) {
                // can't get a trial license if we don't have console access
                return false;
            }

            final String aDownloadAnswer = aConsole.readLine(
              "Thank you for downloading Drasator.\n" +
                "A valid license was not found in %s.\n" +
                "Would you like to download a trial license from Drasator (y/N)? ", theDrasatorHome.getAbsolutePath());

            // Anything that doesn't start with "y" or "Y" after trimming declines, including empty
            // input.
            if (aDownloadAnswer == null || !aDownloadAnswer.trim().toUpperCase().startsWith("Y")) {
                return false;
            }

            // A single worker runs each request, so this thread can print a progress dot every 500
            // ms until the request completes.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                Future<HttpResponse> aConnectFuture = executor.submit(() -> client.execute(new HttpGet(aLicenseServerURI)));

                aConsole.printf("Contacting Drasator");
                while (!aConnectFuture.isDone()) {
                    aConsole.printf(".");
                    Thread.sleep(500);
                }
                aConsole.printf("\n");

                HttpResponse aResponse = aConnectFuture.get();

                // A non-200 on the first request returns false, while a non-200 later in the loop
                // throws HttpException.
                if (aResponse.getStatusLine().getStatusCode() != 200) {
                    LOGGER.error("Error obtaining trial license flow from license server {}",
                            aResponse.getStatusLine().getReasonPhrase());
                    return false;
                }

                // Each pass handles one server response: a direct license, an error, a license
                // inside the flow, or prompts followed by another POST.
                do {
                    // check for license in case the server sent one directly
                    if (aResponse.getFirstHeader("Content-Type") != null &&
                            aResponse.getFirstHeader("Content-Type").getValue().equals("text/plain")) {
                        // A text/plain body is the Base64 license itself and is written without
                        // further checks.
                        final byte[] aLicenseBytes = Base64.getDecoder().decode(EntityUtils.toByteArray(aResponse.getEntity()));
                        FileUtils.writeByteArrayToFile(theLicenseFile, aLicenseBytes);
                        return true;
                    }
                    else {
                        // The server's flow may not carry the trial ID, so it is set again before
                        // the next request.
                        aFlow = LicenseFlow.fromJson(EntityUtils.toString(aResponse.getEntity()))
                                           .variable("uuid", aTrialID);
                    }

                    if (aFlow.hasError()) {
                        aConsole.printf(aFlow.error());
                        aFlow.terminated(true);
                        return false;
                    }
                    else if (aFlow.hasLicense()) {
                        // TODO need to verify the license matches the request...
                        FileUtils.writeByteArrayToFile(theLicenseFile, aFlow.license());

                        aConsole.printf(aFlow.message());
                        aFlow.terminated(true);
                        return true;
                    }
                    else {
                        // Prompts update the flow in turn. Any prompt can end it, which returns
                        // false before anything is sent.
                        for (LicensePrompt p : aFlow.prompts()) {
                            aFlow = p.present(aFlow);

                            if (aFlow.terminated()) {
                                return false;
                            }
                        }

                        final HttpPost aPost = new HttpPost(aLicenseServerURI);
                        // The version is set again for the same reason as the trial ID.
                        aPost.setEntity(new StringEntity(aFlow.variable("version", "2")
                                                              .getVariablesAsJson(), ContentType.APPLICATION_JSON));
                        aConnectFuture = executor.submit(() -> client.execute(aPost));
                    }

                    aConsole.printf("Contacting license server");
                    while (!aConnectFuture.isDone()) {
                        aConsole.printf(".");
                        Thread.sleep(500);
                    }
                    aConsole.printf("\n");

                    aResponse = aConnectFuture.get();
                    if (aResponse.getStatusLine().getStatusCode() != 200) {
                        throw new HttpException("Error obtaining trial license flow from license server");
                    }
                } while (!aFlow.terminated());

                return false;
            }
            finally {
                // shutdownNow interrupts any request still running when the method returns early
                // or throws.
                executor.shutdownNow();
            }
        }
    }

    /**
     * If the current license is an AWS license then get the AWS product code from the AWS metadata
     * server and compare it to the code in the license (must match).
     *
     * @param theLicense the license to check
     * @throws DrasatorException if the two codes don't match
     */
    private void checkAwsLicense(final DrasatorLicense theLicense) throws DrasatorException {
        // if the license doesn't have an AWS code then we don't get the code from AWS
        if (!theLicense.getInfo().getData().containsKey(AWS_MARKETPLACE_LICENSE.toString())) {
            // Without the marketplace key in the license data, the metadata lookup is skipped
            // entirely.
            return;
        }

        // get the AWS product code from the license
        String expectedProductCode = theLicense.getData(AWS_MARKETPLACE_LICENSE);
        if (expectedProductCode == null) {
            return;
        }

        try {
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(AWS_PRODUCT_CODE_URL);
            CloseableHttpResponse response = httpclient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new DrasatorLicenseException(String.format("Failed to look up the product code in the AWS metadata server, HTTP status %d",
                        response.getStatusLine().getStatusCode()));
            }
            // The body is compared exactly, so any whitespace around the code makes the check
            // fail.
            String actualProductCode = IOUtils.toString(response.getEntity().getContent());

            if (!expectedProductCode.equals(actualProductCode)) {
                throw new DrasatorLicenseException(String.format("The AWS product code %s did not match the code in the license", actualProductCode));
            }
        }
        catch (IOException aEx) {
            // I/O errors become DrasatorLicenseException, so the constructor handles them like a
            // failed match.
            LOGGER.error("Failed to get the AWS product code which is required for this license", aEx);
            throw new DrasatorLicenseException("Failed to look up the product code in the AWS metadata server");
        }
    }

    /**
     * For testing, check for an already downloaded license and try to fetch a trial license if none is found
     */
    public static void main(final String[] args) {
        LOGGER.info("Checking for valid license...");
        // Expects the Drasator home as the first argument.
        final File aHome = new File(args[0]);
        final File aFile = DrasatorLicense.findLicense(aHome);
        // A trial is fetched only when the located file is absent, and it is written to that same
        // path.
        if (!aFile.exists()) {
            LOGGER.info("No license found");
            try {
                DrasatorLicense.getTrialLicense(aHome, aFile,
                        System.getProperty(TRIAL_AUTO_DOWNLOAD_EMAIL_PROP));
            }
            catch (Exception e) {
                LOGGER.error(String.format("Error during trial license retrieval: %s", e.getMessage()));
                System.exit(1);
            }
        }
    }

}

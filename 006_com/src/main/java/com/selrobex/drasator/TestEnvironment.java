package com.selrobex.drasator;

import com.clarkparsia.license.CreateLicenseCmd;
import com.clarkparsia.license.cli.CreateLicense;
import com.clarkparsia.license.cli.CreateLicenseImpl;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Module;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class TestEnvironment {
    static final Random RANDOM = new Random();
    /**
     * Picked once per JVM, in the range 20000 to 29999.
     */
    public static final int TEST_PORT = getRandomPort();

    /**
     * A flag to check that the test environment has already been setup for this test run.
     */
    private static final String TEST_ENVIRONMENT_INITIALIZED_FLAG = "drasator.test.environment.initialized";

    /**
     * Name of test home directory.
     */
    public static final String TEST_HOME = "test_home";
    
    private static final int MIN_PORT_NUMBER = 20000;
	private static final int PORT_RANGE = 10000;

    public static void setUp() {
        // The system property makes setUp run only once per JVM, even across test classes.
        if (System.getProperty(TEST_ENVIRONMENT_INITIALIZED_FLAG) != null) {
            return;
        }

        cleanHome();

        System.setProperty("javax.net.ssl.keyStore", "protocols/snarl/test/data/server.keystore");
        System.setProperty("javax.net.ssl.keyStorePassword", "drasator");
        System.setProperty("javax.net.ssl.trustStore", "protocols/snarl/test/data/client.truststore");
        System.setProperty("javax.net.ssl.trustStorePassword", "drasator_client");
        System.setProperty(TEST_ENVIRONMENT_INITIALIZED_FLAG, "true");
        System.setProperty("drasator.test.mode", "true");

        // drasator.home is set before the directory is deleted and recreated. The license is
        // written only afterwards, because that deletion also removes any earlier license key.
        setUpDrasatorHome();

        buildTestLicense(getHome(), 1);
    }

	private static void removeOldDrasatorHome(File theHome) {
        if (theHome.exists()) {
            FileUtil.deltree(theHome);
        }
    }

    /**
     * Returns the root directory of the project. The system property {@code test.home} can be used to set the
     * directory explicitly.
     *
     * @return the root directory of the project.
     */
    public static String projectHome() {
        // With test.home unset and user.dir set to proj, this returns "proj" followed by the file
        // separator.
        return System.getProperty("test.home", System.getProperty("user.dir")) + File.separator;
    }

    /**
     * Return a file constructed from the path on top of the project root.
     *
     * @param theFilename the relative path in the project to the file.
     * @return a File representing the file at <code>theFilename</code> or a file without an existing
     *         path it's a parent directories don't exist.
     *         See {@link java.io.File#File(String,String)}
     */
    public static File file(String theFilename) {
        return new File(projectHome(), theFilename);
    }

    public static File createHome() {
        return createHome(Files.createTempDir());
    }

    public static File createHome(File theHome) {
        return createHome(theHome, 1);
    }

    public static File createHome(File theDir, int theQuantity) {
        theDir.deleteOnExit();

        copyConfigToHome(theDir);

        buildTestLicense(theDir, theQuantity);

        return theDir;
    }

    public static void copyConfigToHome(File theHome) {
        try {
        	// drasator.properties comes from test/data, while logging.properties comes from the
        	// project root.
        	File testDataDir = new File(new File(projectHome() + "/test/data"), "drasator.properties");
        	File configFile = new File(projectHome(), "/logging.properties");
			Files.copy(testDataDir, new File(theHome, "drasator.properties"));
			Files.copy(configFile, new File(theHome, "logging.properties"));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

    public static File getHome() {
        return new File(projectHome(), TEST_HOME);
    }

    private static void setUpDrasatorHome() {
        File aHome = getHome();

        System.setProperty("drasator.home", aHome.getAbsolutePath());

        removeOldDrasatorHome(aHome);

        if (!aHome.exists() && !aHome.mkdir()) {
            throw new RuntimeException("Could not create home directory for testing");
        }

        copyConfigToHome(getHome());
    }

    public static void resetHome() {
        // cleanHome deletes drasator.properties and logging.properties because they are plain
        // files, so both are copied back here.
        cleanHome();

        copyConfigToHome(getHome());
    }

    public static void cleanHome() {
        cleanHome(getHome());
    }

    /**
     * Clean the drasator home directory, keeping directories, the system index and the license key.
     *
     * @param theHome the home directory to clean
     */
    public static void cleanHome(File theHome) {
        if (theHome.exists()) {
            for (File aFile : theHome.listFiles()) {
                // Deletes only plain files other than the license key; subdirectories, and the
                // index data inside them, are kept.
                if (!aFile.getName().equals("system") &&
                    !aFile.isDirectory() &&
					!aFile.getName().equals("drasator-license-key.bin") && aFile.isFile()) {
                        aFile.delete();
                    }
            }
        }
    }

    private static void buildTestLicense(final File theDir, int theQuantity) {
        Properties aProps;
        try {
            aProps = new Properties();

            aProps.load(new FileInputStream(new File(projectHome(), "license.unlimited.metadata")));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        Map aMap = Maps.newHashMap(aProps);

        // Joins entries as key=value separated by spaces, e.g. {a=1, b=2} becomes "a=1 b=2".
        // HashMap order is not fixed.
        String metadata = Joiner.on(' ').withKeyValueSeparator("=").join(aMap);

        try {
            // Valid for one day, for the quantity the caller asks for. It is written as
            // drasator-license-key.bin, the one file name cleanHome keeps.
            CreateLicense aInfo = CreateLicenseImpl.builder().name("Drasator test").email("tester@license.example")
                                                   .company("Example Co").duration(1L, TimeUnit.DAYS).product("drasator")
                                                   .version(DrasatorVersion.VERSION).type(DrasatorLicense.LicenseType.Enterprise.name())
                                                   .quantity(theQuantity).metadata(metadata)
                                                   .filename(new File(theDir, "drasator-license-key.bin")
                                                   .getAbsolutePath()).build();

            System.out.println("License metadata:\n" + Joiner.on('\n').withKeyValueSeparator("=").join(aMap));

            new CreateLicenseCmd().perform(aInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    public static int getRandomPort() {
    	return RANDOM.nextInt(PORT_RANGE) + MIN_PORT_NUMBER;
    }

    public static Module getHomeModule() {
        return DrasatorModules.homeModule(getHome());
    }
}

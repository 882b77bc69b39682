package com.selrobex.drasator;

import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selrobex.drasator.index.IterableTestUtils.assertEqualsUnordered;

/**
 * DrasatorLicenseTests
 * <p/>
 * Tests to ensure that license data is correctly structured.
 *
 *
 */
public class DrasatorLicenseTests {

    /**
     * Prepares the test environment and resets the home directory before any test runs.
     */
    @BeforeClass
    public static void beforeClass() throws DrasatorException {
        TestEnvironment.setUp();
        TestEnvironment.resetHome();
    }

    /**
     * Stops the embedded server once all tests in the class are done.
     */
    @AfterClass
    public static void afterClass() throws DrasatorException {
        TestUtil.killEmbeddedServer();
    }

    /**
     * Ensure that the community license metadata, apart from <code>disabled.modules</code>, has the same
     * properties as <code>license.unlimited.metadata</code>.
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCommunityLicenseKeys() throws IOException {
        Map<String, String> aCommunityLicenseMetadata = TestUtil.loadProperties("license.community.metadata");
        Map<String, String> aUnlimitedLicenseMetadata = TestUtil.loadProperties("license.unlimited.metadata");
        // Removing this key is what lets the key sets match. Only keys are compared, never values,
        // and in any order.
        aCommunityLicenseMetadata.remove("disabled.modules");

        assertEqualsUnordered(aUnlimitedLicenseMetadata.keySet(), aCommunityLicenseMetadata.keySet());
    }
}

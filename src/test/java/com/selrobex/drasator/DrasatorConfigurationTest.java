/*
 * Checks that DrasatorConfiguration turns string properties into typed option values: a boolean,
 * and a comma-separated list split into its items. It also checks that getDirectory takes an
 * absolute path as given rather than placing it under the home directory.
 */
package com.selrobex.drasator;

import com.drasator.common.metrics.Metrics;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A property set on the running server's configuration is read back, and the option of that name takes its value.
 */
public class DrasatorConfigurationTest {

    @Test
    public void setPropertyUpdatesTheOptionOfThatName() {
        final DrasatorConfiguration aConfig = new DrasatorConfiguration();
        // Metrics start enabled, so reading false later shows that the set took effect rather than
        // a default.
        assertTrue(aConfig.get(Metrics.METRICS_ENABLED));

        aConfig.setProperty("metrics.enabled", "false");

        assertFalse(aConfig.get(Metrics.METRICS_ENABLED));
        // The raw string is still returned by getProperty next to the parsed option.
        assertEquals("false", aConfig.getProperty("metrics.enabled"));
    }

    @Test
    public void setPropertyOfTheAllowedOriginsGivesTheirList() {
        final DrasatorConfiguration aConfig = new DrasatorConfiguration();

        // The value is one string; the list option splits it at the comma into two origins.
        aConfig.setProperty(DrasatorConfiguration.PROPERTY_ALLOWED_ORIGINS, "http://a.example,http://b.example");

        final List<String> aOrigins = aConfig.get(DrasatorConfiguration.CORS_ALLOWED_ORIGINS);
        assertEquals(Arrays.asList("http://a.example", "http://b.example"), aOrigins);
    }

    @Test
    public void absoluteDirectoryIsUsedAsGiven() {
        final File aHome = new File("drasator-home").getAbsoluteFile();
        final File aBackups = new File("backups").getAbsoluteFile();

        // Both files are made absolute first, so the path passed is absolute and must come back
        // unchanged.
        assertEquals(aBackups, DrasatorConfiguration.getDirectory(aHome, aBackups.getPath()));
    }
}

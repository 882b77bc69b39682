/*
 * Base Guice module for the pack features: any subclass reports itself enabled only when the
 * boolean option pack.enabled, which defaults to false, is true in the configuration.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.google.inject.AbstractModule;

public abstract class PackModule
        extends AbstractModule
        implements DrasatorModule {

    public static final Option<Boolean> PACK_ENABLED = Option.create("pack.enabled", false);

    protected static boolean isClusterSupportEnabled(final DrasatorConfiguration theConfig) {
        return theConfig.get(PACK_ENABLED);
    }

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        return isClusterSupportEnabled(theConfiguration);
    }
}

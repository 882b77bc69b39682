/*
 * Guice module that adds no bindings and only registers the geospatial options class with
 * MetaProperties while the injector is built.
 */
package com.selrobex.drasator.spatial.cli;

import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.google.inject.AbstractModule;

public class SpatialCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Runs when Guice calls configure while creating an injector that installs this module.
        MetaProperties.register(GeospatialOptions.class);
    }
}

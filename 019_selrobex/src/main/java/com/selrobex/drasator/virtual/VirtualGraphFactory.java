package com.selrobex.drasator.virtual;

import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Factory for one kind of virtual graph source. It is also a Loader, so the same class can be
 * registered in both sets.
 */
public interface VirtualGraphFactory extends Loader {

    String getTypeName();
    /**
     * True if we know for sure that this factory can create a virtual graph
     * from the given properties. This is true when it recognizes a signature
     * of its options. It returns false when it cannot be sure.
     */
    boolean canCreate(Properties options);

    /**
     * Overload that decides from an already-built data source rather than from raw options.
     */
    boolean canCreate(DataSource aDataSource);

    ExtendedVirtualGraph create(final String theName, final Properties theOptions, @Nullable final String theMappings);

    /**
     * Create a virtual graph from the given parameter
     *
     * @param theName      the non-qualified name of the virtual graph
     * @param theDataSource   the datasource
     * @param theOptions   the options used to create the virtual graph
     * @param theMappings  the virtual graph mappings
     * @return             the virtual graph
     */
    default ExtendedVirtualGraph create(final String theName, @Nullable final DataSource theDataSource, final Properties theOptions, @Nullable final String theMappings) {
        // No owning database is given, so null is passed for it.
        return create(theName, theDataSource, null, theOptions, theMappings);
    }

    ExtendedVirtualGraph create(final String theName,
                         final @Nullable DataSource theDataSource,
                         final @Nullable String theDatabase,
                         final Properties theOptions,
                         @Nullable final String theMappings);

    /**
     * The owning database, options and mappings string all come from the stored configuration.
     */
    default ExtendedVirtualGraph create(final String theName, final DataSource theDataSource, final VirtualGraphMetadata.Configuration theConfiguration) {
        return create(theName, theDataSource, theConfiguration.getOwningDatabase(), theConfiguration.getOptions(), theConfiguration.getMappingsString());
    }
}

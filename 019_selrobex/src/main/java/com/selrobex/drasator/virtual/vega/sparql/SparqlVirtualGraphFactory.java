/*
 * Registers the SPARQL virtual graph type and builds its instances. It checks options or data
 * sources for the SPARQL kind, gets a data source from the injected SparqlDataSourceFactory, and
 * wraps it with metadata into a SparqlVirtualGraph. Failures in createInternal, including those
 * from the statistics queries the graph runs, are rethrown unchecked.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Properties;

import static com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphOptions.SPARQL_URL;

public class SparqlVirtualGraphFactory extends AbstractVirtualGraphFactory {

    /**
     * Type name recorded in the metadata and returned by getTypeName.
     */
    public static final String SPARQL_VG_TYPE_NAME = "Sparql";

    public static class Vocab {

        public static final String NS = "http://system.drasator.com/registry/sparqlVirtualGraph/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "SparqlVirtualGraph");
    }

    @Inject
    public SparqlVirtualGraphFactory(SparqlDataSource.SparqlDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return SPARQL_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(Properties options) {
        // Uses the same test as the data source factory, so both accept the same option sets.
        return options.containsKey(SPARQL_URL);
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof SparqlDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return SparqlDataSource.class;
    }

    @Override
    public SparqlVirtualGraph create(String name, Properties options, String mappings) {
        // The data source is built as not sharable. Endpoint or option errors surface here unless
        // unavailable sources are allowed.
        DataSource ds = mDataSourceFactory.create(name, options, false);
        return (SparqlVirtualGraph) create(name, ds, options, mappings);
    }

    @Override
    protected SparqlVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings) {
        // Throws ClassCastException for any other DataSource type.
        SparqlDataSource sparqlDataSource = (SparqlDataSource) dataSource;

        try {
            // The metadata keeps the options that the graph later reads for its graph name and
            // pruning switch.
            VirtualGraphMetadata metadata = new VirtualGraphMetadata(name,
                                                                     database,
                                                                     options,
                                                                     mappings,
                                                                     Collections.emptySet(),
                                                                     SPARQL_VG_TYPE_NAME,
                                                                     VegaSqlDialect.getDefault(), Integer.MAX_VALUE);
            return new SparqlVirtualGraph(sparqlDataSource, metadata);

        } catch (Exception ex) {
            // Unchecked exceptions pass through unchanged, and checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }


    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }
}

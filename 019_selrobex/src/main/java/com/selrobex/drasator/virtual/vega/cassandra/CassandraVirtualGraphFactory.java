/*
 * Creates the Cassandra kind of virtual graph. It accepts options that carry a Cassandra contact
 * point, or a data source that is a CassandraDataSource, and builds data sources through the
 * injected data-source factory. createInternal assembles what the graph needs: a Calcite schema
 * over the keyspace, the parsed or generated mappings, a predicate index and the metadata. The
 * type name and the Vocab type IRI identify these graphs in the registry.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsMappings;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

/**
 * Creates Cassandra virtual graphs: the data source's keyspace becomes the default Calcite schema,
 * whose tables the mappings (SMS2 with CQL source queries, R2RML, or generated ones) read.
 */
public class CassandraVirtualGraphFactory extends AbstractVirtualGraphFactory {

    static final String CASSANDRA_VG_TYPE_NAME = "Cassandra";

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/cassandraVirtualGraph/";

        /**
         * Built from the type name above, so renaming CASSANDRA_VG_TYPE_NAME changes this IRI too.
         */
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", CASSANDRA_VG_TYPE_NAME + "VirtualGraph");
    }

    public CassandraVirtualGraphFactory() {
        // For use outside injection, with a fresh data-source factory.
        this(new CassandraDataSource.CassandraDataSourceFactory());
    }

    @Inject
    public CassandraVirtualGraphFactory(CassandraDataSource.CassandraDataSourceFactory dataSourceFactory) {
        super(dataSourceFactory);
    }

    @Override
    public String getTypeName() {
        return CASSANDRA_VG_TYPE_NAME;
    }

    @Override
    public boolean canCreate(final Properties options) {
        // Only the presence of the contact-point key is checked, not its value.
        return options.containsKey(CassandraOptions.CASSANDRA_CONTACT_POINT);
    }

    @Override
    public boolean canCreate(DataSource dataSource) {
        return dataSource instanceof CassandraDataSource;
    }

    @Override
    protected Class<? extends DataSource> getDataSourceClass() {
        return CassandraDataSource.class;
    }

    @Override
    public CassandraVirtualGraph create(final String name, final Properties options, final String mappings) {
        DataSource ds = mDataSourceFactory.create(name, options, false);
        // The cast throws ClassCastException if the create overload returns any other kind of
        // graph.
        return (CassandraVirtualGraph) create(name, ds, options, mappings);
    }

    @Override
    protected CassandraVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options, String mappings) {
        // Throws ClassCastException for any other data source; canCreate(DataSource) is the
        // matching test.
        final CassandraDataSource cassandraDataSource = (CassandraDataSource) dataSource;
        final String keyspace = cassandraDataSource.getKeyspaceName();

        // the keyspace is the one sub-schema, and the default one, so mappings name its tables unqualified
        final SchemaPlus rootSchema = Frameworks.createRootSchema(false);
        // Passing false to createRootSchema keeps Calcite's metadata schema out of the root.
        rootSchema.add(keyspace, new CassandraSchema(cassandraDataSource.getConnection(), keyspace));
        // The parser config comes from the Cassandra dialect, so queries in the mappings are
        // parsed by its rules.
        final FrameworkConfig frameworkConfig = Calcite.getConfigBuilderWithDefaults()
                                                       .defaultSchema(rootSchema.getSubSchema(keyspace))
                                                       .parserConfig(VegaCassandraDialect.INSTANCE.getParserConfig().build())
                                                       .build();

        final Pair<Namespaces, Set<TriplesMap>> parseResult = RdbmsMappings.parseOrGenerateMappings(
                new RelBuilderContext(frameworkConfig, VegaCassandraDialect.INSTANCE),
                rootSchema, rootSchema.getSubSchemaNames(), options, mappings);

        // Writes the parsed namespaces back into the caller's Properties, which the metadata below
        // then holds.
        VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
        final Set<TriplesMap> triplesMaps = parseResult.second();
        // Built once from the triples maps; the graph later hands it to each translator it
        // creates.
        final MappedPredicateIndex mappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);

        final VirtualGraphMetadata metadata = new VirtualGraphMetadata(name, database, options, mappings, triplesMaps,
                                                                       CASSANDRA_VG_TYPE_NAME, VegaCassandraDialect.INSTANCE,
                                                                       Integer.MAX_VALUE);

        // The schema above and the graph's executor both take their connection from this data
        // source.
        return new CassandraVirtualGraph(cassandraDataSource, metadata, frameworkConfig, mappedPredicateIndex);
    }

    @Override
    public IRI loadsEntitiesOfType() {
        return Vocab.TYPE;
    }
}

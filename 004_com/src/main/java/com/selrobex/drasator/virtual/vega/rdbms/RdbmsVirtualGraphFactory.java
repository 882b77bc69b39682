/*
 * Builds an RdbmsVirtualGraph from options that contain a JDBC URL. create uses one connection
 * only during setup: it detects the dialect, builds the Calcite root schema and framework config
 * through config, parses or generates the triples maps, writes the namespaces back into the
 * options, and indexes the mapped predicates. Try-with-resources closes that connection, while the
 * data source itself passes to the graph. If setup fails, the data source is closed and the
 * exception is rethrown, with checked exceptions wrapped.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.RdbmsDataSource;
import com.selrobex.drasator.virtual.VirtualGraphFactory;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.JdbcTableScan;
import com.selrobex.drasator.virtual.vega.calcite.VegaJdbcSchema;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.drasator.stark.Namespaces;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create relational database backed virtual graphs.
 */
public class RdbmsVirtualGraphFactory implements VirtualGraphFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsVirtualGraphFactory.class);

    @Override
    public boolean canCreate(Properties options) {
        // The presence of the jdbc.url key is the only test; its value is not checked here.
        return options.containsKey("jdbc.url");
    }

    @Override
    public RdbmsVirtualGraph create(String name, String database, Properties options, String mappings) {

        // The data source is created outside the try block so the catch block can still close it.
        final RdbmsDataSource dataSource = RdbmsDataSource.create(options);

        try (Connection conn = dataSource.connect()) {
            final VegaSqlDialect dialect = VegaSqlDialect.create(conn);
            LOGGER.debug("dialect: {}", dialect.getDb());

            // The first element is the framework config and the second is the root schema that
            // holds the registered sub-schemas.
            Pair<FrameworkConfig, SchemaPlus> calciteConfig = config(conn, dialect, dataSource, options);

            Pair<Namespaces, Set<TriplesMap>> parseResult =
                    RdbmsMappings.parseOrGenerateMappings(
                            new RelBuilderContext(calciteConfig.first, dialect),
                            calciteConfig.second,
                            calciteConfig.second.getSubSchemaNames(),
                            options,
                            mappings);

            // Sets the namespace options for this virtual graph.
            VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
            Set<TriplesMap> triplesMaps = parseResult.second();
            // The predicate index is built over the same triples maps that the graph receives.
            MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(triplesMaps);

            return new RdbmsVirtualGraph(name, database, options, dataSource, dialect, triplesMaps, calciteConfig.first, aMappedPredicateIndex);


        }
        catch (SQLException | RuntimeException ex) {
            try {
                // A failure to close is ignored so that the original setup error is the one that
                // propagates.
                dataSource.close();
            }
            catch (Exception ignored) {
                // Ignore it
            }
            // Unchecked exceptions are rethrown unchanged; only an SQLException gets wrapped in a
            // RuntimeException.
            Throwables.throwIfUnchecked(ex);
            throw new
                RuntimeException(ex);
        }

    }

    /**
     * Registers the schemas under a new Calcite root and builds the framework config, with the
     * default schema as the planner's default.
     */
    public static Pair<FrameworkConfig, SchemaPlus> config(Connection conn,
                                                           VegaSqlDialect dialect,
                                                           RdbmsDataSource dataSource,
                                                           Properties theOptions) throws SQLException {

        // Fall back to the dialect's default schema when none is configured.
        String defaultSchemaName = theOptions.getProperty("sql.default.schema");
        // An explicit sql.default.schema option takes precedence, and the dialect is asked only
        // when it is absent.
        if (defaultSchemaName == null) {
            defaultSchemaName = dialect.getDefaultSchema(conn, theOptions);
        }
        String catalog = conn.getCatalog();

        // Passing false leaves Calcite's built-in metadata schema out of the root.
        SchemaPlus aRootSchema = Frameworks.createRootSchema(false);

        // Each schema is added under its own name, using the setup connection's catalog and
        // opening its own connections through dataSource::connect.
        Consumer<String> registerSchema = schema -> aRootSchema.add(schema, VegaJdbcSchema.create(aRootSchema, schema, dataSource::connect, catalog, schema, dialect));

        // The default schema always comes first, followed by the comma-separated sql.schemas
        // entries. Each entry is trimmed, so "a, b" yields "b".
        Iterable<String> schemas
                = Iterables.concat(Collections.singleton(defaultSchemaName),
                                   Optional.ofNullable(theOptions.getProperty("sql.schemas"))
                                           .map(Splitter.on(",").trimResults()::split)
                                           .orElse(Collections.emptySet()));

        schemas.forEach(registerSchema);
        VegaSqlOperatorTable table = VegaSqlOperatorTable.INSTANCE;
        // The sql.functions option replaces the shared operator table with one built from its
        // value.
        if (theOptions.containsKey("sql.functions")) {
            table = new VegaSqlOperatorTable(theOptions.getProperty("sql.functions"));
        }

        // The config's default schema is the sub-schema registered above under defaultSchemaName.
        // The context supplies the table scan factory and cast executor, and the optional
        // parser.sql.quoting option adjusts the dialect's parser settings.
        FrameworkConfig config =
                Calcite.getConfigBuilderWithDefaults()
                       .context(Contexts.of(JdbcTableScan.getTableScanFactory(),
                                            new FastCastExecutor()))
                       .parserConfig(Calcite.buildParserConfig(dialect.getParserConfig(), theOptions.getProperty("parser.sql.quoting")))
                       .defaultSchema(aRootSchema.getSubSchema(defaultSchemaName))
                       .operatorTable(table)
                       .build();
        // The root schema is returned alongside the config so that create can list its sub-schema
        // names.
        return Pair.create(config, aRootSchema);

    }
}

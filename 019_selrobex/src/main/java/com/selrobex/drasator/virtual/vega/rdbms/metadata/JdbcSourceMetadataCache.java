/*
 * Caches, for one data source, the table listing of each catalog and schema and the detailed
 * metadata of each table. Both are loaded through a JdbcConnectionMetadataReader on first request
 * and kept until a refresh method replaces them. Unique-key additions come from the data source
 * options and are found by bare table name, then by schema.table. The whole cache can be written
 * as RDF statements and rebuilt from them. If rebuilding fails, the result is an empty cache that
 * reloads lazily, unless the caller asks for the error.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of the tables in a given JDBC data source, grouped by catalog and schema,
 * and the more detailed table level metadata (keys, foreign keys, etc.), both of
 * which are loaded lazily.
 */
public class JdbcSourceMetadataCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcSourceMetadataCache.class);

    private final String mDataSourceName;

    /**
     * An empty set is cached as well, so a schema with no tables is not queried again until
     * refreshTables.
     */
    private final Map<CatalogSchema, Set<QualifiedTableName>> mTables;

    /**
     * May be null, and getUniqueKeySets checks for that before any lookup.
     */
    private final Map<String, Set<Set<String>>> mUniqueKeySets;

    /**
     * Filled by getTableMetadata, the refresh methods and the restoring constructor. Its keys are
     * what getCachedTables reports.
     */
    private final Map<QualifiedTableName, JdbcTableMetadata> mTableMetadata;

    private final JdbcConnectionMetadataReader mConnectionMetadataReader;

    public JdbcSourceMetadataCache(String theDataSourceName,
                                   RdbmsDataSource rdbmsDataSource,
                                   Properties options,
                                   VegaSqlDialect dialect) {
        mTables = Maps.newHashMap();
        mTableMetadata = Maps.newHashMap();
        mDataSourceName = theDataSourceName;
        // The method reference means every reader call opens a new connection through connect.
        mConnectionMetadataReader = JdbcConnectionMetadataReader.fromConnection(theDataSourceName, rdbmsDataSource::connect, dialect);
        mUniqueKeySets = DataSourceOptions.getUniqueKeySets(options);
    }

    /**
     * Restoring constructor: it installs listings and metadata that already exist without
     * contacting the source.
     */
    public JdbcSourceMetadataCache(String theDataSourceName,
                                   RdbmsDataSource rdbmsDataSource,
                                   Properties options,
                                   VegaSqlDialect dialect,
                                   Collection<QualifiedTableName> tables,
                                   Map<QualifiedTableName, JdbcTableMetadata> rawTableMetadata) {
        this(theDataSourceName, rdbmsDataSource, options, dialect);
        // Group the known tables by catalog and schema
        tables.forEach(table ->
                mTables
                        .computeIfAbsent(new CatalogSchema(table.getCatalogName(), table.getSchemaName()), (ignore) -> Sets.newHashSet())
                        .add(table)
        );
        // Restored metadata replaces nothing, because the delegated constructor starts with an
        // empty map.
        mTableMetadata.putAll(rawTableMetadata);
    }

    /**
     * Get all the tables in a specified catalog and schema.
     */
    public Collection<QualifiedTableName> getTables(String catalog, String schema) {
        // On a miss the listing is read and cached, even if it is empty.
        CatalogSchema catalogSchema = new CatalogSchema(catalog, schema);
        Set<QualifiedTableName> tables = mTables.get(catalogSchema);
        if (tables == null) {
            tables = mConnectionMetadataReader.getTables(catalog, schema);
            if (tables.isEmpty()) {
                LOGGER.warn("No tables returned for '{}.{}'.", catalog, schema);
            }
            mTables.put(catalogSchema, tables);
        }
        return tables;
    }

    /**
     * Report which tables have been cached.
     */
    public Set<QualifiedTableName> getCachedTables() {
        return Collections.unmodifiableSet(mTableMetadata.keySet());
    }

    /**
     * The reader turns SQL failures into empty metadata with a null row count. That empty result
     * is cached like any other until refreshMetadata or refreshRowCount replaces it.
     */
    public JdbcTableMetadata getTableMetadata(QualifiedTableName qualifiedTableName) {
        JdbcTableMetadata tableMetadata = mTableMetadata.get(qualifiedTableName);
        if (tableMetadata == null) {
            tableMetadata = mConnectionMetadataReader.getTableMetadata(qualifiedTableName, getUniqueKeySets(qualifiedTableName));
            // This guards against a null reader result by throwing IllegalStateException with the
            // table name.
            Preconditions.checkState(tableMetadata != null, "No metadata returned for table '%s'.", qualifiedTableName);
            mTableMetadata.put(qualifiedTableName, tableMetadata);
        }
        return tableMetadata;
    }

    /**
     * Returns null when the options define no key sets or none match this table. The reader treats
     * null as adding nothing.
     */
    public Set<Set<String>> getUniqueKeySets(QualifiedTableName qualifiedTableName) {
        Set<Set<String>> keySetsForTable;
        if (mUniqueKeySets == null) {
            keySetsForTable = null;
        }
        else {
            // A null schema gives "null.orders" here, because string concatenation writes null as
            // text.
            final String qualifiedName = qualifiedTableName.getSchemaName() + '.' + qualifiedTableName.getTableName();
            // The bare name wins: with both "orders" and "sales.orders" configured, only the
            // "orders" sets are used.
            keySetsForTable = mUniqueKeySets.get(qualifiedTableName.getTableName());
            if (keySetsForTable == null) {
                keySetsForTable = mUniqueKeySets.get(qualifiedName);
            }
            if (keySetsForTable == null) {
                LOGGER.debug("No unique key set additions for " + qualifiedName);
            }
            else {
                LOGGER.debug("Adding unique key sets for " + qualifiedName + ": " + keySetsForTable);
            }
        }
        return keySetsForTable;
    }


    /**
     * Update the list of tables for specified namespaces in the catalog.
     */
    public void refreshTables(String catalog, Iterable<String> schemas) {
        for (String schema : schemas) {
            CatalogSchema key = new CatalogSchema(catalog, schema);
            final Set<QualifiedTableName> oldTables = mTables.get(key);
            if (oldTables == null) {
                // Nothing to replace - load them all in.
                getTables(catalog, schema);
            }
            else {
                // Removing the entry first is required, otherwise getTables would return the stale
                // cached set instead of querying again.
                mTables.remove(key);
                Collection<QualifiedTableName> newTables = getTables(catalog, schema);
                // drop the cached metadata of tables that no longer exist.
                oldTables.stream()
                        .filter(t -> !newTables.contains(t))
                        .forEach(mTableMetadata::remove);
            }
        }
    }

    /**
     * Update the metadata for a specified table.
     *
     * @param qualifiedTableName
     * @return true if metadata was synchronously refreshed
     */
    public boolean refreshMetadata(QualifiedTableName qualifiedTableName) {
        // Reload the record and cache it, replacing any existing one.
        JdbcTableMetadata newMetadata = mConnectionMetadataReader.getTableMetadata(qualifiedTableName, getUniqueKeySets(qualifiedTableName));
        if (newMetadata != null) {
            // put returns the previous value, so null here means the table had no cached metadata
            // before.
            if (mTableMetadata.put(qualifiedTableName, newMetadata) == null) {
                LOGGER.debug("Cached metadata for table: {}", qualifiedTableName);
            }
            else {
                LOGGER.debug("Refreshed metadata for table: {}", qualifiedTableName);
            }
        }
        return newMetadata != null;
    }

    /**
     * On a miss this loads and caches the full metadata. Otherwise it replaces only the row count
     * and keeps the cached columns and keys.
     */
    public boolean refreshRowCount(QualifiedTableName qualifiedTableName) {
        JdbcTableMetadata tableMetadata = mTableMetadata.get(qualifiedTableName);
        if (tableMetadata == null) {
            return getTableMetadata(qualifiedTableName) != null;
        }
        else {
            // The whole metadata is read again, but only the row count is kept, so no key
            // overrides are needed. If the read fails, the reader's fallback has a null row count,
            // and that null replaces the cached count.
            Double newRowCount = mConnectionMetadataReader.getTableMetadata(qualifiedTableName, null).getRowCount();
            JdbcTableMetadata newMetadata = new JdbcTableMetadata(mDataSourceName, qualifiedTableName,
                                                                  newRowCount, tableMetadata.getColumns(),
                                                                  tableMetadata.getUniqueColBitSets(),
                                                                  tableMetadata.getPrimaryKey(),
                                                                  tableMetadata.getForeignKeys());
            mTableMetadata.put(qualifiedTableName, newMetadata);
        }
        return true;
    }

    /**
     * Writes the source name, each listed table with its own statements, and each cached table's
     * metadata. Listings and metadata go under separate predicates, so fromRdf can restore them
     * separately.
     */
    public Set<Statement> toRdf(IRI subject) {
        final Set<Statement> statements = Sets.newHashSet();
        ToRdf.add(statements, subject, Vocab.NAME, mDataSourceName);
        for (Collection<QualifiedTableName> qualifiedTableNames : mTables.values()) {
            for (QualifiedTableName table : qualifiedTableNames) {
                IRI tableIri = table.iri(mDataSourceName);
                ToRdf.add(statements, subject, Vocab.TABLE, tableIri);
                statements.addAll(table.toRdf(tableIri));
            }
        }

        for (JdbcTableMetadata tableMetadata : mTableMetadata.values()) {
            IRI tableMetadataIri = tableMetadata.getEntityName();
            ToRdf.add(statements, subject, Vocab.TABLE_METADATA, tableMetadataIri);
            statements.addAll(tableMetadata.toRdf(tableMetadataIri));
        }

        return statements;
    }

    /**
     * The metadata (as {@link #toRdf} writes it under the subject) with the given table metadata in place of the one it
     * holds for that table, if any.
     */
    public static Set<Statement> withTableMetadata(IRI subject, Set<Statement> metadata, JdbcTableMetadata tableMetadata) {
        // When the subject already links to this metadata IRI, the stored version is rebuilt from
        // the graph and its statements are removed. The other tables' statements are then written
        // again, so that triples shared with them survive. The new metadata is added in every
        // case.
        final StatementsIndex graph = StatementsIndex.of(metadata);
        final IRI tableMetadataIri = tableMetadata.getEntityName();
        final Set<Statement> statements = Sets.newHashSet(metadata);
        if (graph.lookupIris(subject, Vocab.TABLE_METADATA).anyMatch(tableMetadataIri::equals)) {
            statements.removeAll(JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(tableMetadataIri, graph).toRdf(tableMetadataIri));
            // what the other tables' metadata shares with the removed (a foreign key's parent table) stays
            graph.lookupIris(subject, Vocab.TABLE_METADATA)
                 .filter(iri -> !iri.equals(tableMetadataIri))
                 .forEach(iri -> statements.addAll(JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(iri, graph).toRdf(iri)));
        }
        ToRdf.add(statements, subject, Vocab.TABLE_METADATA, tableMetadataIri);
        statements.addAll(tableMetadata.toRdf(tableMetadataIri));
        return statements;
    }

    public static JdbcSourceMetadataCache fromRdf(RdbmsDataSource rdbmsDataSource,
                                                  Properties options,
                                                  VegaSqlDialect dialect,
                                                  IRI subject,
                                                  StatementsIndex graph,
                                                  boolean preventInvalid) {
        // The name is read outside the try, so a failure here propagates even when preventInvalid
        // is false.
        String name = graph.lookupString(subject, Vocab.NAME);
        try {
            List<QualifiedTableName> tables = graph.lookupIris(subject, Vocab.TABLE)
                .map(tableIri -> QualifiedTableName.fromRdf(tableIri, graph))
                .collect(Collectors.toList());

            // toMap throws IllegalStateException if two metadata entries share a table. That lands
            // in the RuntimeException handler below.
            Map<QualifiedTableName, JdbcTableMetadata> tableMetadata =
                graph.lookupIris(subject, Vocab.TABLE_METADATA)
                    .map(iri -> JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(iri, graph))
                    .collect(Collectors.toMap(JdbcTableMetadata::getTable, Function.identity()));

            return new JdbcSourceMetadataCache(name, rdbmsDataSource, options, dialect, tables, tableMetadata);
        }
        catch (RuntimeException e) {
            // With preventInvalid false, the cache starts empty under the same name and reloads
            // from the JDBC source on demand.
            if (preventInvalid) {
                throw e;
            }
            LOGGER.warn("Error restoring metadata cache for data source '{}'. Metadata will be reloaded from backing JDBC data source.",
                        name,
                        e);
            return new JdbcSourceMetadataCache(name, rdbmsDataSource, options, dialect);
        }
    }

    @Override
    public String toString() {
        // Example: three tables with metadata among ten listed across all schemas prints "3/10
        // tables cached".
        Integer knownCount = mTables.values().stream().mapToInt(Collection::size).sum();
        return "" + mTableMetadata.size() + '/' + knownCount + " tables cached";
    }

    /**
     * IRIs of the RDF form. NAME, TABLE and TABLE_METADATA are the predicates that toRdf writes
     * and fromRdf reads back.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSourceMetadata/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "JdbcDataSourceMetadata");
        public static final IRI NAME = Values.iri(NS, "name");
        public static final IRI TABLE = Values.iri(NS, "table");
        public static final IRI TABLE_METADATA = Values.iri(NS, "tableMetadata");
    }
}

/*
 * Wraps one relational source for the virtual graph layer: it holds the catalog, default schema,
 * SQL dialect, options, a pooled RdbmsDataSource and a cache of table metadata, and answers table
 * lookups, refreshes and RDF serialization from that cache. Callers name tables as plain strings,
 * which are matched against cached QualifiedTableName values before any refresh or count call
 * reaches the cache. The nested factory builds instances either from options, by opening a
 * connection once to read catalog, dialect and default schema, or from stored RDF statements,
 * which supply those values instead of a live connection. When building fails, the factory can
 * return an unavailable instance whose catalog, schema, dialect, data source and cache are all
 * null.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.UncheckedSqlException;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcSourceMetadataCache;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.CatalogSchema;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An unavailable instance has null dialect, data source and cache; getMetadata, toRdf, toString
 * and close account for that, while the refresh, table and metadata accessors assume an available
 * source with a cache present.
 */
public class JdbcDataSource extends AbstractDataSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcDataSource.class);

    private final String mCatalog;
    private final String mDefaultSchema;
    private final VegaSqlDialect mDialect;
    private final Properties mOptions;
    private final RdbmsDataSource mDataSource;
    /**
     * Not final because replaceMetadata swaps in a whole new cache rebuilt from RDF; every reader
     * goes through this field, so the swap is visible to later lookups at once.
     */
    private JdbcSourceMetadataCache mJdbcSourceMetadataCache;

    /**
     * Builds a fresh, empty metadata cache from the same name, data source, options and dialect,
     * so table metadata is fetched from the source on demand rather than loaded from stored
     * statements.
     */
    private JdbcDataSource(String name, String catalog, String defaultSchema, VegaSqlDialect dialect, Properties options, @Nonnull RdbmsDataSource dataSource, boolean sharable, boolean available) {
        this(name, catalog, defaultSchema, dialect, options, dataSource, sharable, available, new JdbcSourceMetadataCache(name, dataSource, options, dialect));
    }

    private JdbcDataSource(String name, String catalog, String defaultSchema, VegaSqlDialect dialect, Properties options, RdbmsDataSource dataSource, boolean sharable, boolean available, JdbcSourceMetadataCache jdbcSourceMetadataCache) {
        super(name, options, sharable, available);
        mCatalog = catalog;
        mDefaultSchema = defaultSchema;
        mDialect = dialect;
        mOptions = options;
        mDataSource = dataSource;
        mJdbcSourceMetadataCache = jdbcSourceMetadataCache;
    }

    /**
     * An explicit sql.default.schema option always wins; only when it is absent is the dialect
     * asked, which may query the open connection, so the connection must still be open when this
     * is called.
     */
    public static String getDefaultSchema(VegaSqlDialect dialect, Properties properties, Connection connection) throws SQLException {
        String defaultSchemaName = properties.getProperty("sql.default.schema");

        if (defaultSchemaName == null) {
            // determine it if unspecified
            defaultSchemaName = dialect.getDefaultSchema(connection, properties);
        }

        // TODO: test whether this schema exists in the source

        return defaultSchemaName;
    }

    /**
     * Picks the dialect either from the sql.dialect option, whose value must be an exact
     * DatabasePlatform constant name or valueOf throws IllegalArgumentException, or from the
     * connection's own metadata when the option is absent.
     */
    private static VegaSqlDialect createDialect(final Connection theConnection,
                                                final Properties theOptions)
            throws SQLException {
        if (theOptions.containsKey("sql.dialect"))
            return VegaSqlDialect.create(DatabasePlatform.valueOf(theOptions.getProperty("sql.dialect")),
                                             Integer.MAX_VALUE);
        return VegaSqlDialect.create(theConnection);
    }

    /**
     * Renders statements as pretty Turtle using the prefixes in Vocab.NAMESPACES, so registry IRIs
     * print in short prefixed form.
     */
    public static String prettyPrint(Collection<Statement> statements) {
        return RDFWriters.toString(statements, RDFFormats.PRETTY_TURTLE, Vocab.NAMESPACES);
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public Set<Statement> getMetadata() {
        if (mJdbcSourceMetadataCache == null) {
            // an unavailable source has no cache: the metadata of an empty one (its name), which
            // bringing the source online puts in the new source
            final Set<Statement> statements = new HashSet<>();
            ToRdf.add(statements, getEntityName(), JdbcSourceMetadataCache.Vocab.NAME, mName);
            return statements;
        }
        return mJdbcSourceMetadataCache.toRdf(getEntityName());
    }

    /**
     * A null name refreshes the table lists of every schema from getSchemas and then the metadata
     * of every cached table; the result is true when at least one table changed.
     */
    @Override
    public boolean refreshMetadata(String tableName) {
        if (tableName == null) {
            mJdbcSourceMetadataCache.refreshTables(mCatalog, getSchemas());
            boolean updated = false; // returns true if any table is updated
            for (QualifiedTableName cachedTableName : mJdbcSourceMetadataCache.getCachedTables()) {
                // The non-short-circuit |= keeps refreshing every remaining table after the first
                // change, so all cached tables are refreshed, not just those up to the first
                // update.
                updated |= mJdbcSourceMetadataCache.refreshMetadata(cachedTableName);
            }
            return updated;
        }
        else {
            // For a named table the search widens in stages: if "orders" is currently known in
            // schema "sales", only "sales" is relisted first; if "orders" vanished from it, the
            // other configured schemas are relisted; if it was never known, all schemas are
            // relisted at once.
            Optional<QualifiedTableName> qualifiedTableName = getKnownTable(tableName);
            if (qualifiedTableName.isPresent()) {
                final String priorSchema = qualifiedTableName.get().getSchemaName();
                final Set<String> priorSchemaAsSet = Collections.singleton(priorSchema);
                mJdbcSourceMetadataCache.refreshTables(mCatalog, priorSchemaAsSet);
                // If the table is not found in the specific requested schema, look in the remaining schemas.
                qualifiedTableName = getKnownTable(tableName);
                if (!qualifiedTableName.isPresent()) {
                    // Sets.difference returns a live view, so the set of remaining schemas is
                    // whatever getSchemas gave minus the one schema already refreshed; with only
                    // the default schema configured it is empty and nothing more is listed.
                    Set<String> remainingSchemas = Sets.difference(getSchemas(), priorSchemaAsSet);
                    if (!remainingSchemas.isEmpty()) {
                        LOGGER.warn("Requested table '{}' no longer in schema '{}'. Refreshing remaining schemas.", tableName, priorSchema);
                        mJdbcSourceMetadataCache.refreshTables(mCatalog, remainingSchemas);
                    }
                }
            }
            else {
                LOGGER.warn("Requested table '{}' not found. Refreshing all known schemas.", tableName);
                // If the table is not found within a cached schema, give up and try refreshing it all.
                mJdbcSourceMetadataCache.refreshTables(mCatalog, getSchemas());
            }
            // The final lookup runs against the refreshed table lists; if the table is still not
            // found anywhere, no metadata refresh happens and false is returned.
            return getKnownTable(tableName).map(mJdbcSourceMetadataCache::refreshMetadata)
                                           .orElse(false);
        }
    }

    /**
     * Unlike refreshMetadata, this never relists tables: it only refreshes row counts of tables
     * already fully held in the cache, and a named table that is merely listed but not cached
     * yields false.
     */
    @Override
    public boolean refreshCounts(@Nullable String tableName) {
        if (tableName == null) {
            boolean updated = false; // returns true if any table is updated
            for (QualifiedTableName cachedTableName : mJdbcSourceMetadataCache.getCachedTables()) {
                updated |= mJdbcSourceMetadataCache.refreshRowCount(cachedTableName);
            }
            return updated;
        }
        else {
            return getFullyCachedTable(tableName).map(mJdbcSourceMetadataCache::refreshRowCount)
                                                 .orElse(false);
        }
    }

    /**
     * Walks the table lists of each schema from getSchemas and returns the first name match, so
     * when two schemas hold the same plain name the pick follows the set's iteration order.
     */
    private Optional<QualifiedTableName> getKnownTable(final String tableName) {
        return getSchemas().stream()
                           .flatMap(schema -> mJdbcSourceMetadataCache.getTables(mCatalog, schema).stream())
                           .filter(qtn -> tableNamesMatch(tableName, qtn))
                           .findFirst();
    }

    /**
     * Searches only tables whose full metadata is cached, which can be fewer than the tables
     * listed per schema.
     */
    private Optional<QualifiedTableName> getFullyCachedTable(final String tableName) {
        return mJdbcSourceMetadataCache.getCachedTables()
                                       .stream()
                                       .filter(qtn -> tableNamesMatch(tableName, qtn))
                                       .findFirst();
    }

    /**
     * Accepts three spellings, all compared case-sensitively: the qualify() form, a bare table
     * name when the table lies in the default schema, and "schema.table". With default schema
     * "public", "orders" in "public" matches as "orders" or "public.orders", while "orders" in
     * "sales" matches only as "sales.orders" or its qualify() form.
     */
    private boolean tableNamesMatch(final String tableName, final QualifiedTableName qualifiedTableName) {
        if (qualifiedTableName.qualify().equals(tableName))
            return true;
        if (java.util.Objects.equals(mDefaultSchema, qualifiedTableName.getSchemaName())
                && qualifiedTableName.getTableName().equals(tableName)) {
            return true;
        }
        if (qualifiedTableName.getSchemaName() != null)
            return (qualifiedTableName.getSchemaName() + "."
                    + qualifiedTableName.getTableName()).equals(tableName);
        return false;
    }

    /**
     * Replaces the whole cache with one rebuilt from the given statements, rooted at this source's
     * entity name; later lookups and refreshes see only the rebuilt cache.
     */
    @Override
    public void replaceMetadata(Collection<Statement> statements) {
        mJdbcSourceMetadataCache = JdbcSourceMetadataCache.fromRdf(mDataSource,
                                                                   mOptions,
                                                                   mDialect,
                                                                   getEntityName(),
                                                                   StatementsIndex.of(statements),
                                                                   true
        );
    }

    public Connection getConnection() {
        return getConnection(Connection.class);
    }

    public String getCatalog() {
        return mCatalog;
    }

    /**
     * Each call asks the data source for a connection and casts it, throwing ClassCastException
     * when the type does not fit; the caller owns the connection and must close it, as test does.
     */
    @Override
    public <T> T getConnection(final Class<T> clazz) {
        return clazz.cast(mDataSource.connect());
    }

    /**
     * Opens a connection and asks the driver whether it is valid, waiting at most ten seconds.
     */
    @Override
    public void test() {
        if (!isAvailable()) {
            throw new IllegalStateException("Data source " + getEntityName() + " is not available");
        }
        try (Connection aConn = getConnection()) {
            // isValid takes its timeout in seconds, so the driver gets ten seconds to answer
            // before the check counts as failed.
            if (!aConn.isValid(10)) {
                throw new IllegalStateException("The connection to data source " + getEntityName() + " is not valid");
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Unable to connect to data source " + getEntityName() + ": " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws Exception {
        // The parent's resources are released first; the data source is null for an unavailable
        // instance, so it is closed only when one was created.
        super.close();

        if (mDataSource != null)
            mDataSource.close();
    }

    /**
     * Serializes the source's common data, then catalog and default schema when they are non-null,
     * then the dialect under a per-name dialect IRI, then the metadata link and cache contents.
     */
    @Override
    public Set<Statement> toRdf() {
        final Set<Statement> statements = new HashSet<>();
        final IRI subject = getEntityName();

        addRdf(statements);
        ToRdf.addNullable(statements, subject, Vocab.CATALOG, mCatalog);
        ToRdf.addNullable(statements, subject, Vocab.DEFAULT_SCHEMA, mDefaultSchema);

        if (mDialect != null) {
            final IRI dialectIri = Vocab.iriForDialect(mName);
            ToRdf.add(statements, subject, Vocab.DIALECT, dialectIri);
            statements.addAll(mDialect.toRdf(dialectIri));
        } // else, we should not attempt to connect to the JDBC source during serialization

        final IRI metadataIri = Vocab.iriForMetadata(mName);
        // The metadata link is written even when the cache is null, so reading back finds a
        // metadata IRI in every case.
        ToRdf.add(statements, subject, Vocab.METADATA, metadataIri);
        if (mJdbcSourceMetadataCache != null) {
            statements.addAll(mJdbcSourceMetadataCache.toRdf(metadataIri));
        } // else, we should not attempt to connect to the JDBC source during serialization

        return statements;
    }

    @Override
    public IRI getType() {
        return Vocab.TYPE;
    }

    public String getDefaultSchema() {
        return mDefaultSchema;
    }

    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    /**
     * Sets.union returns a view, so a later change to the sql.schemas option is reflected the next
     * time this is called rather than fixed at construction.
     */
    public Set<String> getSchemas() {
        // The result is the default schema plus the comma-separated sql.schemas list. For example,
        // "public" with "a,b" gives {public, a, b}. Each entry is trimmed, so "a, b" yields "b".
        // A null default schema puts null in the set.
        return Sets.union(Collections.singleton(getDefaultSchema()),
                          Optional.ofNullable(mOptions.getProperty("sql.schemas"))
                                  .map(Splitter.on(",").trimResults()::split)
                                  .map(Sets::newHashSet)
                                  .map(Set.class::cast)
                                  .orElse(Collections.emptySet()));
    }

    /**
     * Delegates to the cache, which must exist; on an unavailable instance it is null.
     */
    public Collection<QualifiedTableName> getTables(String catalog, String schema) {
        return mJdbcSourceMetadataCache.getTables(catalog, schema);
    }

    public Collection<QualifiedTableName> getTables(CatalogSchema theCatalogSchema) {
        return getTables(theCatalogSchema.getCatalog(), theCatalogSchema.getSchema());
    }

    public JdbcTableMetadata getTableMetadata(final QualifiedTableName theQualifiedTableName) {
        return mJdbcSourceMetadataCache.getTableMetadata(theQualifiedTableName);
    }

    public Set<Set<String>> getUniqueKeySets(final QualifiedTableName theQualifiedTableName) {
        return mJdbcSourceMetadataCache.getUniqueKeySets(theQualifiedTableName);
    }

    @Override
    public String toString() {
        // The dialect is read only when the source is available, because an unavailable instance
        // has a null dialect.
        return (mAvailable ? mDialect.getDb().toString() : "Unavailable") + " JdbcDataSource: " + new DataSourceInfo(getEntityName(), mSharable, mAvailable, getType().toString()).toString();
    }

    /**
     * IRIs under which toRdf writes a JDBC source and fromRdf reads it back; renaming any of them
     * stops statements stored earlier from being found.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "JdbcDataSource");

        public static final IRI CATALOG = Values.iri(NS, "catalog");

        public static final IRI DEFAULT_SCHEMA = Values.iri(NS, "defaultSchema");

        public static final IRI DIALECT = Values.iri(NS, "dialect");

        public static IRI iriForDialect(String name) {
            return Values.iri("http://system.drasator.com/registry/dataSource/dialect/", name);
        }

        public static final IRI METADATA = Values.iri(NS, "metadata");

        public static IRI iriForMetadata(String name) {
            return Values.iri("http://system.drasator.com/registry/metadata/", name);
        }

        /**
         * Prefix table used by prettyPrint so that registry, dialect, table and column IRIs print
         * in short form.
         */
        public static final NamespacesImpl NAMESPACES = new NamespacesImpl()
                .addAll(Namespaces.EXTENDED)
                .add(Values.namespace("reg", "http://system.drasator.com/registry/"))
                .add(Values.namespace("md", "http://system.drasator.com/registry/metadata/"))
                .add(Values.namespace("ds", "http://system.drasator.com/registry/dataSource/"))
                .add(Values.namespace("dialect", "http://system.drasator.com/registry/dataSource/dialect/"))
                .add(Values.namespace("sdialect", "http://system.drasator.com/registry/vegaSqlDialect/"))
                .add(Values.namespace("sqlcase", "http://system.drasator.com/registry/vegaSqlDialect/casing/"))
                .add(Values.namespace("sqldb", "http://system.drasator.com/registry/vegaSqlDialect/db/"))
                .add(Values.namespace("sqlnullc", "http://system.drasator.com/registry/vegaSqlDialect/nullCollation/"))
                .add(Values.namespace("sqldbprd", "http://system.drasator.com/registry/vegaSqlDialect/databaseProduct/"))
                .add(Values.namespace("jdbcds", Vocab.NS))
                .add(Values.namespace("qt", "http://system.drasator.com/registry/jdbcDataSource/table/"))
                .add(Values.namespace("qtdef", "http://system.drasator.com/registry/jdbcDataSource/table/table#"))
                .add(Values.namespace("jdbcmd", "http://system.drasator.com/registry/jdbcDataSourceMetadata/"))
                .add(Values.namespace("tblmd", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/"))
                .add(Values.namespace("tbldef", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/table#"))
                .add(Values.namespace("tbl", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/table/"))
                .add(Values.namespace("tbltype", "http://system.drasator.com/registry/jdbcDataSource/table/tableType/"))
                .add(Values.namespace("coldef", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/column#"))
                .add(Values.namespace("col", "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/column/"))
                ;
    }

    /**
     * Builds JdbcDataSource instances from options holding jdbc.url or from stored RDF, adding a
     * CData OEM key to the options only while the underlying data source is created.
     */
    public static class JdbcDataSourceFactory implements DataSourceFactory {

        @Nullable
        private final PasswordFile mPwdFile;
        /**
         * Adds the Cdata license key to the data source options if appropriate
         */
        private CdataLicense mCdataLicense;

        /**
         * Leaves both the password file and the CData license null, so createRdbmsDataSource then
         * adds no license key to the options.
         */
        public JdbcDataSourceFactory() {
            mPwdFile = null;
        }

        @Inject
        public JdbcDataSourceFactory(@Named("service.pwdfile") PasswordFile thePwdFile,
                                     final CdataLicense theCdataLicense) {
            mPwdFile = thePwdFile;
            mCdataLicense = theCdataLicense;
        }

        @Override
        public IRI loadsEntitiesOfType() {
            return Vocab.TYPE;
        }

        @Override
        public boolean canCreate(Properties options) {
            return options.containsKey("jdbc.url");
        }

        /**
         * SQL failures reach this catch as unchecked exceptions because the inner create wraps
         * them. The opened data source is closed with any close error recorded as suppressed, then
         * either an unavailable instance is returned, if the options allow it, or the original
         * exception is rethrown.
         */
        @Override
        public JdbcDataSource create(final String name,
                                     final Properties options,
                                     final boolean sharable) {
            RdbmsDataSource dataSource = null;
            try {
                dataSource = createRdbmsDataSource(options);
                return create(name, options, dataSource, sharable);
            }
            catch (RuntimeException e) {
                if (dataSource != null)
                    try {
                        dataSource.close();
                    }
                    catch (final Exception theE) {
                        e.addSuppressed(theE);
                    }
                if (VirtualGraphOptions.isAllowUnavailable(options))
                    return createUnavailable(new Prototype(name, sharable, false, options), e);
                else
                    throw e;
            }
        }

        /**
         * Logs the cause and builds an instance holding only name, options and sharable flag;
         * every connection-derived field, the data source and the cache are null.
         */
        public static JdbcDataSource createUnavailable(Prototype prototype, RuntimeException e) {
            LOGGER.warn("Failed to initialize data source " + prototype.name + ". Marking unavailable.", e);
            return new JdbcDataSource(prototype.name, null, null, null, prototype.options, null, prototype.sharable, false, null);
        }

        private JdbcDataSource create(final String name,
                                      final Properties options,
                                      final RdbmsDataSource dataSource,
                                      final boolean sharable) {
            // The connection is opened only to read catalog, dialect and default schema and is
            // closed by try-with-resources before returning, while the data source itself stays
            // open inside the new instance.
            try (final Connection connection = dataSource.connect();) {
                final String catalog = connection.getCatalog();
                final VegaSqlDialect dialect = createDialect(connection, options);
                final String defaultSchema = getDefaultSchema(dialect, options, connection);
                return new JdbcDataSource(name, catalog, defaultSchema, dialect, options, dataSource, sharable, true);
            }
            catch (SQLException | RuntimeException e) {
                // throwIfUnchecked rethrows every RuntimeException, so the cast below is reached
                // only for a SQLException.
                Throwables.throwIfUnchecked(e);
                throw new UncheckedSqlException((SQLException) e);
            }
        }

        /**
         * The options are changed in place: the decrypted license key is added just before
         * creation and removed in the finally block even when creation fails, so the options kept
         * by the instance and returned by getOptions no longer hold it.
         */
        private RdbmsDataSource createRdbmsDataSource(final Properties options) {
            try {
                if (mCdataLicense != null)
                    mCdataLicense.addLicenseKey(options);
                return RdbmsDataSource.create(options, mPwdFile);
            }
            finally {
                CdataLicense.removeLicenseKey(options);
            }
        }

        /**
         * Accepts no dependencies. A source stored as unavailable is built anew from its options,
         * which may again end unavailable. A stored available source takes catalog, schema,
         * dialect and table metadata from the statements instead of asking the source.
         */
        @Override
        public JdbcDataSource fromRdf(final IRI entityName,
                                      final StatementsIndex statements,
                                      final Set<ToRdf> deps) {
            Preconditions.checkArgument(deps.isEmpty());
            final Prototype prototype = DataSourceFactory.Prototype.fromRdf(entityName, statements);
            if (!prototype.available)
                return create(prototype.name, prototype.options, prototype.sharable);
            // lookupNullableString is used so that an absent catalog or schema becomes null rather
            // than an error, matching toRdf, which skips null values.
            String catalog = statements.lookupNullableString(entityName, Vocab.CATALOG);
            // The catalog and the default schema may both be absent.
            String defaultSchema = statements.lookupNullableString(entityName, Vocab.DEFAULT_SCHEMA);
            IRI dialectIri = statements.lookupIri(entityName, Vocab.DIALECT);
            VegaSqlDialect dialect = VegaSqlDialect.Loader.fromRdf(dialectIri, statements);
            IRI metadataIri = statements.lookupIri(entityName, Vocab.METADATA);
            // An exception here propagates as is, without the unavailable fallback that create
            // applies.
            RdbmsDataSource dataSource = createRdbmsDataSource(prototype.options);
            final JdbcSourceMetadataCache jdbcSourceMetadataCache;
            try {
                jdbcSourceMetadataCache = JdbcSourceMetadataCache
                    .fromRdf(dataSource, prototype.options, dialect, metadataIri, statements, false);
            }
            catch (RuntimeException e) {
                // The data source is closed with any close error attached as suppressed to the
                // original exception, which is then rethrown rather than turned into an
                // unavailable source.
                AutoCloser.closeSuppressedBy(e, dataSource::close);
                throw e;
            }
            try {
                return new JdbcDataSource(prototype.name, catalog, defaultSchema, dialect, prototype.options, dataSource, prototype.sharable, true, jdbcSourceMetadataCache);
            }
            catch (RuntimeException e) {
                AutoCloser.closeSuppressedBy(e, dataSource::close);
                // A failure in the constructor closes the data source and yields an unavailable
                // instance instead of propagating, unlike a failure while rebuilding the metadata
                // cache just above.
                return createUnavailable(prototype, e);
            }
        }
    }
}

/*
 * Keeps every virtual graph and data source in two in-memory maps keyed by entity IRI, writes each
 * change to a persistent registry, and keeps per-graph sets of mapped predicates and rdf:type
 * class maps. Construction runs syncCache, which clears all state, migrates legacy mapping records
 * into the graph-plus-data-source form, and then reloads data sources before graphs from the
 * persistent registry. Replacing a data source rebuilds each dependent graph through addGraph with
 * overwrite, and a replaced entity is closed only after its successor is stored. A private data
 * source shares its local name with its one graph and is removed with it, while a shared one can
 * serve several graphs and outlives them. A nested measurer publishes per-graph and total
 * estimated triple counts as gauges.
 */
package com.selrobex.drasator.virtual;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.PersistentRegistry;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drasator.common.metrics.Metrics;
import com.drasator.metrics.KGMetrics;
import com.drasator.metrics.PeriodicInstanceMeasurer;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * A basic registry which keeps all virtual graphs in memory. Not thread safe for concurrent mutations.
 */
@Singleton
public class DefaultVirtualGraphRegistry implements VirtualGraphRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVirtualGraphRegistry.class);

    /**
     * Candidate graph factories; findVgFactory picks the first one whose canCreate accepts a data
     * source.
     */
    private final Set<VirtualGraphFactory> mVgFactories;
    /**
     * Candidate data source factories, matched against options by findDsFactory; syncCache also
     * asks each one which entity type it loads from the registry.
     */
    private final Set<DataSourceFactory> mDsFactories;
    /**
     * Live graphs keyed by their entity IRI, as built by VirtualGraph.term(name);
     * saveVgInRuntimeCache is the only place that adds to it.
     */
    private final Map<IRI, ExtendedVirtualGraph> mGraphs;
    /**
     * Live data sources keyed by DataSource.term(name); a graph holds the IRI of its source, and
     * getDataSource resolves it here.
     */
    private final Map<IRI, DataSource> mDataSources;

    /**
     * Read only by upgradeLegacyMappingsStore during syncCache; each record is deleted from it
     * once it has been migrated.
     */
    @Deprecated
    private final MappingsStore mLegacyMappingsStore;

    /**
     * Persisted registry for storing the virtual graph definitions.
     */
    private final PersistentRegistry mRegistry;

    /**
     * Map of virtual graph URIs and the mapped predicates for that graph.
     */
    private final Map<IRI, Set<PrimitiveTermMap>> mPredicateMaps = new HashMap<>();

    /**
     * Map of virtual graph URIS and the mapped classes for that graph.
     */
    private final Map<IRI, Set<PrimitiveTermMap>> mClassObjectMaps = new HashMap<>();

    /**
     * Create a new virtual graph registry.
     *
     * @param theLegacyMappingsStore the store containing the registered {@link VirtualGraph}s (backward compat)
     * @param theRegistry            the persistent registry of virtual graph and data source definitions
     */
    @Inject
    public DefaultVirtualGraphRegistry(final MappingsStore theLegacyMappingsStore, final PersistentRegistry theRegistry,
                                       final Set<VirtualGraphFactory> vgFactories, final Set<DataSourceFactory> dsFactories) {
        // The maps must exist before syncCache runs below, because syncCache starts by calling
        // close, which clears them.
        mLegacyMappingsStore = theLegacyMappingsStore;
        mRegistry = theRegistry;
        mVgFactories = vgFactories;
        mDsFactories = dsFactories;
        mGraphs = Maps.newHashMap();
        mDataSources = Maps.newHashMap();

        // Runs before syncCache, so it has happened before any graph is built or loaded.
        Calcite.initializeCharset();

        // Fills the registry as part of construction, so the singleton is already populated when
        // it is injected.
        syncCache();
    }

    /**
     * The external compute service (e.g. Databricks) when its module is loaded, else null.
     */
    @Nullable
    private ExternalCompute mExternalCompute;

    /**
     * Optional injection: when no binding exists the setter is never called and the field stays
     * null.
     */
    @Inject(optional = true)
    void setExternalCompute(final ExternalCompute theExternalCompute) {
        mExternalCompute = theExternalCompute;
    }

    /**
     * The external compute service that materializes virtual graphs on a compute data source's cluster.
     */
    public ExternalCompute getExternalCompute() {
        // Fails fast instead of returning null, so callers need no null check of their own.
        if (mExternalCompute == null) {
            throw new IllegalStateException("No external compute service is configured");
        }
        return mExternalCompute;
    }

    @Override
    public Collection<String> getGraphNames() {
        // Returns the full IRI strings of the graphs, not their local names.
        return mGraphs.keySet()
            .stream()
            .map(Object::toString)
            .collect(toSet());
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        // Builds one info object per live graph, in the map's iteration order, which carries no
        // meaning.
        return mGraphs.values()
            .stream()
            .map(VirtualGraphInfo::toVirtualGraphInfo)
            .collect(toList());
    }

    @Override
    public ExtendedVirtualGraph getGraph(final IRI theIRI) {
        // Returns null for an unknown IRI; many callers below dereference the result without
        // checking.
        return mGraphs.get(theIRI);
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(final IRI theIRI) {
        return VirtualGraphInfo.toVirtualGraphInfo(getGraph(theIRI));
    }

    @Override
    public Properties getVirtualGraphOptions(final IRI theIRI) {
        final VirtualGraph virtualGraph = mGraphs.get(theIRI);
        // Null means no such graph is registered, not that the graph has no options.
        return (virtualGraph == null) ? null : virtualGraph.getOptions();
    }

    @Override
    public String getMappingsSms2(final IRI theIRI, final Namespaces theNamespaces) {
        final ExtendedVirtualGraph virtualGraph = mGraphs.get(theIRI);
        // Renders the mappings in SMS2 syntax using the caller's namespace prefixes; null when the
        // graph is unknown.
        return (virtualGraph == null) ? null : virtualGraph.getMappingsSms2(theNamespaces);
    }

    @Override
    public Set<Statement> getMappings(final IRI theIRI) {
        final VirtualGraph virtualGraph = mGraphs.get(theIRI);
        // Null for an unknown graph, so callers can tell a missing graph apart from one with an
        // empty mapping set.
        return (virtualGraph == null) ? null : virtualGraph.getMappings();
    }

    @Override
    public StatementSource getStatementSource(final IRI theIRI, final ConnectableIndexConnection idxConn, final Kernel kernel) {
        // The graph builds the source from the kernel and the index connection; this method does
        // no lookup of its own.
        return (getGraph(theIRI)).getStatementSource(kernel, idxConn);
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedPredicates() {
        // Merges the per-graph sets into one set, so a predicate map that appears in several
        // graphs is returned once.
        return mPredicateMaps.values()
                .stream()
                .flatMap(Set::stream)
                .collect(toSet());
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedClasses() {
        // Same merge as getAllMappedPredicates, over the rdf:type object maps collected by
        // saveVgInRuntimeCache.
        return mClassObjectMaps.values()
                .stream()
                .flatMap(Set::stream)
                .collect(toSet());
    }

    @Override
    public boolean removeGraph(final String vgName) {
        // Turns the plain name into the same IRI form that mGraphs is keyed by.
        final IRI vgIri = VirtualGraph.term(vgName);

        // The graph leaves the live map first, so it disappears from lookups even if the
        // persistent removal below fails.
        ExtendedVirtualGraph aRemoved = mGraphs.remove(vgIri);

        // A name that is not registered changes nothing and returns false.
        if (aRemoved != null) {
            // A failure in the persistent registry is only logged; the finally block still closes
            // the removed graph.
            try {
                mRegistry.remove(vgIri);
            } catch (Exception e) {
                LOGGER.error("Error while removing virtual graph '{}' from store", vgName, e);
            } finally {
                closeEntity(aRemoved);
            }
            // Drops the cached predicate and class maps, so getAllMappedPredicates and
            // getAllMappedClasses stop reporting this graph.
            mPredicateMaps.remove(vgIri);
            mClassObjectMaps.remove(vgIri);

            // A private data source belongs to this one graph and is removed and closed with it; a
            // shared source stays for its other graphs.
            final IRI sourceIri = aRemoved.getDataSourceIri();
            final DataSource dataSource = getDataSource(sourceIri);
            if (!dataSource.isSharable()) {
                removeDataSource(dataSource);
            }
        }

        return aRemoved != null;
    }

    @Override
    public void online(final String vgName) {
        // Brings an unavailable graph back online by rebuilding it, and its data source if needed,
        // without the unavailability flags.
        final IRI vgIri = VirtualGraph.term(vgName);

        ExtendedVirtualGraph aVg = mGraphs.get(vgIri);
        // Unknown names raise IllegalArgumentException, while graphs that are already online raise
        // IllegalStateException.
        if (aVg == null) {
            throw new IllegalArgumentException("There is no virtual graph for " + vgName);
        }

        if (aVg.isAvailable()) {
            throw new IllegalStateException("Virtual graph '" + vgName + "' is already online");
        }

        // remove unavailability options like unavailable.allow etc.
        final IRI dsIri = aVg.getDataSourceIri();
        // Both flags are set to false rather than removed, so that a replacement data source is
        // built in strict mode and fails if it still cannot connect.
        final String dsName = dsIri.localName();
        // checkNotNull turns a missing data source into an exception carrying the formatted name.
        final Properties dsProps = PropertiesBuilder.create(Preconditions.checkNotNull(getDataSourceOptions(dsIri),
                        "There is no data source with name '%s'", dsName))
                .set("unavailable.allow", "false")
                .set("unavailable.force", "false")
                .build();

        // let's create the new vg and data source
        final DataSource oldSource = mDataSources.get(dsIri);
        final DataSource newSource;
        // An available source is reused as it is; otherwise a fresh one is created from the
        // cleaned options and takes over the old one's stored metadata, so table definitions are
        // not lost.
        if (oldSource.isAvailable()) {
            newSource = oldSource;
        } else {
            // Keeps the prior shared or private status of the data source.
            newSource = createDataSource(dsName, dsProps, getDataSourceInfo(dsIri).isSharable());
            newSource.replaceMetadata(oldSource.getMetadata());
        }

        // The graph's own options lose both flags entirely, so the rebuilt graph falls back to the
        // default behaviour for an unreachable source.
        final Properties vgProps = PropertiesBuilder
                .create(aVg.getOptions())
                .remove("unavailable.allow")
                .remove("unavailable.force")
                .build();
        // Rebuilds the graph from its saved mappings text and database, bound to the new or reused
        // source.
        aVg = createVirtualGraph(vgProps, vgName, newSource, aVg.getDatabase(), aVg.getMetadata().getMappingsString());

        // Replacing the cache entry also closes the previous graph instance.
        saveVgInRuntimeCache(aVg);
        // The cache is updated before the disk write, so a failed persist leaves the live map
        // holding the online graph and the exception reaches the caller.
        saveToDisk(aVg);

        // if data source changed
        if (newSource != oldSource) {
            // save new data source
            mDataSources.put(dsIri, newSource);
            // Persists the replacement source under the same IRI.
            saveToDisk(newSource);

            // holy moly, if new data source was created, we must refresh all dependent virtual graphs
            final Set<String> dependentVgs = Sets.difference(getDependentGraphNames(dsName), Collections.singleton(vgName));
            // Example: if graphs a, b and c use the source and a is onlined, only b and c are
            // refreshed here.
            for (final String dependentName : dependentVgs) {
                // refreshVg forces unavailable.allow on, so one failing dependent does not stop
                // the others from being rebuilt.
                refreshVg(dependentName);
            }

            // release resources for the old data source
            closeEntity(oldSource);
        }
    }

    @Override
    public void addGraph(final String name, final @Nullable Set<Statement> metadata, final String database,
                         final String optionsString, final String mappings, final boolean overwrite) {
        // Checked before any data source is touched, so a refused overwrite leaves the registry
        // unchanged.
        checkGraphOverwriteRules(name, getDatabaseNameWithDefault(database), overwrite);

        // DataSource may equal VG name, search for the data source with the VG name
        final IRI dsIri = DataSource.term(name);

        // A shared data source under this name blocks the call, because a private source cannot
        // take its name.
        DataSource priorSource = mDataSources.get(dsIri);
        if (priorSource != null) {
            if (priorSource.isSharable()) {
                throw new IllegalArgumentException("A public data source already exists with name '" + name + "'");
            } else if (!overwrite) { // private data source without overwrite - must remove the resources from last version, can’t be sure its metadata match
                LOGGER.warn("Removing private data source for virtual graph " + name);
                // Removal also deletes the source from the persistent registry and closes it.
                removeDataSource(priorSource);
                priorSource = null;
            }
        }

        // at this point, we create a new private data source or override a prior private one

        addDataSourceWithoutClosingPrior(name, PropertiesBuilder.propertiesFromString(optionsString), dsIri, false);
        try {
            final DataSource createdSource = getDataSource(dsIri);
            // Runs the overwrite check a second time and fails if the data source is private under
            // a different name, which cannot happen here since both names match.
            final ExtendedVirtualGraph newGraph = addGraphInternal(name, createdSource, metadata, database, optionsString, mappings, overwrite);
            // The source is saved again after addGraphInternal because metadata may have been
            // replaced on it.
            saveToDisk(createdSource);
            saveToDisk(newGraph);

            if (priorSource != null) {
                // Closed only after the new source and graph are both stored and persisted.
                closeEntity(priorSource);
            }
        } catch (RuntimeException e) {
            // Rollback: remove the new source from the map and the store, then put back and
            // persist the prior one, so that the registry looks as it did before the call.
            try {
                // let's fix up the state
                final DataSource createdSource = mDataSources.get(dsIri);
                // When the map still holds the prior source, removing it would close the very
                // source being restored, so nothing is done.
                if (createdSource != priorSource) { // closing could be issued, don’t close again
                    removeDataSource(createdSource);
                    if (priorSource != null) { // undo damage, restore previous state
                        mDataSources.put(dsIri, priorSource);
                        saveToDisk(priorSource);
                    }
                }
            } catch (RuntimeException removeEx) {
                // A cleanup failure is attached to the original exception rather than replacing
                // it.
                e.addSuppressed(removeEx);
            }

            // Rethrows the original error after the best-effort rollback.
            throw e;
        }
    }

    @Override
    public void addGraph(final String graphName, @Nonnull final String dataSourceName, final @Nullable Set<Statement> metadata,
                         final String database, final String optionsString, final String mappings,
                         final boolean overwrite) throws DrasatorException {
        // Binds the graph to an existing data source by name; an unknown name raises
        // IllegalArgumentException from getDataSource.
        final DataSource dataSource = getDataSource(DataSource.term(dataSourceName));
        // No rollback happens here, because the data source existed before the call and is not
        // replaced.
        final ExtendedVirtualGraph newGraph = addGraphInternal(graphName, dataSource, metadata, database, optionsString, mappings, overwrite);
        // The data source is persisted again because addGraphInternal may have replaced its
        // metadata.
        saveToDisk(dataSource);
        saveToDisk(newGraph);
    }

    private ExtendedVirtualGraph addGraphInternal(final String graphName, final DataSource dataSource, final Set<Statement> metadata, final String database,
                                                  final String optionsString, final String mappings, final boolean overwrite) {
        // Null database becomes "*" before both the overwrite check and graph creation, so stored
        // graphs never hold a null database.
        final String databaseWithDefault = getDatabaseNameWithDefault(database);

        // Repeated here so the data-source overload of addGraph is checked too.
        checkGraphOverwriteRules(graphName, databaseWithDefault, overwrite);

        final String dsName = dataSource.getEntityName().localName();
        // A private source may serve only the graph of the same name; for example, graph "sales"
        // cannot use private source "orders".
        if (!dataSource.isSharable() && !dsName.equals(graphName)) {
            throw new DrasatorException("'" + dsName + "' is a private data source");
        }

        // Null keeps the data source's current metadata; a non-null set replaces it wholesale and
        // persists it.
        if (metadata != null) {
            replaceDataSourceMetadata(dataSource.getEntityName(), metadata);
        }

        // The graph options are parsed from their string form here; creation failures surface as
        // DrasatorException.
        final ExtendedVirtualGraph newGraph = createVirtualGraph(PropertiesBuilder.propertiesFromString(optionsString), graphName, dataSource, databaseWithDefault, mappings);
        // Caching also closes any graph this one overwrites and refreshes the predicate and class
        // maps.
        saveVgInRuntimeCache(newGraph);
        return newGraph;
    }

    /**
     * Returns "*" (all databases) if database is null, the given database otherwise.
     */
    public String getDatabaseNameWithDefault(final String database) {
        // Example: addGraph with database null stores "*", which checkGraphOverwriteRules treats
        // as shared by all databases.
        return database == null ? "*" : database;
    }

    private void checkGraphOverwriteRules(final String graphName, @Nonnull final String database, final boolean overwrite) throws DrasatorException {
        // Passes silently when no graph of this name exists; otherwise overwrite must be true and
        // the database must match.
        final IRI graphIri = VirtualGraph.term(graphName);

        // early sanity check
        final ExtendedVirtualGraph priorGraph = mGraphs.get(graphIri);
        if (priorGraph != null) {
            if (!overwrite) {
                throw new IllegalArgumentException("Virtual graph '" + graphName + "' already exists");
            } else {
                final String priorDb = priorGraph.getDatabase();
                // Example: a prior graph on "*" overwritten for database "sales" fails with the
                // message that it is already shared by all databases.
                if (!priorDb.equals(database)) {
                    throw new IllegalArgumentException("Virtual graph " + graphName + " is already "
                            + (priorDb.equals("*") ? "shared by all databases" : "used by database " + priorDb));
                }
            }
        }
    }

    @Override
    public DataSource getDataSource(final IRI dsIri) {
        // Unlike the other lookups, an unknown IRI raises IllegalArgumentException instead of
        // returning null.
        final DataSource dataSource = mDataSources.get(dsIri);
        if (dataSource == null) {
            throw new IllegalArgumentException("There is no data source with name '" + dsIri.localName() + "'");
        }
        return dataSource;
    }

    /**
     * Both unchecked exceptions and IndexException surface as DrasatorException naming the entity.
     */
    public void saveToDisk(final ToRdf newThing) {
        try {
            // The registry stores each entity through its RDF form, so data sources and graphs
            // share one path.
            mRegistry.add(newThing);
        } catch (RuntimeException | IndexException e) {
            // Both unchecked failures and IndexException reach the caller as a DrasatorException
            // that names the entity's class and IRI.
            throw new DrasatorException("Cannot persist " + newThing.getClass() + " " + newThing.getEntityName(), e);
        }
    }

    @Override
    public String getOriginalMappingsString(final String name) {
        // Returns the mappings text kept in the graph's metadata, which is what online, refreshVg
        // and refresh feed back in when they rebuild a graph.
        return getGraph(VirtualGraph.term(name)).getMetadata().getMappingsString();
    }

    @Override
    public boolean contains(IRI theURI) {
        // Looks up by full IRI; plain names must be turned into IRIs with VirtualGraph.term first.
        return mGraphs.containsKey(theURI);
    }

    @Override
    public int size() {
        // Counts graphs only; data sources are not included.
        return mGraphs.size();
    }

    @Override
    public void close() {
        // Graphs are closed before the data sources they use.
        mGraphs.values().forEach(DefaultVirtualGraphRegistry::closeEntity);
        mGraphs.clear();
        mPredicateMaps.clear();
        mClassObjectMaps.clear();
        // Each close failure is logged by closeEntity, so every entity still gets its turn.
        mDataSources.values().forEach(DefaultVirtualGraphRegistry::closeEntity);
        mDataSources.clear();
        // Only the persistent registry's cache is cleared; the stored definitions stay, which lets
        // syncCache reload them.
        mRegistry.clearCache();
    }

    /**
     * The bound accepts both graphs and data sources, and uses ToRdf to name the entity in the
     * warning.
     */
    private static <Entity extends ToRdf & AutoCloseable> void closeEntity(final Entity e) {
        try {
            // Errors are logged and swallowed so that the cleanup loops and rollbacks calling this
            // method keep going.
            e.close();
        } catch (Exception ex) {
            LOGGER.warn("Failed to close '{}'", e.getEntityName(), ex);
        }
    }

    @Override
    public void syncCache() {
        // Safe to call again on a live registry because it starts from an empty state.
        LOGGER.info("Initializing virtual graph registry");

        // close and clear in case this needs to be reinitialized
        close();

        // Migration runs before loading, so the graphs and data sources it persists are also
        // picked up by the loading passes below.
        upgradeLegacyMappingsStore();

        // Data sources are loaded before graphs, so mDataSources is filled before any graph enters
        // the cache.
        mDsFactories.stream()
            .map(Loader::loadsEntitiesOfType)
            .flatMap(mRegistry::getAllOfType)
            .map(this::loadFromRegistry)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(DataSource.class::cast)
            .forEach(ds -> {
                // A plain put; an entry already added by the legacy upgrade is replaced without
                // being closed.
                final DataSource source = mDataSources.put(ds.getEntityName(), ds);
            });

        // Each graph factory names the entity type it loads; entries that fail to load are skipped
        // with a warning instead of aborting startup.
        mVgFactories.stream()
            .map(Loader::loadsEntitiesOfType)
            .flatMap(mRegistry::getAllOfType)
            .map(this::loadFromRegistry)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(ExtendedVirtualGraph.class::cast)
            .forEach(vg -> saveVgInRuntimeCache(vg));

        // The count covers graphs only.
        LOGGER.info("Loaded virtual graph registry with {} entries", size());
    }

    /**
     * Wraps lookup failures into an empty Optional, so one broken definition cannot stop
     * syncCache.
     */
    private Optional<ToRdf> loadFromRegistry(final IRI iri) {
        try {
            // Optional.of throws if the registry returns null, and that is not caught here.
            return Optional.of(mRegistry.get(iri));
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to load '{}' from registry", iri, e);
            return Optional.empty();
        }
    }

    /**
     * Moves each legacy record into a graph plus a data source; records with identical options
     * share one data source.
     */
    private void upgradeLegacyMappingsStore() {
        try {
            // Groups by the parsed Properties object, so records whose option strings list the
            // same entries in a different order still land in one group.
            final Map<Properties, Set<MappingsStore.RegistryRecord>> vgsIndexedByProperties = mLegacyMappingsStore.getMappings().stream()
                .collect(groupingBy(record -> PropertiesBuilder.propertiesFromString(record.getProperties()), toSet()));

            // Removal failures are only logged, so a migrated graph may stay in the legacy store
            // and be seen again at the next start.
            final Consumer<String> removeVgFromLegacyMappingsStore = vgName -> {
                try {
                    mLegacyMappingsStore.remove(VirtualGraph.term(vgName));
                } catch (Exception ex) {
                    LOGGER.warn("Failed to remove virtual graph " + vgName + " from legacy mappings store", ex);
                }
            };

            // A null data source name means this graph gets its own private data source; otherwise
            // it uses the named shared one.
            final BiConsumer<String, MappingsStore.RegistryRecord> migrateVg = (dataSourceName, record) -> {
                try {
                    final Properties props = PropertiesBuilder.propertiesFromString(record.getProperties());
                    // Forcing unavailable.allow lets a graph whose backend is unreachable at
                    // startup still be registered, so it can be onlined later.
                    props.setProperty("unavailable.allow", "true");
                    props.remove("unavailable.force");
                    final String allowUnavailableProps = PropertiesBuilder.propertiesToString(props);
                    if (dataSourceName == null) {
                        // create the new format of vg with a new datasource
                        addGraph(record.getName(), record.getDatabase(), allowUnavailableProps, record.getMappings(), false);
                    } else {
                        // create the new format of vg with an existing datasource
                        addGraph(record.getName(), dataSourceName, record.getDatabase(), allowUnavailableProps, record.getMappings(), false);
                    }
                    // let’s remove the old vg, so that it won’t be recreated twice at server start
                    removeVgFromLegacyMappingsStore.accept(record.getName());
                } catch (Exception ex) {
                    LOGGER.warn("Failed to initialize virtual graph " + record.getName()
                            + ". This virtual graph definition will remain in the legacy mappings store. Upgrade will be attempted again at next server start.", ex);
                }
            };

            // create new vg and datasource
            vgsIndexedByProperties.forEach((props, vgs) -> {
                // A group of one needs no shared data source.
                if (vgs.size() == 1) {  // single vg, let’s not bother to scan data sources, maybe it has changed between restarts
                    // getLast on a one-element set simply yields its only record.
                    final MappingsStore.RegistryRecord record = Iterables.getLast(vgs);
                    migrateVg.accept(null, record);
                } else {  // share the data source instance between vgs
                    // Picks the first unused shared-data-source-N name; for example, if -1 and -2
                    // exist the loop stops at -3.
                    int counter = 1;
                    String dataSourceName = "shared-data-source-" + counter;
                    while (mDataSources.containsKey(DataSource.term(dataSourceName))) {
                        dataSourceName = "shared-data-source-" + ++counter;
                    }
                    final String finalDataSourceName = dataSourceName; // to make it final :-/
                    try {
                        // If this shared source cannot be created, none of the group's graphs is
                        // migrated and all stay in the legacy store.
                        addDataSource(dataSourceName, props, false, false);
                        // Each graph is migrated on its own; a failure in one is logged inside
                        // migrateVg and does not stop the rest.
                        vgs.forEach(record -> migrateVg.accept(finalDataSourceName, record));
                    } catch (Exception ex) {
                        final String names = vgs.stream().map(MappingsStore.RegistryRecord::getName).collect(joining(", "));
                        LOGGER.warn("Failed to create shared data source. The following VGs will remain in the legacy" +
                                "mappings store. Initialization will be attempted again at next server start. " + names);
                    }
                }
            });
        } catch (IndexException theE) {
            // Failure to read the legacy store skips migration entirely; the exception itself is
            // not logged.
            LOGGER.warn("Failed to read virtual graph definitions from legacy mappings store");
        }
    }

    private VirtualGraphFactory findVgFactory(final DataSource dataSource) {
        // Returns the first factory, in the set's iteration order, whose canCreate accepts the
        // source.
        return mVgFactories.stream()
                .filter(fact -> fact.canCreate(dataSource))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to determine virtual graph type. Expecting an option such as " +
                        "jdbc.url, mongodb.uri, cassandra.contact.point, elasticsearch.rest.urls or sparql.url."));
    }

    private DataSourceFactory findDsFactory(final Properties options) {
        // Same rule as findVgFactory, but matched on the raw options before any data source
        // exists.
        return mDsFactories.stream()
                .filter(fact -> fact.canCreate(options))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to determine data source type. Expecting an option such as " +
                        "jdbc.url, mongodb.uri, cassandra.contact.point, elasticsearch.rest.urls or sparql.url."));
    }

    /**
     * Create a virtual graph with the provided options, name and mappings.
     *
     * @param options     the resulting options
     * @param name        the resulting name
     * @param dataSource  the resulting data source
     * @param mappingsStr the resulting mappings
     * @return the virtual graph instance
     */
    private ExtendedVirtualGraph createVirtualGraph(final Properties options, final String name, final DataSource dataSource,
                                                    final String db, final String mappingsStr) {
        // This outer layer also covers the factory lookup, whose IllegalArgumentException passes
        // through unchanged.
        try {
            final VirtualGraphFactory vgFactory = findVgFactory(dataSource);
            return createVirtualGraph(name, dataSource, db, options, mappingsStr, vgFactory);
        } catch (Exception e) {
            // Unchecked exceptions and DrasatorException pass through unchanged. Any other checked
            // exception is wrapped in DrasatorException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private ExtendedVirtualGraph createVirtualGraph(final String name, final DataSource dataSource, final String db,
                                                    final Properties options, final String mappingsStr, final VirtualGraphFactory vgFactory) {
        // Factory failures are logged with the graph name and then rethrown with the same
        // unchecked or DrasatorException rule.
        try {
            return vgFactory.create(name,
                    dataSource,
                    db,
                    options,
                    mappingsStr);
        } catch (Exception e) {
            LOGGER.error("Cannot initialize virtual graph " + name, e);
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Stores or replaces a graph and, when it is available, rebuilds its predicate and class map
     * sets from its triples maps.
     */
    private void saveVgInRuntimeCache(final ExtendedVirtualGraph vg) {
        final IRI iri = vg.getEntityName();
        // An overwritten instance is closed right away, since nothing else in the registry refers
        // to it.
        final ExtendedVirtualGraph priorGraph = mGraphs.put(iri, vg);
        if (priorGraph != null) {
            closeEntity(priorGraph);
        }
        // For an unavailable graph the map sets are not written, so no new predicates or classes
        // appear for it.
        if (vg.isAvailable()) {
            // Predicates are the keys of each triples map's predicate-object maps.
            mPredicateMaps.put(iri, vg.getMetadata().getTriplesMaps().stream()
                    .flatMap(tm -> tm.getPredicateObjectMaps().keySet().stream())
                    .collect(toSet()));
            // Classes are the object maps paired with a constant rdf:type predicate; a predicate
            // map of any other type is not matched, even if it would produce rdf:type.
            mClassObjectMaps.put(iri, vg.getMetadata().getTriplesMaps().stream()
                    .flatMap(tm -> tm.getPredicateObjectMaps().entries().stream())
                    .filter(e -> e.getKey().getType() == TermMap.TermMapType.CONSTANT
                            && ((ConstantTermMap) e.getKey()).getConstant().equals(RDF.TYPE))
                    .map(Map.Entry::getValue)
                    .collect(toSet()));
        }
    }

    @Override
    public void addDataSource(final String name, final @Nullable Set<Statement> metadata, final Properties options,
                              final boolean overwrite, final boolean force, final boolean sharable) {
        // Creates a shared data source or updates a private one, then rebuilds each graph that
        // uses it.
        final IRI dsIri = DataSource.term(name);

        // early sanity checks and preparation
        final Set<String> dependents = getDependentGraphNames(name);
        final DataSource priorSource = mDataSources.get(dsIri);
        // Five rules for private sources: only updates, the source must exist, it must be private,
        // it must have exactly one graph, and that graph must carry its name.
        if (!sharable) {
            // do not overwrite if private
            if (!overwrite) {
                throw new IllegalArgumentException("Can only update private data sources, adding is not supported: " + name);
            }

            // if there is no such data source then we cannot do an update
            if (priorSource == null) {
                throw new IllegalArgumentException("Cannot add a new private data source: " + name);
            }

            // cannot swap shared data source with a private one
            if (priorSource.isSharable()) {
                throw new IllegalArgumentException("Cannot replace a shared data source with a private one: " + name);
            }

            // private data source must be used only by one vg
            if (dependents.size() != 1) {
                throw new IllegalArgumentException("Expected private data source to have 1 virtual graph: " + name);
            }

            // private data source name and vg name must match
            final String vgName = dependents.iterator().next();
            if (!name.equals(vgName)) {
                throw new IllegalArgumentException("Expected private data source to have virtual graph with matching name. " +
                        "Data source name: '" + name + "' Virtual graph name: '" + vgName + "'");
            }
        }

        // check for destructive overwrite
        if (priorSource != null) {
            if (!overwrite) {
                throw new IllegalArgumentException("There is a data source for " + name);
            } else if (!dependents.isEmpty() && !force) {
                throw new IllegalArgumentException("The data source '" + name + "' is in use by virtual graphs: " + dependents);
            }
        }

        // we can at this point only create a new shared or update private data source
        addDataSourceWithoutClosingPrior(name, options, dsIri, sharable);

        // Metadata passed in replaces what the new source was built with and is persisted again.
        if (metadata != null) {
            replaceDataSourceMetadata(dsIri, metadata);
        }

        // Graphs are rebuilt against the new source, and the prior source is closed in finally,
        // even when a refresh throws, because the map already holds its successor.
        try {
            // dependents will be refreshed with the new set of options
            dependents.forEach(this::refreshVg);
        } finally {
            if (priorSource != null) {
                closeEntity(priorSource);
            }
        }
    }

    @Override
    public void shareDataSource(final String name) {
        // Switches a private data source to shared; nothing in this registry switches it back.
        final IRI dsIri = DataSource.term(name);
        final DataSource dataSource = getDataSource(dsIri);
        if (dataSource.isSharable()) {
            throw new IllegalStateException("Data source '" + name + "' is already shared");
        }
        // The change happens on the live instance before it is persisted.
        dataSource.setSharable(true);
        saveToDisk(dataSource);
    }

    /**
     * Rebuilds one graph in place against whatever data source now sits under its source IRI.
     */
    private void refreshVg(final String graphName) {
        final ExtendedVirtualGraph vg = getGraph(VirtualGraph.term(graphName));
        // unavailable.allow is forced on so a graph whose source cannot connect is still
        // re-registered instead of aborting the caller's loop.
        final Properties options = PropertiesBuilder.create(vg.getOptions())
                .setTrue("unavailable.allow")
                .remove("unavailable.force")
                .build();
        addGraph(vg.getName(), vg.getDataSourceName().localName(), vg.getDatabase(), PropertiesBuilder.propertiesToString(options), vg.getMetadata().getMappingsString(), true);
    }

    /**
     * Creates and stores a new source under the IRI while leaving any prior source open; the
     * caller must close or restore it.
     */
    public void addDataSourceWithoutClosingPrior(final String name, final Properties options, final IRI iri, final boolean sharable) {
        final DataSource newSource = createDataSource(name, options, sharable);
        // The map is updated before the persist, so a failed save must put the old entry back.
        final DataSource oldSource = mDataSources.put(iri, newSource);
        try {
            saveToDisk(newSource);
        } catch (RuntimeException e) {
            // Rollback restores the map exactly: the entry is removed if there was none before,
            // otherwise the prior source returns.
            if (oldSource == null) {
                mDataSources.remove(iri);
            } else {
                mDataSources.put(iri, oldSource);
            }
            throw e;
        }
    }

    private DataSource createDataSource(final String name, final Properties options, final boolean sharable) {
        final DataSourceFactory dsFactory = findDsFactory(options);
        // The factory is chosen from the options before the source is built, and an unmatched type
        // raises IllegalArgumentException.
        return dsFactory.create(name, new EnhancedProperties(options), sharable);
    }

    @Override
    public boolean removeDataSource(final String name, final boolean force) {
        // Returns false only when the name is unknown; graphs in use need force.
        final IRI iri = DataSource.term(name);

        final DataSource dataSource = mDataSources.get(iri);
        if (dataSource == null) {
            return false;
        }

        // Read before any removal, since removeGraph changes the set of dependents.
        final Set<String> dependentGraphs = getDependentGraphNames(name);
        if (!force && !dependentGraphs.isEmpty()) {
            throw new DrasatorException("Cannot remove data source '" + name + "' without the force option because it is in use by virtual graph" +
                    (dependentGraphs.size() > 1 ? "s: " : ": ") + String.join(", ", dependentGraphs));
        } else {
            // For a private source, removing its one graph already removes the source through
            // removeGraph; a shared source has to be removed explicitly afterwards.
            dependentGraphs.forEach(this::removeGraph);
            if (dataSource.isSharable()) {
                removeDataSource(dataSource);
            }
        }

        return true;
    }

    @Override
    public void onlineDataSource(final String dataSourceName) {
        // Onlining a data source is done by re-adding it, which also rebuilds its graphs.
        onlineDataSourceUsingAddMethod(this, dataSourceName);
    }

    /**
     * Works only through the VirtualGraphRegistry interface, so any registry implementation can be
     * passed in.
     */
    public static void onlineDataSourceUsingAddMethod(final VirtualGraphRegistry registry, final String dataSourceName) {
        final IRI dsIri = DataSource.term(dataSourceName);
        // getDataSourceInfo here raises IllegalArgumentException for an unknown name before the
        // availability check.
        final DataSourceInfo info = registry.getDataSourceInfo(dsIri);
        if (info.isAvailable()) {
            throw new IllegalStateException("Data source '" + dataSourceName + "' is already online");
        }

        // remove unavailability options like unavailable.allow etc.
        final Properties options = PropertiesBuilder.create(registry.getDataSourceOptions(dsIri))
                .remove("unavailable.allow")
                .remove("unavailable.force")
                .build();

        // overwrite and force are both true, so the source is replaced even while graphs use it,
        // and those graphs are then refreshed; its metadata and shared status are kept.
        registry.addDataSource(dataSourceName, registry.getDataSourceMetadata(dsIri), options, true, true, info.isSharable());
    }

    /**
     * Removes one data source from the map, the persistent store and its open resources, in that
     * order; graphs using it are not touched.
     */
    private void removeDataSource(final DataSource dataSource) {
        final IRI dsIri = dataSource.getEntityName();
        // Removed from the map first, so the source is gone from lookups even if the persistent
        // removal fails.
        mDataSources.remove(dsIri);

        try {
            // remove from registry
            mRegistry.remove(dsIri);
        } catch (Exception e) {
            LOGGER.error("Error while removing data source '{}' from store", dsIri, e);
        } finally {
            // Closed whether or not the persistent removal worked.
            closeEntity(dataSource);
        }
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        // One info object per live data source, in no meaningful order.
        return mDataSources.values()
            .stream()
            .map(DataSource::toDataSourceInfo)
            .collect(toList());
    }

    @Override
    public DataSourceInfo getDataSourceInfo(@Nonnull final IRI iri) {
        // Unlike getDataSourceOptions, an unknown IRI raises IllegalArgumentException here.
        final DataSource ds = getDataSource(iri);
        return new DataSourceInfo(iri, ds.isSharable(), ds.isAvailable(), ds.getType().toString());
    }

    @Override
    public Properties getDataSourceOptions(final IRI theIRI) {
        final DataSource dataSource = mDataSources.get(theIRI);
        // Null means the source is unknown; otherwise the options come back wrapped in a new
        // EnhancedProperties object.
        return dataSource == null ? null : new EnhancedProperties(dataSource.getOptions());
    }

    @Override
    public void refreshMetadata(final IRI theDataSourceIri, @Nullable final String theTableName) {
        // allow unavailable is irrelevant here since it’s only for virtual graphs
        refreshOrFail(theDataSourceIri, theTableName, ds -> ds.refreshMetadata(theTableName), true);
    }

    @Override
    public void applyMetadataDiff(final IRI theDataSourceIri, final Set<Statement> theAdded, final Set<Statement> theRemoved,
                                  final int theCrc, final Map<String, Boolean> theVgAvailability) {
        // This registry always rejects metadata diffs.
        throw new UnsupportedOperationException("refreshMetadata(IRI, Set, Set, int, Map) supported in cluster only");
    }

    @Override
    public void refreshCounts(final IRI theDataSourceIri, @Nullable final String theTableName) {
        // allow unavailable is relevant here, since refresh itself does not load virtual graphs
        // and it can be used to change the allow.unavailable option
        refreshOrFail(theDataSourceIri, theTableName, ds -> ds.refreshCounts(theTableName), false);
    }

    private void refreshOrFail(final IRI theDataSourceIri, @Nullable final String theTableName,
                               final Function<DataSource, Boolean> refresher, final boolean allowUnavailable) {
        // The refresher reports whether a table was updated; this flag is only checked when a
        // table was named.
        final boolean updated = refresh(theDataSourceIri, refresher, allowUnavailable);
        // Example: refreshCounts with table "orders" that the source does not have gives false
        // here and raises IllegalArgumentException.
        if (theTableName != null && !updated) {
            throw new IllegalArgumentException("Table not found: " + theTableName);
        }
    }

    private boolean refresh(final IRI theDataSourceIri, final Function<DataSource, Boolean> theRefresher,
                            final boolean allowUnavailable) {
        // Unknown sources raise IllegalArgumentException; unavailable ones raise DrasatorException
        // before any refresh is tried.
        DataSource dataSource = getDataSource(theDataSourceIri);
        final String dsName = theDataSourceIri.localName();

        if (!dataSource.isAvailable()) {
            throw new DrasatorException("Data source '" + dsName + "' is unavailable.");
        } else {
            final boolean updated = theRefresher.apply(dataSource);
            // The refreshed source is persisted before any graph is rebuilt.
            saveToDisk(dataSource);

            // Only available dependents are rebuilt; unavailable ones keep their current instance.
            for (final String vgName : getDependentGraphNames(dsName)) {
                final ExtendedVirtualGraph vg = getGraph(VirtualGraph.term(vgName));
                if (vg.isAvailable()) {
                    // Null metadata keeps the freshly refreshed source metadata instead of
                    // replacing it, and overwrite true replaces the graph in the cache.
                    addGraph(vgName, dsName, null, vg.getDatabase(),
                            PropertiesBuilder.create(vg.getMetadata().getOptions())
                                    .set("unavailable.allow", Boolean.toString(allowUnavailable))
                                    .setFalse("unavailable.force")
                                    .toString(),
                            vg.getMetadata().getMappingsString(), true);
                }
            }
            // Graph rebuild failures propagate out before this flag is returned.
            return updated;
        }
    }

    @Override
    public Set<Statement> getDataSourceMetadata(final IRI theIRI) {
        // Unknown IRIs raise IllegalArgumentException rather than returning null.
        DataSource dataSource = getDataSource(theIRI);
        return dataSource.getMetadata();
    }

    @Override
    public void replaceDataSourceMetadata(final IRI theIRI, final Collection<Statement> theStatements) {
        DataSource dataSource = getDataSource(theIRI);
        // Replaces the whole metadata set, then persists; graphs already built on this source are
        // not rebuilt here.
        dataSource.replaceMetadata(theStatements);
        saveToDisk(dataSource);
    }

    /**
     * Publishes one gauge per graph and one total, reading graphs through the registry interface.
     */
    static class TripleCountMeasurer implements PeriodicInstanceMeasurer {
        VirtualGraphRegistry mGraphRegistry;

        @Inject
        public TripleCountMeasurer(final VirtualGraphRegistry theGraphRegistry) {
            mGraphRegistry = theGraphRegistry;
        }

        public void measure(final MetricRegistry theRegistry) {
            // Sums the per-graph estimates; with no graphs the total gauge is set to zero.
            double total = 0;
            for (final VirtualGraphInfo info : mGraphRegistry.getVirtualGraphInfos()) {
                final IRI iri = new IRIImpl(info.getIri());
                // The IRI is rebuilt from the info's string so it matches the registry key.
                final ExtendedVirtualGraph vg = mGraphRegistry.getGraph(iri);
                final double triples = vg.estimatedTripleCount();

                // Strips every run of non-word characters from the namespace for the metric key;
                // for example, namespace "a-b/c#" becomes "abc".
                final String key = KGMetrics.Naming.vgTriples(iri.namespace().replaceAll("[^\\w]+", ""), iri.localName());
                Metrics.setGauge(theRegistry, key, triples);

                total += triples;
            }

            // Set after the loop, so the total covers every graph listed in this pass.
            Metrics.setGauge(theRegistry, KGMetrics.Naming.totalTriples(), total);
        }
    }
}

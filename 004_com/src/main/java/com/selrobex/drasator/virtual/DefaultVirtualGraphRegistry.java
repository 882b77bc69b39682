/*
 * Keeps an in-memory map from graph IRI to live virtual graph, backed by a MappingsStore that
 * persists each graph's name, database, options text and mappings text. The constructor sets up
 * Calcite charset handling, then loads every stored record through syncCache. add parses the
 * options, picks a factory, builds the graph, swaps it into the map and then writes the record.
 * remove drops the entry from the map, deletes the record and closes the graph. A graph whose
 * factory fails can be registered as an offline placeholder that reports itself unavailable and
 * refuses queries.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.cassandra.CassandraVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mongo.MongoVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsVirtualGraphFactory;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implementation of a virtual graph registry.
 *
 */
@Singleton
public final class DefaultVirtualGraphRegistry implements VirtualGraphRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVirtualGraphRegistry.class);
  /**
   * findVgFactory takes the first factory whose canCreate accepts the options, so this order
   * decides ties: relational first, then Mongo, then Cassandra.
   */
  private static final List<VirtualGraphFactory> VG_FACTORIES = Lists.newArrayList(new RdbmsVirtualGraphFactory(), new MongoVirtualGraphFactory(), new CassandraVirtualGraphFactory());
  /**
   * Option key; when its value is "true" in any case, add registers a graph whose factory fails as
   * offline instead of rejecting it.
   */
  private static final String ALLOW_UNAVAILABLE = "unavailable.allow";
  /**
   * Keyed by VirtualGraph.term(name). The registry closes each graph when it is replaced, removed,
   * or when close or syncCache runs.
   */
  private final Map<IRI, ExtendedVirtualGraph> mGraphs;
  private final PasswordFile mPwdFile;
  private final MappingsStore mStore;

  @Inject
  public DefaultVirtualGraphRegistry(@Named("service.pwdfile") PasswordFile thePwdFile,
                                     MappingsStore theStore) throws Exception {
    mStore = theStore;
    mGraphs = Maps.newHashMap();
    mPwdFile = thePwdFile;
    
    //charset handling setup
    Calcite.initializeCharset();
    
    // Runs after the fields are assigned and charset handling is set up, because loading builds
    // graphs through the store and the factories.
    syncCache();
  }

  @Override
  public Iterator<String> getGraphNames() {
    // Yields the IRI form of each name, not the raw names passed to add. The iterator reads the
    // live key set of a HashMap, so changing the registry while iterating fails fast with
    // ConcurrentModificationException.
    return Iterators.transform(mGraphs.keySet().iterator(), iri -> iri.toString());
  }

  @Override
  public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
    return mGraphs.values()
                  .stream()
                  .map(VirtualGraphInfo::toVirtualGraphInfo)
                  .collect(Collectors.toList());
  }

  @Override
  public ExtendedVirtualGraph getGraph(final IRI theIRI) {
    return mGraphs.get(theIRI);
  }

  @Override
  public VirtualGraphInfo getVirtualGraphInfo(IRI theIRI) {
    return VirtualGraphInfo.toVirtualGraphInfo(getGraph(theIRI));
  }

  @Override
  public Properties getOptions(final IRI theIRI) {
    VirtualGraph virtualGraph = mGraphs.get(theIRI);
    // An unknown IRI gives null here and in the two mapping getters below.
    return virtualGraph == null ? null : virtualGraph.getOptions();
  }

  @Override
  public String getMappingsString(final IRI theIRI, final Namespaces theNamespaces) {
    ExtendedVirtualGraph virtualGraph = mGraphs.get(theIRI);
    return virtualGraph == null ? null : virtualGraph.getMappingsString(theNamespaces);
  }

  @Override
  public Set<Statement> getMappings(final IRI theIRI) {
    VirtualGraph virtualGraph = mGraphs.get(theIRI);
    return virtualGraph == null ? null : virtualGraph.getMappings();
  }

  @Override
  public StatementSource getStatementSource(IRI theIRI, MappingDictionary theDictionary) {
    // Unlike the getters above, this has no null check: an unknown IRI throws
    // NullPointerException, and an offline graph throws UnsupportedOperationException.
    return getGraph(theIRI).getStatementSource(theDictionary);
  }

  @Override
  public boolean remove(final String theName) {
    final IRI aName = VirtualGraph.term(theName);
    // The graph is unregistered from memory first, so it is gone even if the store removal below
    // fails.
    final ExtendedVirtualGraph aRemoved = mGraphs.remove(aName);
    if (aRemoved != null) {
      try {
        // A store failure is only logged. The finally block still closes the graph, and the method
        // still returns true.
        mStore.remove(aName);
      } catch (Exception e) { // NOPMD
        LOGGER.error("error while removing from store", e);
      } finally {
        closeVirtualGraph(aRemoved);
      }
    }
    return aRemoved != null;
  }

  @Override
  public void add(final String theName, final String theDatabase, final String theOptionsStr, final String theMappingsStr, final boolean theOverwrite) {
    // The database is required here, unlike the graph constructors, which map null to "*".
    Preconditions.checkNotNull(theDatabase);
    // The new graph is built before the conflict checks, which is why each rejection path below
    // must close it.
    ExtendedVirtualGraph aVirtualGraph = createVirtualGraph(toProperties(theOptionsStr),
                                                            theName,
                                                            theDatabase,
                                                            theMappingsStr);

    final IRI aURI = VirtualGraph.term(theName);
    // Chooses update or insert for the store write at the end.
    boolean aNeedsUpdate = mGraphs.containsKey(aURI);
    final ExtendedVirtualGraph priorGraph = mGraphs.get(aURI);
    if (priorGraph != null) {
      if (theOverwrite) {
        final String priorDb = priorGraph.getDatabase();
        // Overwriting needs an exact database match. For example, a prior graph on "*" cannot be
        // overwritten by one on "db1".
        if (!priorDb.equals(theDatabase)) {
          closeVirtualGraph(aVirtualGraph);
          throw new IllegalArgumentException("Virtual graph simple is already " + (priorDb.equals("*") ? "shared by all databases" : "used by database " +priorDb));
        }
        // close already registered vg
        closeVirtualGraph(mGraphs.remove(aURI));
      }
      else {
        closeVirtualGraph(aVirtualGraph);
        throw new IllegalArgumentException("There is a virtual graph for " + theName );
      }
    }

    // Registered before persisting, so the graph stays usable in memory even if the store write
    // below fails.
    mGraphs.put(aURI, aVirtualGraph);

    try {
      final MappingsStore.RegistryRecord aRecord = new MappingsStore.RegistryRecord(aURI,theDatabase,theOptionsStr,theMappingsStr);
      if (aNeedsUpdate) {
        mStore.update(aRecord);
      }
      else {
        mStore.store(aRecord);
      }
    } catch (Exception e) {
      // TODO how to notify client that the VG hasn't been persisted?
      LOGGER.error("Cannot persist virtual graph info, virtual graph will not be available after a restart: " + " " + theName, e);
    }
  }

  @Override
  public String getStoredMappingsString(final String theName) throws IndexException {
      // Linear scan of every stored record, comparing the raw name rather than the IRI. The first
      // match supplies the mappings text, and no match gives null.
      return mStore.getMappings().stream()
              .filter(record -> record.getGraph().equals(theName))
              .findFirst()
              .map(MappingsStore.RegistryRecord::getMappings)
              .orElse(null);
  }

  @Override
  public boolean contains(final IRI theURI) {
    return mGraphs.containsKey(theURI);
  }

  @Override
  public int size() {
    return mGraphs.size();
  }

  @Override
  public void close() {
    // Closes every graph but leaves the entries in the map. syncCache clears the map right after
    // calling this.
    mGraphs.values().forEach(this::closeVirtualGraph);
  }

  /**
   * A close failure is logged as a warning rather than thrown, so one failing graph cannot stop
   * the others from closing.
   */
  private void closeVirtualGraph(ExtendedVirtualGraph virtualGraph) {
    try {
      virtualGraph.close();
    } catch (Exception ex) {
      LOGGER.warn("Failed to close virtual graph", ex);
    }
  }

  @Override
  public void syncCache() throws IndexException {
    // Closes every previously loaded graph before the reload replaces them.
    close();
    mGraphs.clear();
    LOGGER.info("Initializing virtual graph registry");

    for (final MappingsStore.RegistryRecord aRecord : mStore.getMappings()) {
      String aName = aRecord.getGraph();
      try {
        Properties options = toProperties(aRecord.getProperties());

        // At load time unavailable graphs are always allowed, so a failing factory yields an
        // offline entry whatever the option says. Failures in toProperties or findVgFactory happen
        // outside that fallback: they reach the catch below, and the record is skipped.
        mGraphs.put(VirtualGraph.term(aName),
                createVirtualGraph(aName,
                        aRecord.getDatabase(),
                        options,
                        aRecord.getMappings(),
                        findVgFactory(options),
                        true));
      } catch (Exception e) {
        LOGGER.error("cannot create virtual graph: " + aName, e);
      }
    }

    LOGGER.info("Loaded virtual graph registry with {} sources", size());
  }

  private Properties toProperties(String theContents) throws DrasatorException {
    try {
      // Options text is read as UTF-8. Null contents or parse failures surface as
      // DrasatorException.
      return new EnhancedProperties(new ByteArrayInputStream(theContents.getBytes(Charsets.UTF_8)));
    } catch (RuntimeException | IOException e) {
      throw new DrasatorException(e);
    }
  }

  private VirtualGraphFactory findVgFactory(final Properties theProperties) {
    return VG_FACTORIES.stream()
            .filter(fact -> fact.canCreate(theProperties))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                    "Unable to determine virtual graph type. Expecting an option such as jdbc.url, " +
                    "mongodb.uri or cassandra.contact.point."
            ));
  }

  private ExtendedVirtualGraph createVirtualGraph(Properties theOptions, String theName, String theDatabase, String theMappingsStr) {
    try {
      // Only the text "true", in any case, enables the offline fallback; a missing key means
      // false.
      boolean aAllowUnavailable = theOptions.getProperty(ALLOW_UNAVAILABLE, "false").equalsIgnoreCase("true");
      return createVirtualGraph(theName, theDatabase, theOptions, theMappingsStr, findVgFactory(theOptions), aAllowUnavailable);
    } catch (Exception e) {
      // A DrasatorException or unchecked exception, such as the one from findVgFactory, is rethrown
      // unchanged. Any other checked exception is wrapped.
      Throwables.propagateIfPossible(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  private ExtendedVirtualGraph createVirtualGraph(final String theName,
                                                  final String theDatabase,
                                                  final Properties theOptions,
                                                  final String theMappingsStr,
                                                  final VirtualGraphFactory theVgFactory,
                                                  final boolean theAllowUnavailable) {
    try {
      // Every factory failure is logged. With unavailable graphs allowed, it becomes an offline
      // graph with the same name, database and options. Otherwise DrasatorException and unchecked
      // exceptions are rethrown unchanged, and other checked exceptions are wrapped.
      return theVgFactory.create(theName, theDatabase, theOptions, theMappingsStr);
    } catch (Exception e) {
        LOGGER.error("Cannot initialize virtual graph " + theName, e);
        if (theAllowUnavailable) {
            return new OfflineVirtualGraph(theName, theDatabase, theOptions);
        } else {
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
  }

  /**
   * Looks up credentials first by the connection URI with no bucket. If that finds nothing, it
   * uses the database URL with a bucket named after the base name of its path; for example, path
   * "/data/sales.db" gives bucket "sales". Any exception, including a malformed URI, is logged and
   * yields an empty result.
   */
  private static Optional<PasswordAuthentication> getCredentials(final PasswordFile thePasswordFile, final String theURI, final String theDbURL) {
    Optional<PasswordAuthentication> aAuth = Optional.<PasswordAuthentication>empty();

    try {
      // give preference to specific theURI if there is one
      URI aConnURL = URI.create(theURI);
      aAuth = thePasswordFile.getCredentials(aConnURL, null);

      // otherwise, try a configuration bucket using the database name if it exists
      if (!aAuth.isPresent()) {
        aConnURL = URI.create(theDbURL);
        String aDbName = FilenameUtils.getBaseName(aConnURL.getPath());
        aAuth = thePasswordFile.getCredentials(URI.create(theDbURL), aDbName);
      }
    } catch (Exception e) {
      LOGGER.warn("Cannot retrieve authentication credentials from the password file", e);
    }

    return aAuth;
  }

  /**
   * Placeholder for a graph that could not be built. It keeps the name, scope and options so the
   * graph can still be listed and removed, but it has no mappings or triples maps and rejects
   * every query operation.
   */
  private static class OfflineVirtualGraph implements ExtendedVirtualGraph {
    private final String mName;
    private final String mDatabase;
    private final Properties mOptions;

    private OfflineVirtualGraph(String theName, String theDatabase, Properties theOptions) {
        mName = theName;
        // Uses the same scope normalization as AbstractR2RMLVirtualGraph: null and "*" become "*".
        mDatabase = theDatabase != null && !theDatabase.equals("*") ? theDatabase : "*";
        mOptions = theOptions;
    }

    /**
     * Nothing to release, since this graph holds only its name, database and options.
     */
    @Override
    public void close() {

    }

    @Override
    public StatementSource getStatementSource(MappingDictionary dict) {
        throw new UnsupportedOperationException("Virtual graph is not available");
    }

    @Override
    public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, boolean silent) {
        throw new UnsupportedOperationException("Virtual graph is not available");
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDatabase() {
        return mDatabase;
    }

    @Override
    public Set<Statement> getMappings() {
        return Collections.emptySet();
    }

    @Override
    public Properties getOptions() {
        return mOptions;
    }

    @Override
    public Set<TriplesMap> getTriplesMaps() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getMappingsString(Namespaces namespaces) {
        throw new UnsupportedOperationException("Virtual graph is not available");
    }
  }
}

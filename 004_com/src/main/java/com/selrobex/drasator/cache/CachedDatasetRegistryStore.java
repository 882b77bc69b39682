/*
 * Stores the cache registry (cache targets, cached graphs and cached queries) as RDF statements in
 * one named graph of the system index, and reads them back as objects. Each write opens a
 * connection, begins, adds or removes statements and commits; reads run through IndexUtils.doInTx.
 * The nested Persistence class converts objects to statement sets and statement iterators back to
 * objects. Cached graphs and queries keep their target only as a name string, which is resolved on
 * read against a name map rebuilt from every stored target. Each IndexException is rethrown as a
 * DrasatorException.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Preconditions;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.vocabs.RDF;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system index is fetched once, at construction, while the kernel stays behind its Provider
 * and is resolved only when a target or query is read.
 */
@Singleton
public class CachedDatasetRegistryStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedDatasetRegistryStore.class);
    /**
     * get() is called lazily, in readTarget and in readCachedQuery, not in the constructor.
     */
    private final Provider<Kernel> mKernel;
    private final Index mSystemIndex;
    private final ServiceRegistry mServiceRegistry;

    /**
     * All IRIs share the NS prefix. REGISTRY_GRAPH is the context of every statement this class
     * reads or writes. The target, database, refreshScript and lastRefresh predicates are shared
     * by cached graphs and cached queries, which differ only by their rdf:type and by carrying
     * graph or query.
     */
    static class CachedDatasetMetadataVocab {
        static final String NS = "http://system.drasator.com/cache/";
        static final IRI REGISTRY_GRAPH = Values.iri(NS, "registry");

        /**
         * rdf:type that readTargets searches for to find target nodes.
         */
        static final IRI CACHE_TARGET = Values.iri(NS, "CacheTarget");

        static final IRI CACHE_TARGET_NAME = Values.iri(NS, "name");
        static final IRI CACHE_TARGET_HOSTNAME = Values.iri(NS, "hostname");
        static final IRI CACHE_TARGET_PORT = Values.iri(NS, "port");
        static final IRI CACHE_TARGET_USERNAME = Values.iri(NS, "username");
        static final IRI CACHE_TARGET_PASSWORD = Values.iri(NS, "password");

        /**
         * rdf:type values that readCachedQueries and readCachedGraphs search for.
         */
        static final IRI CACHED_QUERY = Values.iri(NS, "CacheQuery");
        static final IRI CACHED_GRAPH = Values.iri(NS, "CacheGraph");

        static final IRI CACHED_DATASET_TARGET = Values.iri(NS, "target");
        static final IRI CACHED_DATASET_DATABASE = Values.iri(NS, "database");
        static final IRI CACHED_DATASET_REFRESH_SCRIPT = Values.iri(NS, "refreshScript");

        static final IRI CACHED_DATASET_GRAPH = Values.iri(NS, "graph");
        static final IRI CACHED_DATASET_QUERY = Values.iri(NS, "query");

        /**
         * Written with the current time by cachedQueryToRdf and cachedGraphToRdf, and replaced by
         * updateLastRefreshed.
         */
        static final IRI CACHED_DATASET_LAST_REFRESH = Values.iri(NS, "lastRefresh");
    }

    @Inject
    public CachedDatasetRegistryStore(Provider<Kernel> kernel, @Named("system.index") Provider<Index> systemIndex,
                                      ServiceRegistry serviceRegistry) {
        mKernel = kernel;
        // Resolved here once, so the singleton uses the same index for its whole life.
        mSystemIndex = systemIndex.get();
        mServiceRegistry = serviceRegistry;
    }

    /**
     * Writes the whole set in one begin/commit pair on a new connection, with every statement
     * placed in the registry graph.
     */
    private void addToRegistryGraph(final Set<Statement> graph) {
        try (final IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            Indexes.add(idxConn, new MemoryStatementSource(graph, CachedDatasetMetadataVocab.REGISTRY_GRAPH));
            idxConn.commit();
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    public void addTarget(CacheTarget ct) {
        addToRegistryGraph(Persistence.targetToRdf(ct));
    }

    /**
     * Resolves the name to its node first, so an unknown name throws IllegalArgumentException
     * before anything is removed. Then it deletes the statements whose subject is that node in the
     * registry graph. Cached datasets refer to the target only by a name literal, so their
     * statements are left as they are.
     */
    public void removeTarget(String cacheTargetName) {
        try (final IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            // The null predicate and object leave those positions unconstrained, so all of the
            // node's statements in the registry graph go, including its rdf:type.
            Indexes.remove(idxConn, lookupTargetNode(cacheTargetName), null, null, CachedDatasetMetadataVocab.REGISTRY_GRAPH);
            idxConn.commit();
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Finds each subject typed `type` in the registry graph and maps it through `loader`,
     * collecting the results into a set. Each loader used here opens its own doInTx on
     * mSystemIndex inside this transaction's callback. Entities that are equal as set members
     * collapse into one.
     */
    private <T> Set<T> readEntities(IRI type, Function<Resource, T> loader) {
         try (final IndexConnection idxConn = mSystemIndex.openConnection()) {
             return IndexUtils.doInTx(idxConn, conn -> {
                 try(CloseableIterator<Statement> ctNodes = Indexes.statements(conn.getReader(), null,
                                                                               RDF.TYPE, type,
                                                                               CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                     return Streams.stream(ctNodes)
                         .map(Statement::subject)
                         .map(loader)
                         .collect(Collectors.toSet());
                 }
             });
         }
         catch (IndexException e) {
             throw new DrasatorException(e);
         }
    }


    /**
     * Matches the name as a literal object of the name predicate and returns the subject of the
     * first quad found. If two nodes carry the same name, only that first one is returned.
     */
    private Resource lookupTargetNode(String cacheTargetName) {
        try {
             return IndexUtils.doInTx(mSystemIndex, reader -> {
                 try (CloseableIterator<Quad> lookupCtNode = Indexes.find(new DummyCancellationPoint(),
                                                                          reader, null,
                                                                          CachedDatasetMetadataVocab.CACHE_TARGET_NAME,
                                                                          Values.literal(cacheTargetName),
                                                                          CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                     if (!lookupCtNode.hasNext()) {
                         throw new IllegalArgumentException("Unknown cache target: " + cacheTargetName);
                     }
                     // Quads hold index ids. getX is the subject id, which the index mappings turn
                     // back into a term.
                     return (Resource) mSystemIndex.getMappings().getValue(lookupCtNode.next().getX());
                 }
             });
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * The current instant as a Date literal, used as the lastRefresh value.
     */
    private static Literal now() {
        return Values.literal(Date.from(OffsetDateTime.now().toInstant()));
    }

    public void addCachedGraph(CachedGraph cg) {
        addToRegistryGraph(Persistence.cachedGraphToRdf(cg));
    }

    public void addCachedQuery(CachedQuery cq) {
        addToRegistryGraph(Persistence.cachedQueryToRdf(cq));
    }

    /**
     * Replaces the dataset's lastRefresh with the current time in one transaction. The remove must
     * come before the add, or the new value would match the remove pattern and be deleted too.
     * Afterwards exactly one lastRefresh remains, which is what getLastRefreshed reads.
     */
    public void updateLastRefreshed(IRI cachedDatasetName) {
        try (final IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            Indexes.remove(idxConn, cachedDatasetName,
                           CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH,
                           null, CachedDatasetMetadataVocab.REGISTRY_GRAPH);
            // The statement carries the registry graph as its context, and the source is also
            // given that graph.
            Indexes.add(idxConn, new MemoryStatementSource(Collections.singleton(Values.statement(cachedDatasetName,
                                                                 CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH,
                                                                 now(),
                                                                 CachedDatasetMetadataVocab.REGISTRY_GRAPH)),
                                                           CachedDatasetMetadataVocab.REGISTRY_GRAPH));
            idxConn.commit();
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Reads the object of the first lastRefresh quad for the dataset, maps its id back to a term,
     * and converts that literal to a calendar. The cast assumes the stored object is a literal, as
     * now() writes.
     */
    public XMLGregorianCalendar getLastRefreshed(IRI cachedDatasetName) {
        try {
            return IndexUtils.doInTx(mSystemIndex, reader -> {
                    try (CloseableIterator<Quad>
                             quadCloseableIterator = Indexes.find(new DummyCancellationPoint(), reader,
                                                                 cachedDatasetName,
                                                                 CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH,
                                                                 null, CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                        final Quad q = quadCloseableIterator.next();
                        final Literal lastRefreshRdfTerm = (Literal) reader.getMappings().getValue(q.getZ());
                        return Literal.calendarValue(lastRefreshRdfTerm);
                    }
                });
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Deletes every registry statement whose subject is this IRI, whether it is a cached graph or
     * a cached query. A name with no statements simply removes nothing.
     */
    public void removeCachedDataset(IRI cachedDatasetName) {
        try (final IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            Indexes.remove(idxConn, cachedDatasetName, null, null, CachedDatasetMetadataVocab.REGISTRY_GRAPH);
            idxConn.commit();
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Collects all statements of one target node, builds the plain target with rdfToTarget, and
     * wraps it through LocalCacheTarget.localOptimized with the kernel resolved at this call.
     */
    private CacheTargetImpl readTarget(Resource node) {
        try {
            return IndexUtils.doInTx(mSystemIndex, reader -> {
                    try (CloseableIterator<Statement>
                             ctProps = Indexes.statements(reader, node, null, null,
                                                          CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                        return LocalCacheTarget.localOptimized(mKernel.get(), Persistence.rdfToTarget(ctProps));
                    }
                });
        } catch (IndexException ex) {
            throw new DrasatorException(ex);
        }
    }

    /**
     * Each target node found by readEntities is loaded in its own nested transaction by
     * readTarget.
     */
    public Set<CacheTargetImpl> readTargets() {
        return readEntities(CachedDatasetMetadataVocab.CACHE_TARGET, this::readTarget);
    }

    /**
     * Maps each target by name. If two targets share a name, the one iterated later replaces the
     * earlier, and the set's iteration order decides which one wins.
     */
    private Map<String, CacheTargetImpl> getCacheTargets() {
        Map<String, CacheTargetImpl> targetMap = new HashMap<>();
        readTargets().forEach(t -> {
                CacheTargetImpl impl = targetMap.put(t.getName(), t);
            });
        return targetMap;
    }

    /**
     * In getCacheTargets()::get the receiver expression runs once, when the method reference is
     * created. The full target map is therefore rebuilt once per cached graph read, not once per
     * statement. A target name missing from the map yields a null target.
     */
    private CachedGraphImpl readCachedGraph(IRI cacheName) {
        try {
            return IndexUtils.doInTx(mSystemIndex, reader -> {
                    try (CloseableIterator<Statement> ctProps = Indexes.statements(reader, cacheName, null,
                                                                                   null, CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                        return Persistence.rdfToCachedGraph(ctProps, getCacheTargets()::get);
                    }
                });
        } catch (IndexException ex) {
            throw new DrasatorException(ex);
        }
    }

    public Set<CachedGraphImpl> readCachedGraphs() {
        // Each subject is cast to IRI before it reaches readCachedGraph, so a cached-graph node
        // that is not an IRI fails with ClassCastException.
        return readEntities(CachedDatasetMetadataVocab.CACHED_GRAPH, Functional.compose(this::readCachedGraph, IRI.class::cast));
    }

    /**
     * Like readCachedGraph, except that it also passes a function that builds a Plan from the
     * database and query text.
     */
    private CachedQueryImpl readCachedQuery(IRI cacheName) {
        try {
            return IndexUtils.doInTx(mSystemIndex, reader -> {
                    try (CloseableIterator<Statement> ctProps = Indexes.statements(reader, cacheName, null,
                                                                                   null, CachedDatasetMetadataVocab.REGISTRY_GRAPH)) {
                        // planFor runs at read time with the current kernel and service registry,
                        // so each readCachedQueries call builds a fresh plan for every stored
                        // query.
                        return Persistence.rdfToCachedQuery(ctProps, getCacheTargets()::get,
                                                            (db, queryStr) -> CachedDatasetRegistry.planFor(mKernel.get(),
                                                                                                            db, queryStr,
                                                                                                            mServiceRegistry));
                    }
                });
        } catch (IndexException ex) {
            throw new DrasatorException(ex);
        }
    }

    public Set<CachedQueryImpl> readCachedQueries() {
        // Subjects are cast to IRI, as in readCachedGraphs.
        return readEntities(CachedDatasetMetadataVocab.CACHED_QUERY, Functional.compose(this::readCachedQuery, IRI.class::cast));
    }

    /**
     * Static converters between registry objects and RDF statements, used by the store's add and
     * read methods.
     */
    public static class Persistence {
        /**
         * Builds the statements for a target with its name, hostname, port, username and password,
         * all under one node typed CacheTarget.
         */
        public static Set<Statement> targetToRdf(CacheTarget ct) {
            return new GraphBuilder()
                .instance(CachedDatasetMetadataVocab.CACHE_TARGET)
                .addProperty(CachedDatasetMetadataVocab.CACHE_TARGET_NAME, ct.getName())
                .addProperty(CachedDatasetMetadataVocab.CACHE_TARGET_HOSTNAME, ct.getHostname())
                .addProperty(CachedDatasetMetadataVocab.CACHE_TARGET_PORT, ct.getPort())
                .addProperty(CachedDatasetMetadataVocab.CACHE_TARGET_USERNAME, ct.getUsername())
                .addProperty(CachedDatasetMetadataVocab.CACHE_TARGET_PASSWORD, ct.getPassword())
                .graph();
        }


        /**
         * Folds one node's statements into a target. For each predicate the last statement seen
         * wins. Fields that never appear stay null, except port, which keeps 5820. The subject is
         * not checked, so the caller must pass statements of a single node. Unknown predicates are
         * logged at info and ignored.
         */
        public static CacheTargetImpl rdfToTarget(Iterator<Statement> rdf) {
            String name = null, hostname = null, username = null, password = null;
            int port = 5820;
            while (rdf.hasNext()) {
                Statement stmt = rdf.next();
                if (RDF.TYPE.equals(stmt.predicate())) {
                    continue;
                }
                else if (CachedDatasetMetadataVocab.CACHE_TARGET_NAME.equals(stmt.predicate())) {
                    name = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHE_TARGET_HOSTNAME.equals(stmt.predicate())) {
                    hostname = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHE_TARGET_PORT.equals(stmt.predicate())) {
                    // The port object must be a Literal. For example, a literal 5821 replaces the
                    // default 5820.
                    port = Literal.intValue((Literal) stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHE_TARGET_USERNAME.equals(stmt.predicate())) {
                    username = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHE_TARGET_PASSWORD.equals(stmt.predicate())) {
                    password = Value.lex(stmt.object());
                }
                else {
                    LOGGER.info("Unknown property " + Value.lex(stmt.predicate()) + " of cache target " + stmt.subject());
                }
            }
            return new CacheTargetImpl(name, hostname, port, username, password);
        }


        /**
         * The dataset node is the IRI built from the name's string form. The target is stored by
         * name, not by node, and lastRefresh is set to the time of this call.
         */
        public static Set<Statement> cachedQueryToRdf(CachedQuery cq) {
            return new GraphBuilder()
                .iri(cq.getName().toString())
                .addType(CachedDatasetMetadataVocab.CACHED_QUERY)
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_TARGET, cq.getTarget().getName())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_DATABASE, cq.getDatabase())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_REFRESH_SCRIPT, cq.getRefreshScript())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_QUERY, cq.getQuery())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH, now())
                .graph();
        }

        /**
         * The cache name is taken from the subject of each statement, so it ends as the subject of
         * the last one. lastRefresh has no branch of its own here, so it reaches the final else
         * and is only logged at info. A target name that is not in the map leaves ct null.
         */
        public static CachedQueryImpl rdfToCachedQuery(Iterator<Statement> rdf,
                                                       Function<String, CacheTargetImpl> targetMap,
                                                       BiFunction<String, String, Plan> dbAndQueryToPlan) {
            String database = null, refreshScript = null, query = null;
            CacheTarget ct = null;
            IRI cacheName = null;
            while(rdf.hasNext()) {
                Statement stmt = rdf.next();
                cacheName = (IRI)stmt.subject();
                if (RDF.TYPE.equals(stmt.predicate())) {
                    continue;
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_DATABASE.equals(stmt.predicate())) {
                    database = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_REFRESH_SCRIPT.equals(stmt.predicate())) {
                    refreshScript = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_TARGET.equals(stmt.predicate())) {
                    String cacheTargetName = Value.lex(stmt.object());
                    ct = targetMap.apply(cacheTargetName);
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_QUERY.equals(stmt.predicate())) {
                    query = Value.lex(stmt.object());
                }
                else {
                    LOGGER.info("Unknown property " + Value.lex(stmt.predicate()) + " of cache dataset " + stmt.subject());
                }
            }
            // database and query are required because the plan is built from them. With an empty
            // iterator both are null, and this line throws NullPointerException. refreshScript and
            // the target may still be null.
            Preconditions.checkNotNull(database);
            Preconditions.checkNotNull(query);

            // The plan is built once here, from the final database and query values.
            return new CachedQueryImpl(cacheName, database, refreshScript, ct, query, dbAndQueryToPlan.apply(database, query));
        }


        public static Set<Statement> cachedGraphToRdf(CachedGraph cg) {
            return new GraphBuilder()
                .iri(cg.getName().toString())
                .addType(CachedDatasetMetadataVocab.CACHED_GRAPH)
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_TARGET, cg.getTarget().getName())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_DATABASE, cg.getDatabase())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_REFRESH_SCRIPT, cg.getRefreshScript())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_GRAPH, cg.getGraphName())
                .addProperty(CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH, now())
                .graph();
        }

        /**
         * Unlike rdfToCachedQuery, this skips lastRefresh explicitly and skips rdf:type only when
         * its value is CacheGraph. Any other type is logged as unknown. No field is checked for
         * null, and a missing target is only logged.
         */
        public static CachedGraphImpl rdfToCachedGraph(Iterator<Statement> rdf,
                                                       Function<String, CacheTargetImpl> targetMap) {
            String database = null, refreshScript = null;
            IRI graphName = null;
            CacheTargetImpl ct = null;
            IRI cacheName = null;
            String cacheTargetName = null;
            while(rdf.hasNext()) {
                Statement stmt = rdf.next();
                cacheName = (IRI)stmt.subject();
                if (CachedDatasetMetadataVocab.CACHED_DATASET_DATABASE.equals(stmt.predicate())) {
                    database = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_REFRESH_SCRIPT.equals(stmt.predicate())) {
                    refreshScript = Value.lex(stmt.object());
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_TARGET.equals(stmt.predicate())) {
                    cacheTargetName = Value.lex(stmt.object());
                    ct = targetMap.apply(cacheTargetName);
                    LOGGER.debug("Got ct {} from name {}", ct, cacheTargetName);
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_GRAPH.equals(stmt.predicate())) {
                    // The graph object is cast to IRI, so a literal value here throws
                    // ClassCastException.
                    graphName = (IRI)stmt.object();
                }
                else if (CachedDatasetMetadataVocab.CACHED_DATASET_LAST_REFRESH.equals(stmt.predicate())
                         || (RDF.TYPE.equals(stmt.predicate()) &&
                             CachedDatasetMetadataVocab.CACHED_GRAPH.equals(stmt.object()))) {
                    continue;
                }
                else {
                    LOGGER.info("Unknown property " + Value.lex(stmt.predicate()) + " of cache target " + Value.lex(cacheName));
                }
            }
            // ct is null both when no target statement was seen and when the name was not found in
            // the map. The log line reports both the graph and the target name so the two cases
            // can be told apart.
            if (ct == null) {
                LOGGER.warn("Could not get the cache target: Cache={} Graph={} Target={}", cacheName, graphName, cacheTargetName);
            }
            return new CachedGraphImpl(cacheName, database, refreshScript, ct, graphName);
        }
    }

}

/*
 * Stores entities that turn themselves into RDF statements in a system index, one named graph per
 * entity keyed by its name, and rebuilds them on demand through a bounded cache. add writes the
 * entity's own statements, one type triple and one dependsOn triple per dependency into the graph
 * named after the entity, replacing whatever that graph held before. Loading reads the graph back,
 * picks the Loader registered for its single type, and resolves each dependency through get before
 * handing everything to that loader. remove refuses to delete an entity that any named graph still
 * points to with dependsOn, and evicts it from the cache.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Provider;

@Singleton
public class PersistentRegistry {
    private final Index mSystemIndex;
    /**
     * Built with Collectors.toMap, so two loaders reporting the same type make the constructor
     * throw IllegalStateException.
     */
    private final Map<IRI, Loader> mTypeToLoader;

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/";
        static final IRI DEPENDS_ON = Values.iri(NS, "dependsOn");
        static final IRI TYPE = Values.iri(NS, "type");
    }

    /**
     * Holds at most 1000 entities; on a miss it calls loadFromIndex, and a null from there makes
     * Guava throw InvalidCacheLoadException, which get turns into a not-found error.
     */
    private final LoadingCache<IRI, ToRdf> mCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build(
                    new CacheLoader<IRI, ToRdf>() {
                        @Override
                        public ToRdf load(@Nonnull IRI name) {
                            return loadFromIndex(name);
                        }
                    });

    @Inject
    public PersistentRegistry(@Named("system.index") Provider<Index> systemIndex, Set<Loader> loaders) {
        mSystemIndex = systemIndex.get();
        mTypeToLoader = loaders.stream().collect(Collectors.toMap(Loader::loadsEntitiesOfType, Function.identity()));
    }

    public void add(ToRdf entity) throws IndexException {
        IRI name = Preconditions.checkNotNull(entity.getEntityName());
        try (IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            Set<Statement> statements = new HashSet<>(entity.toRdf());
            // This type triple is what loadFromIndex uses to choose a Loader and what getAllOfType
            // queries.
            ToRdf.add(statements, name, Vocab.TYPE, entity.getType());
            entity.getDependencies()
                    .stream()
                    .map(ToRdf::getEntityName)
                    .forEach(dep -> ToRdf.add(statements, name, Vocab.DEPENDS_ON, dep));

            // Clearing the entity's graph first makes add a replacement: triples from an earlier
            // version under the same name, such as a dropped dependency, do not survive. Removal
            // and insertion share the transaction begun above.
            Indexes.removeContext(idxConn, name);
            Indexes.add(idxConn.getWriter(), Graphs.applyContext(statements, name));
            idxConn.commit();
        }
        // The cache is updated only after commit returns, so a failed write leaves the cached
        // entry unchanged.
        mCache.put(name, entity);
    }

    private ToRdf loadFromIndex(IRI name) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            IndexReader reader = idxConn.getReader();
            // Every statement whose context is the entity name; an empty result means the name was
            // never added or was removed.
            Set<Statement> entityGraph = CloseableIterator.toSet(Indexes.statements(reader, null, null, null, name));
            if (entityGraph.isEmpty()) return null;

            StatementsIndex indexedStatements = StatementsIndex.of(entityGraph);
            Set<IRI> types = indexedStatements.lookupIris(name, Vocab.TYPE).collect(Collectors.toSet());
            // Exactly one type triple is accepted; a missing type fails here as well as a repeated
            // one.
            Preconditions.checkArgument(types.size() == 1, "Failed to load %s. Found >1 type triples: %s", name, types);
            IRI type = Iterables.getLast(types);

            Set<IRI> depIris = indexedStatements.lookupIris(name, Vocab.DEPENDS_ON).collect(Collectors.toSet());
            // Each dependency goes through get and so through the cache, loading its own
            // dependencies in turn with separate connections while this one stays open.
            Set<ToRdf> deps = depIris.stream().map(this::get).collect(Collectors.toSet());
            Loader loader = mTypeToLoader.get(type);
            Preconditions.checkNotNull(loader, "Unhandled type %s for name %s", type, name);
            ToRdf entity = loader.fromRdf(name, indexedStatements, deps);
            idxConn.commit();
            return entity;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * A DrasatorException thrown while loading reaches the caller wrapped in Guava's
     * UncheckedExecutionException, which is not caught here.
     */
    public ToRdf get(IRI key) {
        try {
            return mCache.get(key);
        } catch (ExecutionException e) {
            throw new DrasatorException(e);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            throw new DrasatorException("Entity not found in PersistentRegistry: " + key);
        }
    }

    public Set<ToRdf> loadAllOfType(IRI type) {
        // Each name is loaded through get, so one name with an unregistered type or a missing
        // graph fails the whole call.
        return getAllOfType(type).map(this::get).collect(Collectors.toSet());
    }

    public Stream<IRI> getAllOfType(IRI type) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            IndexReader reader = idxConn.getReader();
            // Only type triples in Contexts.LOCAL are matched. They are collected into a set
            // before the try block closes the connection, so the returned stream never reads from
            // it.
            Set<Statement> instanceNames = CloseableIterator.toSet(
                    Indexes.statements(reader,
                            null,
                            Vocab.TYPE,
                            type,
                            Contexts.LOCAL));
            return Graphs.subjects(instanceNames)
                    .stream()
                    .map(IRI.class::cast);
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Runs the check and deletion in its own transaction; any RuntimeException, including the
     * dependents error, rolls back before being rethrown.
     */
    public void remove(IRI key) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()) {
            idxConn.begin();
            try {
                remove(idxConn, key);
                idxConn.commit();
            } catch (RuntimeException e) {
                idxConn.rollback();
                throw e;
            }
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * For callers that own the transaction: this does not begin, commit or roll back. The cache
     * entry is dropped before the caller commits; if the caller rolls back, the next get simply
     * reloads the graph still in the index.
     */
    public void remove(IndexConnection idxConn, IRI key) {
        // Dependents are the subjects of dependsOn triples naming key, found in any named graph.
        Set<IRI> dependents = getDependents(idxConn, key);
        if (!dependents.isEmpty()) {
            throw new DrasatorException("Cannot remove entity '" + key + "' because it has dependents: '" + dependents + "'");
        }

        try {
            Indexes.removeContext(idxConn, key);
            mCache.invalidate(key);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    private Set<IRI> getDependents(IndexConnection idxConn, IRI dependency) {
        try (CloseableIterator<Statement> statements = Indexes.statements(idxConn.getReader(),
                null,
                Vocab.DEPENDS_ON,
                dependency,
                Contexts.NAMED)) {
            // The subjects are collected inside the try so the iterator is closed only after being
            // fully read.
            return Streams.stream(() -> statements)
                    .map(Statement::subject)
                    .map(IRI.class::cast)
                    .collect(Collectors.toSet());
        }
    }

    @VisibleForTesting
    public void clearCache() {
        // Empties only the in-memory cache; the index is untouched, so later gets reload from it.
        mCache.invalidateAll();
    }
}

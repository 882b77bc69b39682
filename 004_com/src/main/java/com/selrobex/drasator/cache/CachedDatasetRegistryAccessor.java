/*
 * Default-method layer between callers and the registry. It resolves dataset and target names,
 * opens a database connection through withConn only where one is needed, and turns registry counts
 * into messages or status records. Implementers supply withConn, getRegistry and getKernel.
 * Unknown names end in IllegalArgumentException rather than a null result.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.db.DatabaseConnection;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public interface CachedDatasetRegistryAccessor {

    /**
     * Builds a SPARQL update that deletes every triple in the graph, with graphName.toString()
     * placed inside the angle brackets.
     */
    public static String clearQueryUpdate(IRI graphName) {
        return String.format("with <%s> delete { ?s ?p ?o } where { ?s ?p ?o }", graphName.toString());
    }

    <T> T withConn(String database, Function<DatabaseConnection, T> action);

    CachedDatasetRegistry getRegistry();

    Kernel getKernel();

    default String refresh(IRI cachedDatasetName) {
        // Cached queries are looked up before cached graphs, so a name present in both is
        // refreshed as a query.
        CachedQueryImpl cq = getRegistry()
                .getCachedQueriesByName()
                .get(cachedDatasetName);
        if (cq != null) {
            return withConn(cq.getDatabase(), conn -> {
                long count = getRegistry().refresh(cachedDatasetName, conn);
                return String.format("Refreshed cached query with %d solutions", count);
            });
        }
        else {
            CachedGraphImpl cg = getRegistry()
                    .getCachedGraph(cachedDatasetName);
            if (cg != null) {
                // An empty database name means the graph belongs to no database, so it is
                // refreshed with a null connection instead of opening one.
                long count = cg.getDatabase().equals("")
                        ? getRegistry().refresh(cachedDatasetName, null)
                        :
                            withConn(cg.getDatabase(), conn ->
                                    getRegistry().refresh(cachedDatasetName, conn));
                return String.format("Refreshed cached graph with %d triples", count);
            }
            else {
                throw new IllegalArgumentException("Cached dataset not found: " + Value.lex(cachedDatasetName));
            }
        }
    }

    default String cacheQuery(IRI cachedDatasetName, String database, @Nullable String refreshScript,
                              String targetName, String query) {
        // The target is resolved before any connection opens, so an unknown target fails without
        // touching the database.
        CacheTarget ct = getCacheTarget(targetName);
        return withConn(database, conn -> {
            long count = getRegistry().cacheQuery(cachedDatasetName, database, refreshScript, ct, query, conn);
            return String.format("Cached query with %d solutions", count);
        });
    }

    default String cacheGraph(IRI cachedDatasetName, @Nullable String database,
                              @Nullable String refreshScript,
                              String targetName,
                              IRI graphName) {
        CacheTarget ct = getCacheTarget(targetName);
        long count;
        // With no database, the registry gets null for both database and connection; otherwise a
        // connection is opened just for this call.
        if (database != null) {
            count = withConn(database, conn ->
                    getRegistry().cacheGraph(cachedDatasetName, database, refreshScript, ct, graphName, conn));
        }
        else {
            count = getRegistry().cacheGraph(cachedDatasetName, null, refreshScript, ct, graphName, null);
        }
        return String.format("Cached graph with %d triples", count);
    }

    default CacheTargetImpl getCacheTarget(String name) {
        CacheTargetImpl ct = getRegistry().getTargetsByName().get(name);
        // A missing localhost target is created or fetched on demand and returned without the
        // localOptimized step applied below.
        if (ct == null && name.equals("localhost")) {
            return getRegistry().addOrGetLocalTarget();
        }
        if (ct == null) {
            throw new IllegalArgumentException("Unknown cache target: " + name);
        }
        // Found targets are passed through LocalCacheTarget.localOptimized with the kernel rather
        // than returned directly.
        return LocalCacheTarget.localOptimized(getKernel(), ct);
    }

    default CachedDatasetStatus status(IRI cachedDatasetName) {
        // Graphs are checked first here, the reverse of the order in refresh, and the kind is
        // reported as the literal graph or query.
        CachedGraphImpl cg = getRegistry().getCachedGraph(cachedDatasetName);
        if (cg != null) {
            return new CachedDatasetStatus(cg.getName(), "graph",
                    cg.getTarget().getName(),
                    cg.size(), getRegistry().getLastRefreshed(cachedDatasetName));
        }
        else if (getRegistry().getCachedQueriesByName().containsKey(cachedDatasetName)) {
            CachedQueryImpl cq = getRegistry().getCachedQueriesByName().get(cachedDatasetName);
            return new CachedDatasetStatus(cq.getName(), "query",
                    cq.getTarget().getName(),
                    cq.size(), getRegistry().getLastRefreshed(cachedDatasetName));
        }
        else {
            throw new IllegalArgumentException("Unknown cached dataset name " + cachedDatasetName);
        }

    }


    default List<CachedDatasetStatus> status(@Nullable Iterable<IRI> cachedDatasetNames) {
        // A null or empty argument reports every dataset, cached queries first and then graphs,
        // each looked up again by name.
        if (cachedDatasetNames == null || Iterables.isEmpty(cachedDatasetNames)) {
            return Streams.concat(getRegistry().getCachedQueries().stream().map(CachedDataset::getName),
                    getRegistry().getCachedGraphs().stream().map(CachedDataset::getName))
                    .map(this::status)
                    .collect(Collectors.toList());
        }
        else {
            // An unknown name throws from status and aborts the whole list.
            return Streams.stream(cachedDatasetNames)
                    .map(this::status)
                    .collect(Collectors.toList());
        }
    }
}

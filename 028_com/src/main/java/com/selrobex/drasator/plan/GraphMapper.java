package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents the operation of entailment on a set of graphs. Every graph in a database is obtained as a disjoint union
 * of some other set of graphs. Use of this interface facilities the union operations, as well as filtering allowed graphs
 * by security rules.
 */
public interface GraphMapper {
    /**
     * Determines the set of graphs which should be scanned for the given graph name.
     *
     * @param alias a resource in canonical form, representing a graph name for a reference
     * @return a collection of graph names obtained as a disjoint union of further graphs
     */
    Set<Resource> map(Resource alias);

    /**
     * Should be true only when map returns its input unchanged; filterAware then skips mapping
     * entirely.
     */
    default boolean isTrivial() {
        return false;
    }

    static GraphMapper none() {
        return new GraphMapper() {
            @Override
            public Set<Resource> map(Resource alias) {
                return Collections.singleton(alias);
            }

            @Override
            public boolean isTrivial() {
                return true;
            }
        };
    }

    static GraphMapper filterAware(GraphMapper mapper, GraphFilter filter, ActionType action) {
        // No graph can be denied, so the mapper applies as it is.
        if (filter.isAllowAll()) {
            return mapper;
        }

        return graph -> {
            if (mapper.isTrivial()) return filterOnly(graph, filter, action);

            // Breadth-first walk over the mapping. A denied graph is replaced by the graphs it
            // maps to, and those are checked in turn. The seen set queues each graph only once, so
            // cycles in the mapping terminate.
            Queue<Resource> todo = Queues.newArrayDeque();
            Set<Resource> result = Sets.newHashSet();
            Set<Resource> seen = Sets.newHashSet();
            todo.add(graph);
            seen.add(graph);

            while (true) {
                Resource next = todo.poll();
                if (next == null) break;

                // A wildcard expands to the accessible graphs, and what they map to is added
                // without further checks.
                Stream<Resource> graphs = filterWildcards(next, filter, action);
                if (graphs != null) {
                    graphs = mapper.isTrivial()? graphs: graphs.flatMap(g -> mapper.map(g).stream());
                    graphs.forEach(result::add);
                }
                else {
                    Set<Resource> mapped = mapper.map(next);
                    // An accessible graph contributes everything it maps to.
                    if (filter.canAccess(action, next)) {
                        result.addAll(mapped);
                    }
                    else {
                        mapped.stream().filter(seen::add).forEach(todo::add);
                    }
                }
            }

            return result;
        };
    }

    /**
     * Filter without mapping: a wildcard expands to its accessible members, and a concrete graph
     * is either kept or dropped.
     */
    static Set<Resource> filterOnly(Resource graph, GraphFilter filter, ActionType action) {
        Stream<Resource> graphs = filterWildcards(graph, filter, action);
        if (graphs != null) return graphs.collect(Collectors.toSet());
        else return filter.canAccess(action, graph)? Collections.singleton(graph): Collections.emptySet();
    }

    /**
     * Returns null unless the graph is the ALL, LOCAL, NAMED or VIRTUAL wildcard; callers treat
     * null as a request for a per-graph check.
     */
    static Stream<Resource> filterWildcards(Resource graph, GraphFilter filter, ActionType action) {
        if (Contexts.isAll(graph)) {
            return Streams.stream(filter.hasAccessTo(action));
        }
        else if (Contexts.isLocal(graph)) {
            // LOCAL excludes virtual graphs, and an ALL or LOCAL grant expands to the NAMED and
            // DEFAULT graphs.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> !Values.isVirtual(g))
                    .flatMap(g -> Contexts.isAllOrLocal(g)? Stream.of(new IRI[] { Contexts.NAMED, Contexts.DEFAULT }): Stream.of(g));
        }
        else if (Contexts.isNamed(graph)) {
            // NAMED excludes the default graph and virtual graphs; an ALL or LOCAL grant collapses
            // to NAMED.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> !Values.isDefaultGraph(g) && !Values.isVirtual(g))
                    .map(g -> Contexts.isAllOrLocal(g)? Contexts.NAMED: g);
        }
        else if (Contexts.VIRTUAL.equals(graph)) {
            // VIRTUAL keeps only virtual graphs; an ALL grant becomes VIRTUAL.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> Contexts.isAll(g) || Values.isVirtual(g))
                    .map(g -> Contexts.isAll(g)? Contexts.VIRTUAL: g);
        }
        else {
            return null;
        }
    }
}

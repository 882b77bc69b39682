/*
 * Keeps an in-memory map from alias IRIs to sets of graphs, loaded lazily by a query that
 * subclasses run through select and then edited in place. Every read or edit first calls
 * assertInitialized, which loads the map through initialize while the loaded flag is false;
 * invalidate clears that flag so the next access reloads. Before the first edit after a load,
 * saveState takes a snapshot that reset restores, and mChanged records edits made since the last
 * load. The object serves as its own updater.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGraphAliases implements LazyGraphAliases, GraphAliasesUpdater {

    protected static final Logger LOGGER = LoggerFactory.getLogger(GraphAliases.class);

    /**
     * Every value stored here is an ImmutableSet, whether it comes from the load, add or remove.
     */
    protected final Map<IRI, Set<Resource>> mAliases = Maps.newHashMap();
    /**
     * Copy of mAliases taken before the first edit since the last load; null until such an edit is
     * made.
     */
    private ImmutableMap<IRI, Set<Resource>> mLastInitialized = null;

    /**
     * Volatile, because invalidate writes it without holding the lock that initialize takes.
     */
    protected volatile boolean mIsInitialized = false;

    /**
     * True when the map has been edited since the last successful load; initialize sets it back to
     * false.
     */
    protected boolean mChanged = false;

    /**
     * Copies the entries of the other instance, so the immutable value sets are shared, along with
     * its flags and snapshot.
     */
    protected AbstractGraphAliases(AbstractGraphAliases theAliases) {
        mAliases.putAll(theAliases.mAliases);
        mIsInitialized = theAliases.mIsInitialized;
        mLastInitialized = theAliases.mLastInitialized;
        mChanged = theAliases.mChanged;
    }

    protected AbstractGraphAliases() {
    }

    @Override
    public GraphAliasesUpdater updater() {
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return mAliases.isEmpty();
    }

    /**
     * Synchronized on the same object as initialize, which checks the flag again, so concurrent
     * first accesses load only once.
     */
    protected synchronized void assertInitialized() {
        if (!mIsInitialized) {
            initialize();
        }
    }

    /**
     * Only the first edit takes a snapshot, so reset returns to the loaded state and not to an
     * intermediate one.
     */
    protected void saveState() {
        if (mLastInitialized == null) {
            mLastInitialized = ImmutableMap.copyOf(mAliases);
        }
    }
    
    @Override
    public void invalidate() {
        LOGGER.debug("Graph alias configuration invalidated");
        // The map is not cleared here; the next access reloads it.
        mIsInitialized = false;
    }

    @Override
    public final synchronized void initialize() {
        if (mIsInitialized) {
            return;
        }
        LOGGER.debug("Loading named graph alias configuration from data");
        mAliases.clear();
        // in case we get errors during initialization so we can retry
        mIsInitialized = true;
        // Rows are ordered by alias, so each alias's graphs arrive consecutively and the set is
        // flushed when the alias changes. For example, rows (a,g1), (a,g2), (b,g3) give a→{g1,g2}
        // and b→{g3}.
        try (SelectQueryResult aliases = select("select ?alias ?graph { #pragma reasoning off \n" +
                                                                          "?alias <" + GraphAliasesVocabulary.GA_PREDICATE +"> ?graph } " +
                                                               "order by ?alias")) {
            IRI prevAlias = null;
            Set<Resource> graphs = Sets.newHashSet();
            while (aliases.hasNext()) {
                BindingSet next = aliases.next();
                IRI alias = getOrThrow(next, "alias", IRI.class);
                Resource graph = getOrThrow(next, "graph", Resource.class);

                if (prevAlias != null && !alias.equals(prevAlias)) {
                    mAliases.put(prevAlias, ImmutableSet.copyOf(graphs));
                    graphs.clear();
                }

                graphs.add(graph);

                prevAlias = alias;
            }
            // Flushes the last group. The set is empty only when the query returned no rows, which
            // leaves the map empty.
            if (!graphs.isEmpty()) {
                mAliases.put(prevAlias, ImmutableSet.copyOf(graphs));
            }
        }
        catch (Exception e) {
            // Clearing the flag makes the next access try the load again. The map may be left
            // partly filled.
            mIsInitialized = false;
            throw e;
        }
        // it's now consistent with what's in the DB
        mChanged = false;
        // The freshly loaded map becomes the new base, so the next edit takes a new snapshot.
        mLastInitialized = null;
    }

    /**
     * Obtain the binding of the given var and checks that it has the expected type. If not, throw
     * an exception whose message includes the name of the expected class.
     */
    private <T extends Resource> T getOrThrow(BindingSet bs, String var, Class<T> clazz) {
        Value val = bs.get(var);
        return Objects2.castTo(val, clazz, "Invalid graph alias configuration: %s is expected to be a %s",val, clazz.getSimpleName());
    }

    @Override
    public Set<IRI> aliases() {
        assertInitialized();
        return Collections.unmodifiableSet(mAliases.keySet());
    }

    @Override
    public Set<Resource> graphs(Resource alias) {
        assertInitialized();
        // Only IRIs are alias keys, so any other resource resolves to itself, and so does an IRI
        // with no entry.
        if (!(alias instanceof IRI)) return Collections.singleton(alias);
    	return mAliases.getOrDefault(alias, Collections.singleton(alias));
    }

    @Override
    public GraphAliasesUpdater add(IRI alias, Resource... graphs) {
        Preconditions.checkArgument(!Contexts.isDefaultGraphOrWildcard(alias), "The meta-graph " + alias + " cannot be an alias");
        assertInitialized();
        saveState();
        // Takes the union with the existing graphs: a→{g1} followed by add(a, g2) gives a→{g1,g2}.
        mAliases.merge(alias, ImmutableSet.copyOf(graphs),
		               (oldG,newG) -> ImmutableSet.copyOf(Sets.union(oldG,newG)));
        mChanged = true;
        LOGGER.debug("Added " + Joiner.on(',').join(graphs) + " to the definition of " + alias);
        return this;
    }

    @Override
    public GraphAliasesUpdater remove(IRI alias, Resource... graphs) {
        assertInitialized();
        saveState();
        mChanged = true;
        LOGGER.debug("Removed " + Joiner.on(',').join(graphs) + " from the definition of " + alias);
        // When no graphs are given, the whole alias is dropped.
        if (graphs.length == 0) {
            mAliases.remove(alias);
            return this;
        }
        mAliases.merge(alias, ImmutableSet.copyOf(graphs),
	                   (oldG,newG) -> {
		                   Set<Resource> diff = Sets.difference(oldG,newG);
		                   return diff.isEmpty() ? null : ImmutableSet.copyOf(diff);
	                   });
        return this;
    }

    @Override
    public GraphAliasesUpdater removeAll() {
        assertInitialized();
        saveState();
        LOGGER.debug("Graph configuration cleared");
        // Counts as a change only if there was something to clear.
        mChanged |= !mAliases.isEmpty();
        mAliases.clear();
        return this;
    }

    /**
     * Restores the aliases saved before the first change, if any.
     */
    @Override
    public void reset() {
        // With no snapshot there has been no add, remove or removeAll since the last load, so
        // nothing is restored. mChanged and the snapshot are left unchanged either way.
        if (mLastInitialized != null) {
            mAliases.clear();
            mAliases.putAll(mLastInitialized);
        }
    }

    /**
     * initialize closes the returned result through try-with-resources.
     */
    protected abstract SelectQueryResult select(String query);

    /**
     * Returns {@link GraphAliasesVocabulary#GA_GRAPH}.
     */
    public IRI getNamedGraph() {
        return GraphAliasesVocabulary.GA_GRAPH;
    }

}

/*
 * Decides, per user and database, which named graphs each action may reach. It builds a
 * GraphFilter from the user's effective permissions and caches it under a user/database key. On a
 * cache miss the loader computes the filter and wraps it in VirtualGraphFilter, which blocks
 * writes to graphs whose IRI starts with "virtual:". A listener on the system security manager
 * evicts all of a user's entries when that user's authentication or authorization changes, so the
 * next lookup recomputes from current permissions.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.StreamSupport;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of a {@link NamedGraphSecurityManager}; caches {@link GraphFilter}s for each user/database they access.</p>
 */
public final class DefaultNamedGraphSecurityManager implements NamedGraphSecurityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNamedGraphSecurityManager.class);

    private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

    /**
     * Values are soft, so the collector may drop filters under memory pressure; a dropped filter
     * is simply rebuilt by the loader on the next get.
     */
    private final LoadingCache<Key, GraphFilter> mFilterCache;

    private final SystemSecurityManager mSystemSecurityManager;

    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * Decides the outcome only when a non-super user ends up with no usable graph grants for the
     * database: allow everything if true, nothing if false.
     */
    private final boolean mEmptyAllowsAccess;

    /**
     * Create a new security manager
     */
    @Inject
    public DefaultNamedGraphSecurityManager(SystemSecurityManager theSystemSecurityManager,
                                            SecurityResourceFactory theSecurityResourceFactory,
                                            DrasatorConfiguration theConfiguration) {


        mSecurityResourceFactory = theSecurityResourceFactory;
        mSystemSecurityManager = theSystemSecurityManager;

        mEmptyAllowsAccess = theConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS);

        mFilterCache = CacheBuilder.newBuilder()
                                      .softValues()
                                      .concurrencyLevel(4)
                                      .build(new CacheLoader<Key, GraphFilter>() {
                                           @Override
                                           public GraphFilter load(Key theKey) throws Exception {
                                               return new VirtualGraphFilter(filter(theKey));
                                           }
                                       });

        theSystemSecurityManager.addListener(new SystemSecurityManager.SecurityChangedListener() {
            @Override
            public void authenticationChanged(String theUser) {
                mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), entry -> entry.getUser().equals(theUser)));
                invalidateCacheEntries(theUser);
            }

            @Override
            public void authorizationChanged(String theUser) {
                invalidateCacheEntries(theUser);
            }

            // Goes through the live key set and evicts only keys whose user equals the given name,
            // leaving other users' filters cached.
            private void invalidateCacheEntries(String theUser) {
                mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), entry -> entry.getUser().equals(theUser)));
            }
        });
    }

    public GraphFilter getFilter(String theUser, String theDatabase) {
        Key aKey = new Key(theUser, theDatabase);

        try {
            return mFilterCache.get(aKey);
        }
        catch (ExecutionException e) {
            // When loading fails with a checked exception, the filter is computed directly and not
            // cached, so a later call goes through the loader again.
            return new VirtualGraphFilter(filter(aKey));
        }
    }

    @Override
    public boolean canAccess(String theUser, String theDatabase, ActionType theAction, Resource theURI) {
        return getFilter(theUser, theDatabase).canAccess(theAction, theURI);
    }

    @Override
    public Iterable<Resource> hasAccessTo(String theUser, String theDatabase, ActionType theAction) {
        return getFilter(theUser, theDatabase).hasAccessTo(theAction);
    }

    /**
     * Calculate the filter of graph IRIs that the user can access in the database.
     *
     * @param theKey the user and database
     * @return the graph filter
     */
    private GraphFilter filter(Key theKey) {
        Multimap<ActionType, Resource> aMap = HashMultimap.create();

        try {
            User aUser = mSecurityResourceFactory.createUser(theKey.getUser());


            // Super users skip the permission scan entirely. Their allow-all filter is still
            // wrapped by the loader, so writes to virtual graphs stay blocked.
            if (mSystemSecurityManager.isSuperUser(aUser)) {
                return GraphFilters.allowAll();
            }

            Set<PermissionResource> aPerms = mSystemSecurityManager.effectiveUserPermissions(aUser);
            for (PermissionResource aPerm : aPerms) {
                // Only permissions whose object type is NAMED_GRAPH contribute; every other
                // permission type is ignored here.
                if (aPerm.object().type() == CoreResourceType.NAMED_GRAPH) {
                    final ActionType aActionType = aPerm.action();

                    List<String> aResourceNames = SPLITTER.splitToList(aPerm.object().name());
                    if (aResourceNames.get(0).equals(theKey.getDatabase())) {
                        StreamSupport.stream(Iterables.skip(aResourceNames, 1).spliterator(), false)
                                     .forEach(input -> {
                                         // "*" maps to Contexts.ALL, which
                                         // GraphFilterImpl.canAccess treats as matching any graph
                                         // for that action.
                                         if (input.equals("*")) {
                                             aMap.put(aActionType, Contexts.ALL);
                                         } else {
                                             // graph names that are not valid IRIs are skipped
                                             try {
                                                 aMap.put(aActionType, Values.iri(input));
                                             }
                                             catch (IllegalArgumentException e) {
                                                 // swallow
                                             }
                                         }
                                     });
                    }
                }
            }

            // An empty map means no grant in this database produced a graph. This covers grants
            // for other databases and names that are not IRIs, and the configured option decides
            // the result.
            if (aMap.isEmpty()) {
                return mEmptyAllowsAccess ? GraphFilters.allowAll() : GraphFilters.allowNone();
            }
        } catch (SecurityManagerException | DrasatorSecurityException e) {
            // After a logged failure, execution falls through and returns a filter of whatever
            // entries were gathered before it. That may be empty, in which case every access check
            // returns false.
            LOGGER.warn("Unexpected exception found while reading named graph permissions for {}",theKey, e);
        }

        // Convert permissions to graph URIs into a set of allowed graphs
        return new GraphFilterImpl(aMap);
    }

    /**
     * Backed by a multimap from action to allowed graph resources; actions with no entries get an
     * empty collection, so their checks fail.
     */
    private static final class GraphFilterImpl implements GraphFilter {

        private final Multimap<ActionType, Resource> mMap;

        public GraphFilterImpl(Multimap<ActionType, Resource> theMap) {
            mMap = theMap;
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            return mMap.get(theAction);
        }

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            Collection<Resource> aURIs = mMap.get(theAction);
            // A null URI stands for the default graph and is looked up as Contexts.DEFAULT.
            // Contexts.ALL grants any graph, so a READ map of {ALL} makes canAccess(READ, anyIri)
            // return true.
            return aURIs.contains(theURI == null ? Contexts.DEFAULT : theURI) || aURIs.contains(Contexts.ALL);
        }
    }

    private static final class VirtualGraphFilter implements GraphFilter {

        private final GraphFilter mGraphFilter;

        private VirtualGraphFilter(GraphFilter theFilter) {
            mGraphFilter = theFilter;
        }

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            // Only WRITE to a "virtual:" IRI is refused here; reads of such graphs, and a null
            // URI, pass through to the wrapped filter.
            if (theAction == ActionType.WRITE && theURI != null && theURI.stringValue().startsWith("virtual:")) {
                return false;
            }

            return mGraphFilter.canAccess(theAction, theURI);
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            // For WRITE, the result is a lazy view that hides "virtual:" IRIs from the wrapped
            // filter's collection; other actions get the wrapped result unchanged.
            return theAction == ActionType.WRITE
                 ? Iterables.filter(mGraphFilter.hasAccessTo(theAction), theURI -> !theURI.stringValue().startsWith("virtual:"))
                 : mGraphFilter.hasAccessTo(theAction);
        }
    }

    /**
     * Serves as the cache key. Equality and hash use both user and database, compared
     * null-tolerantly, so one user has a separate filter per database.
     */
    private static final class Key {

        private final String mUser;

        private final String mDatabase;

        public Key(String theUser, String theDatabase) {
            mUser = theUser;
            mDatabase = theDatabase;
        }

        public String getDatabase() {
            return mDatabase;
        }

        public String getUser() {
            return mUser;
        }

        @Override
        public boolean equals(Object theObject) {
            if (this == theObject) {
                return true;
            }
            else if (theObject == null || getClass() != theObject.getClass()) {
                return false;
            }
            else {
                Key aKey = (Key) theObject;
                return (Objects.equal(mUser, aKey.mUser) &&
                        Objects.equal(mDatabase, aKey.mDatabase));
            }
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mUser, mDatabase);
        }

        @Override
        public String toString() {
            // Produces "user, database", which is what the warning logged during filter
            // computation shows.
            return String.format("%s, %s", mUser, mDatabase);
        }
    }
}

/*
 * Builds and caches, for each user and database pair, a GraphFilter that decides which named
 * graphs the user may read or write. getFilter looks the pair up in a soft-valued Guava
 * LoadingCache. On a miss the loader calls filter(), which either grants everything to a superuser
 * or gathers the user's NAMED_GRAPH permissions for that database into an action-to-graph
 * multimap. Every result is wrapped in VirtualGraphFilter. The listener registered in the
 * constructor drops all cached entries of a user whose authentication or authorization changes, so
 * the next lookup rebuilds them from current permissions.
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

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Keeps a cache containing permission information about the schema of each user to determine and maintain
 * for each user which <i>namegraph</i>s it can access (read or write). Cache invalidation works via the authentication
 * and authorization event change listener (see {@link SystemSecurityManager#addListener(com.selrobex.drasator.security.SystemSecurityManager.SecurityChangedListener)}.
 * </p>
 * 
 */
public final class DefaultNamedGraphSecurityManager implements NamedGraphSecurityManager {

    /**
     * Key mapping for a database/user combination.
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
            if ((theObject == null) || (getClass() != theObject.getClass())) {
                return false;
            }

            Key aKey = (Key) theObject;

            // Both fields are compared null-tolerantly, so keys stay usable in the cache even when
            // a user or database name is null.
            return com.google.common.base.Objects.equal(mUser, aKey.mUser) && 
                   com.google.common.base.Objects.equal(mDatabase, aKey.mDatabase);
        }

        @Override
        public int hashCode() {
            return com.google.common.base.Objects.hashCode(mUser, mDatabase);
        }

        @Override
        public String toString() {
            return String.format("%s, %s", mUser, mDatabase);
        }
        
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNamedGraphSecurityManager.class);

    /**
     * Splits permission names on backslashes, dropping empty tokens and trimming each one, e.g.
     * "db1\ urn:g1 \*" gives ["db1", "urn:g1", "*"].
     */
    private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

    private final LoadingCache<Key, GraphFilter> mFilterCache;

    private final SystemSecurityManager mSystemSecurityManager;

    private final SecurityResourceFactory mSecurityResourceFactory;

    /**
     * The configuration option {@link SecurityOptions#NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS}.
     */
    private final boolean mEmptyAllowsAccess;

    @Inject
    public DefaultNamedGraphSecurityManager(SystemSecurityManager theSystemSecurityManager, SecurityResourceFactory theSecurityResourceFactory, DrasatorConfiguration theConfiguration) {
        mSecurityResourceFactory = theSecurityResourceFactory;
        mSystemSecurityManager = theSystemSecurityManager;

        // Read once into a final field, so a later change to the option is not seen by this
        // instance.
        mEmptyAllowsAccess = (Boolean) theConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS);

        // Soft values let the garbage collector drop filters under memory pressure; a dropped
        // entry is simply rebuilt by the loader on the next get.
        mFilterCache = CacheBuilder.newBuilder().softValues().concurrencyLevel(4).build(new CacheLoader<Key, GraphFilter>() {

            @Override
            public GraphFilter load(Key theKey) throws Exception {
                return new VirtualGraphFilter(filter(theKey));
            }
        });

        // register the named graph security cache with the user listener so its properly
        // purged
        theSystemSecurityManager.addListener(new SystemSecurityManager.SecurityChangedListener() {

            public void authenticationChanged(String theUser) {
                mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), (Key theKey) -> theKey.getUser().equals(theUser)));

                invalidateCacheEntries(theUser);
            }

            public void authorizationChanged(String theUser) {
                invalidateCacheEntries(theUser);
            }

            private void invalidateCacheEntries(String theUser) {
                // Matches keys by user only, so one change removes that user's entries for every
                // database, e.g. both (alice, db1) and (alice, db2).
                mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), (Key theKey) -> theKey.getUser().equals(theUser)));
            }
        });
    }

    public GraphFilter getFilter(String theUser, String theDatabase) {
        Key aKey = new Key(theUser, theDatabase);

        try {
            return mFilterCache.get(aKey);
        }
        catch (ExecutionException e) {
            // If the loader fails with a checked exception, the filter is built directly and
            // returned without being cached.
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
     * Derives the filter for one key: superusers get allow-all, other users get the graphs named
     * in their NAMED_GRAPH permissions whose first name segment equals the key's database.
     */
    private GraphFilter filter(Key theKey) {
        Multimap<ActionType, Resource> aMap = HashMultimap.create();

        try {
            User aUser = mSecurityResourceFactory.createUser(theKey.getUser());

            if (mSystemSecurityManager.isSuperUser(aUser)) {
                // Callers still wrap this in VirtualGraphFilter, so even a superuser cannot write
                // to virtual graphs.
                return GraphFilters.allowAll();
            }

            Set<PermissionResource> aPerms = mSystemSecurityManager.effectiveUserPermissions(aUser);

            for (PermissionResource aPerm : aPerms) {
                if (aPerm.object().type() == CoreResourceType.NAMED_GRAPH) {

                    ActionType aActionType = aPerm.action();
                    List<String> aResourceNames = SPLITTER.splitToList(aPerm.object().name());

                    // The first segment names the database; the remaining segments are graph IRIs
                    // granted for the permission's action.
                    if (aResourceNames.get(0).equals(theKey.getDatabase())) {
                        aMap.putAll(aActionType, Iterables.transform(Iterables.skip(aResourceNames, 1), (String input) -> {
                            if (input.equals("*")) {
                                return Contexts.ALL;
                            }

                            return Values.iri(input);
                        }));
                    }
                }
            }

            if (aMap.isEmpty()) {
                // When no permission matches this database, the configured option decides between
                // allowing every graph and allowing none.
                return mEmptyAllowsAccess ? GraphFilters.allowAll() : GraphFilters.allowNone();
            }
        }
        catch (SecurityManagerException | DrasatorSecurityException e) {
            // After logging, control falls through and wraps whatever was collected before the
            // failure; an empty map then denies every graph regardless of mEmptyAllowsAccess.
            LOGGER.warn("Unexpected exception found while reading named graph permissions for {}", theKey, e);
        }

        return new GraphFilterImpl(aMap);
    }

    /**
     * Filter backed by the action-to-graph multimap built in filter().
     */
    private static final class GraphFilterImpl implements GraphFilter {

        private final Multimap<ActionType, Resource> mMap;

        public GraphFilterImpl(Multimap<ActionType, Resource> theMap) {
            mMap = theMap;
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            // Returns the multimap's collection for the action, which is empty when the action has
            // no grants.
            return mMap.get(theAction);
        }

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            Collection<Resource> aURIs = mMap.get(theAction);

            // A null URI is checked as the default graph, and an ALL entry grants every graph for
            // that action. With READ mapped to {urn:g}, urn:g passes, urn:h fails and null fails
            // unless DEFAULT was granted.
            return aURIs.contains(theURI == null ? Contexts.DEFAULT : theURI) || aURIs.contains(Contexts.ALL);
        }
    }

    /**
     * Default {@link GraphFilter} that contains implicit rules, like not allowing write
     * operations on virtual graphs.
     * 
     */
    private static final class VirtualGraphFilter implements GraphFilter {

        /**
         * Adapted filter, which is delegated to.
         */
        private final GraphFilter mGraphFilter;

        /**
         * Create a new VirtualGraphFilter.
         */
        private VirtualGraphFilter(GraphFilter theFilter) {
            mGraphFilter = theFilter;
        }

        @Override
        public boolean canAccess(ActionType theAction, Resource theURI) {
            // Writes to any graph whose IRI starts with "virtual:" are refused here before the
            // wrapped filter is asked, whatever it would allow.
            if (theAction == ActionType.WRITE &&
                theURI != null && theURI.stringValue().startsWith("virtual:")) {
                return false;
            }
            return mGraphFilter.canAccess(theAction, theURI);
        }

        @Override
        public Iterable<Resource> hasAccessTo(ActionType theAction) {
            // For writes, the listing hides virtual graphs so it agrees with canAccess; other
            // actions pass through unchanged.
            return theAction == ActionType.WRITE ? Iterables.filter(mGraphFilter.hasAccessTo(theAction), (Resource theGraph) -> !theGraph.stringValue().startsWith("virtual:")) : mGraphFilter.hasAccessTo(theAction);
        }
    }
}

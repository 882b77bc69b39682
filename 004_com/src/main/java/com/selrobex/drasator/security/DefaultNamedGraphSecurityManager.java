/*
 * Decides which named graphs a user may read or write in a database, building one filter per user
 * and database from that user's effective permissions and caching it. A request goes through
 * getFilter, which loads the cache entry via filter(Key) on a miss and wraps the result so that
 * writes to graphs whose name begins with virtual: are refused. Super users get every graph;
 * otherwise named-graph permissions whose first backslash-separated segment matches the database
 * supply the allowed graphs per action. A listener on the system security manager drops a user's
 * cached filters whenever that user's authentication or authorization changes, so the next call
 * rebuilds them.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic implementation over top of the default security manager.
 */
public final class DefaultNamedGraphSecurityManager implements NamedGraphSecurityManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNamedGraphSecurityManager.class);

	/**
	 * Splits a named-graph permission name on backslashes, dropping empty segments and trimming
	 * each, so db1\g\* gives [db1, g, *].
	 */
	private static final Splitter SPLITTER = Splitter.on('\\').omitEmptyStrings().trimResults();

	private final LoadingCache<Key, GraphFilter> mFilterCache;

	private final SystemSecurityManager mSystemSecurityManager;

	private final SecurityResourceFactory mSecurityResourceFactory;

	/**
	 * Read once at construction from NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS; decides the result
	 * when a user holds no graph grant for the database.
	 */
	private final boolean mEmptyAllowsAccess;

	/**
	 * Create a new instance
	 */
	@Inject
	public DefaultNamedGraphSecurityManager(final SystemSecurityManager theSystemSecurityManager,
	                                        final SecurityResourceFactory theSecurityResourceFactory,
	                                        final DrasatorConfiguration theConfiguration) {
		mSecurityResourceFactory = theSecurityResourceFactory;
		mSystemSecurityManager = theSystemSecurityManager;

		mEmptyAllowsAccess = theConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS);
		// Soft values let the collector drop filters under memory pressure; the next read rebuilds
		// them through load.
		mFilterCache = CacheBuilder.newBuilder().softValues().concurrencyLevel(4).build(new CacheLoader<Key, GraphFilter>() {
			@Override
			public GraphFilter load(final Key theKey) throws Exception {
				return new VirtualGraphFilter(filter(theKey));
			}
		});

		theSystemSecurityManager.addListener(new SystemSecurityManager.SecurityChangedListener() {
			@Override
			public void authenticationChanged(final String theUser) {
				mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), new Predicate<Key>() {
					@Override
					public boolean apply(final Key given) {
						return given.getUser().equals(theUser);
					}
				}));
				invalidateCacheEntries(theUser);
			}

			@Override
			public void authorizationChanged(final String theUser) {
				invalidateCacheEntries(theUser);
			}

			// Keys are matched on user only, so the cached filters for every database of that user
			// are dropped, not just one.
			private void invalidateCacheEntries(final String theUser) {
				mFilterCache.invalidateAll(Iterables.filter(mFilterCache.asMap().keySet(), new Predicate<Key>() {
					@Override
					public boolean apply(final Key given) {
						return given.getUser().equals(theUser);
					}
				}));
			}
		});
	}

	public GraphFilter getFilter(final String theUser, final String theDatabase) {
		final Key aKey = new Key(theUser, theDatabase);
		try {
			// Loads through filter(Key) on a miss; checked exceptions from the loader arrive here
			// wrapped in ExecutionException.
			return mFilterCache.get(aKey);
		} catch (ExecutionException e) {
			// A failed read is not cached: the user gets no graph until a later read succeeds.
			LOGGER.warn("Unexpected exception found while reading named graph permissions for {}", aKey, e.getCause());
			return new VirtualGraphFilter(GraphFilters.allowNone());
		}
	}

	@Override
	public boolean canAccess(final String theUser, final String theDatabase, final ActionType theAction, final com.drasator.stark.Resource theURI) {
		return getFilter(theUser, theDatabase).canAccess(theAction, theURI);
	}

	@Override
	public Iterable<com.drasator.stark.Resource> hasAccessTo(final String theUser, final String theDatabase, final ActionType theAction) {
		return getFilter(theUser, theDatabase).hasAccessTo(theAction);
	}

	private GraphFilter filter(final Key theKey) throws SecurityManagerException, DrasatorSecurityException {
		final Multimap<ActionType, com.drasator.stark.Resource> aMap = HashMultimap.create();

		try {
			final User aUser = mSecurityResourceFactory.createUser(theKey.getUser());

			// A super user bypasses all grants, and the result is still wrapped by
			// VirtualGraphFilter.
			if (mSystemSecurityManager.isSuperUser(aUser)) {
				return GraphFilters.allowAll();
			}

			final Set<PermissionResource> aPerms = mSystemSecurityManager.effectiveUserPermissions(aUser);

			for (PermissionResource aPerm : aPerms) {
				if (aPerm.object().type() == CoreResourceType.NAMED_GRAPH) {

					final ActionType aActionType = aPerm.action();

					// the first segment is the database, the rest are graph names
					final List<String> aResourceNames = SPLITTER.splitToList(aPerm.object().name());

					// Only grants for this database count; for db1\g\* and database db1, the
					// action gets g as an IRI and Contexts.ALL.
					if (aResourceNames.get(0).equals(theKey.getDatabase())) {
						StreamSupport.stream(Iterables.skip(aResourceNames, 1).spliterator(), false).forEach(input -> {
							if (input.equals("*")) {
								aMap.put(aActionType, Contexts.ALL);
							} else {
								try {
									aMap.put(aActionType, Values.iri(input));
								} catch (IllegalArgumentException ex) {
									// names that are not valid IRIs are skipped
								}
							}
						});
					}
				}
			}


			// Empty also when the user has named-graph grants only for other databases or only
			// invalid names.
			if (aMap.isEmpty()) {
				return mEmptyAllowsAccess
					   ? GraphFilters.allowAll()
					   : GraphFilters.allowNone();
			}
		} catch (SecurityManagerException | DrasatorSecurityException e) {
			// Thrown on, so that no filter made from a failed read is cached.
			throw e;
		}

		// The multimap is handed over as is; each action maps to its allowed graphs.
		return new GraphFilterImpl(aMap);
	}

	/**
	 * Answers from the action-to-graphs multimap; an action with no grants yields an empty
	 * collection, so canAccess is false and hasAccessTo is empty.
	 */
	private static final class GraphFilterImpl implements GraphFilter {

		private final Multimap<ActionType, com.drasator.stark.Resource> mMap;

		public GraphFilterImpl(final Multimap<ActionType, com.drasator.stark.Resource> theMap) {
			mMap = theMap;
		}

		@Override
		public Iterable<com.drasator.stark.Resource> hasAccessTo(final ActionType theAction) {
			return mMap.get(theAction);
		}

		@Override
		public boolean canAccess(final ActionType theAction, final com.drasator.stark.Resource theURI) {
			final Collection<com.drasator.stark.Resource> aURIs = mMap.get(theAction);
			// A null URI is checked as the default graph.
			return aURIs.contains(theURI == null ? Contexts.DEFAULT : theURI)
					// a wildcard grant covers every graph
					|| aURIs.contains(Contexts.ALL);
		}
	}

	/**
	 * Wraps another filter and, for WRITE only, hides any graph whose string form starts with
	 * virtual:; reads pass through unchanged.
	 */
	private static final class VirtualGraphFilter implements GraphFilter {

		private final GraphFilter mGraphFilter;

		private VirtualGraphFilter(final GraphFilter theFilter) {
			mGraphFilter = theFilter;
		}

		@Override
		public boolean canAccess(final ActionType theAction, final com.drasator.stark.Resource theURI) {
			// The null check comes first so a null URI still reaches the inner filter, which in
			// GraphFilterImpl treats it as the default graph.
			if (theAction == ActionType.WRITE && theURI != null && theURI.toString().startsWith("virtual:")) {
				return false;
			}

			return mGraphFilter.canAccess(theAction, theURI);
		}
		@Override
		public Iterable<com.drasator.stark.Resource> hasAccessTo(final ActionType theAction) {
			// Remove the filtered out URI from the response if we are doing a write
			return theAction == ActionType.WRITE
				   ? Iterables.filter(mGraphFilter.hasAccessTo(theAction), input ->
							!input.toString().startsWith("virtual:"))
				   : mGraphFilter.hasAccessTo(theAction);
		}
	}

	/**
	 * Cache key of user and database; equals and hashCode cover both and tolerate nulls through
	 * Guava's Objects.
	 */
	private static final class Key {

		private final String mUser;
		private final String mDatabase;

		public Key(final String theUser, final String theDatabase) {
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
		public boolean equals(final Object theObject) {
			if (this == theObject) {
				return true;
			}
			if (theObject == null || getClass() != theObject.getClass()) {
				return false;
			}

			final Key aKey = (Key) theObject;

			return Objects.equal(this.mUser, aKey.mUser)
			       && Objects.equal(this.mDatabase, aKey.mDatabase);
		}


		@Override
		public int hashCode() {
			return Objects.hashCode(mUser, mDatabase);
		}

		@Override
		public String toString() {
			return String.format("%s, %s", mUser, mDatabase);
		}
	}
}

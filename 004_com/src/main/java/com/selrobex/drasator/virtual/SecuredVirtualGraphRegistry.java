package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

/**
 * Secured wrapper of a raw {@link VirtualGraphRegistry}.
 */
@Singleton
public final class SecuredVirtualGraphRegistry implements VirtualGraphRegistry {

	/**
	 * Name of the binding that supplies the unsecured registry this class delegates to.
	 */
	public static final String BASE = "SecuredVirtualGraphRegistry.base";

	private final VirtualGraphRegistry mVirtualGraphRegistry;
	/**
	 * Held as a provider and resolved again on each use through kernel().
	 */
	private final Provider<Kernel> mKernel;

	@Inject
	public SecuredVirtualGraphRegistry(@Named(BASE) final VirtualGraphRegistry theVirtualGraphRegistry,
	                                   final Provider<Kernel> theKernel) {
		mVirtualGraphRegistry = theVirtualGraphRegistry;
		mKernel = theKernel;
	}

	@Override
	public Iterator<String> getGraphNames() {
		// Filters lazily. Each name is checked exactly as the wrapped registry returns it.
		return Streams.stream(mVirtualGraphRegistry.getGraphNames())
		              .filter(SecuredVirtualGraphRegistry::hasVirtualGraphAny)
		              .iterator();
	}

	@Override
	public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
		return Streams.stream(mVirtualGraphRegistry.getVirtualGraphInfos())
		              .filter(info -> hasVirtualGraphAny(info.getIri()))
		              .collect(Collectors.toList());
	}

	@Override
	public ExtendedVirtualGraph getGraph(IRI iri) {
		// No check is made here. A null graph stays null, and any other graph is wrapped so that
		// each call on it is checked.
		return SecuredVirtualGraph.wrap(mVirtualGraphRegistry.getGraph(iri));
	}

	@Override
	public VirtualGraphInfo getVirtualGraphInfo(IRI theIRI) {
		assertVirtualGraphAny(theIRI.toString());
		return mVirtualGraphRegistry.getVirtualGraphInfo(theIRI);
	}

	@Override
	public Properties getOptions(IRI theIRI) {
		assertVirtualGraphRead(theIRI.toString());
		return mVirtualGraphRegistry.getOptions(theIRI);
	}

	@Override
	public String getMappingsString(final IRI theIRI, final Namespaces theNamespaces) {
		assertVirtualGraphRead(theIRI.toString());
		return mVirtualGraphRegistry.getMappingsString(theIRI, theNamespaces);
	}

	@Override
	public Set<Statement> getMappings(IRI theIRI) {
		assertVirtualGraphRead(theIRI.toString());
		return mVirtualGraphRegistry.getMappings(theIRI);
	}

	@Override
	public StatementSource getStatementSource(IRI theIRI, MappingDictionary theDictionary) {
		assertVirtualGraphRead(theIRI.toString());
		return mVirtualGraphRegistry.getStatementSource(theIRI, theDictionary);
	}

	@Override
	public boolean remove(final String name) {
		// Delete permission is needed up front. Permissions on the name are then revoked whatever
		// the wrapped registry returns.
		assertVirtualGraphDelete("virtual://" + name);
		final boolean success = mVirtualGraphRegistry.remove(name);
		vgPermission("virtual://" + name, false);
		return success;
	}

	@Override
	public void add(final String name, final String database, final String props, final String mappings,
	                final boolean overwrite) throws DrasatorException {
		// Create permission is checked on "*", and overwriting also needs delete on the name. The
		// grant runs only if the wrapped add returns without throwing.
		assertVirtualGraphCreate();
		if (overwrite) {
			assertVirtualGraphDelete("virtual://" + name);
		}
		mVirtualGraphRegistry.add(name, database, props, mappings, overwrite);
		vgPermission("virtual://" + name, true);
	}

	@Override
	public String getStoredMappingsString(final String name) throws IndexException {
		assertVirtualGraphRead("virtual://" + name);
		return mVirtualGraphRegistry.getStoredMappingsString(name);
	}

	@Override
	public boolean contains(final IRI iri) {
		// contains, size, close and syncCache pass through without any permission check.
		return mVirtualGraphRegistry.contains(iri);
	}

	@Override
	public int size() {
		return mVirtualGraphRegistry.size();
	}

	@Override
	public void close() {
		mVirtualGraphRegistry.close();
	}

	@Override
	public void syncCache() throws Exception {
		mVirtualGraphRegistry.syncCache();
	}

	private Kernel kernel() {
		return mKernel.get();
	}

	/**
	 * Grants the current user read and delete permissions on the virtual graph, or
	 * removes all user and role permissions on it.
	 */
	private void vgPermission(final String name, final boolean grant) {
		try {
			// The username is read before switching to the superuser, so the grants go to the
			// caller and not to the superuser.
			final String aUser = ShiroUtils.getAuthenticatedUsername();
			ShiroUtils.createSuperUser(kernel().getSecurityManager()).execute(() -> {
				if (!grant) {
					// Revoking scans every user and every role and deletes each virtual graph
					// permission whose first resource name equals the given name.
					for (String u : kernel().getUserManager().getAllUsers()) {
						for (final Permission aPerm : kernel().getPermissionManager().getUserPerms(u)) {
							if (aPerm.getResourceType().equals(CoreResourceType.VIRTUAL_GRAPH) && aPerm.getResourceNames().get(0).equals(name)) {
								kernel().getPermissionManager().deleteUserPerm(aPerm);
							}
						}
					}
					for (String aRole : kernel().getRoleManager().getAllRoles()) {
						for (final Permission aPerm : kernel().getPermissionManager().getRolePerms(aRole)) {
							if (aPerm.getResourceType().equals(CoreResourceType.VIRTUAL_GRAPH) && aPerm.getResourceNames().get(0).equals(name)) {
								kernel().getPermissionManager().deleteRolePerm(aPerm);
							}
						}
					}
				} else {
					grantOrNoop(aUser, ActionType.READ, CoreResourceType.VIRTUAL_GRAPH, name);
					grantOrNoop(aUser, ActionType.DELETE, CoreResourceType.VIRTUAL_GRAPH, name);
				}
				// The callable has no result to return.
				return null;
			});
		}
		catch (final ExecutionException e) {
			// A DrasatorException cause is rethrown as is; any other cause is wrapped.
			Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private void grantOrNoop(final String user, final ActionType permission, final SecurityResourceType resourceType,
	                         final String resource) {
		try {
			// When the permission already exists, the exception is swallowed so the add still
			// completes.
			kernel().getPermissionManager().addUserPerm(Permissions.create(user, permission, resourceType, resource));
		}
		catch (ResourceExistsException e) {
			// the permission is already granted
		}
	}

	/**
	 * Turns the throwing check into a boolean so it can be used as a stream filter.
	 */
	private static boolean hasVirtualGraphAny(String name) {
		try {
			assertVirtualGraphAny(name);

			return true;
		}
		catch (DrasatorAuthorizationException e) {
			return false;
		}
	}

	private static void assertVirtualGraphCreate() {
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.VIRTUAL_GRAPH, "*");
	}

	private static void assertVirtualGraphDelete(String name) {
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.VIRTUAL_GRAPH, name);
	}

	private static void assertVirtualGraphRead(String name) {
		ShiroUtils.require(ActionType.READ, CoreResourceType.VIRTUAL_GRAPH, name);
	}
	/**
	 * Passes if the user may read the name, create any virtual graph, or delete the name, tried in
	 * that order. When all three fail, the read failure is the one thrown.
	 */
	private static void assertVirtualGraphAny(String name) {
		try {
			assertVirtualGraphRead(name);
		}
		catch (DrasatorAuthorizationException readFailure) {
			try {
				assertVirtualGraphCreate();
			}
			catch (DrasatorAuthorizationException createFailure) {
				try {
					assertVirtualGraphDelete(name);
				}
				catch (DrasatorAuthorizationException deleteFailure) {
					throw readFailure;
				}
			}
		}
	}

	private static class SecuredVirtualGraph implements ExtendedVirtualGraph {

		private final ExtendedVirtualGraph mGraph;
		/**
		 * String form of the graph's virtual term, computed once and used in every check.
		 */
		private final String mIri;

		static SecuredVirtualGraph wrap(ExtendedVirtualGraph graph) {
			if(graph == null) {
				return null;
			} else {
				return new SecuredVirtualGraph(graph);
			}
		}
		
		/**
		 * Expects a non-null graph, since getName is called on it; wrap handles null before this
		 * point.
		 */
		private SecuredVirtualGraph(ExtendedVirtualGraph graph) {
			mGraph = graph;
			mIri = VirtualGraph.term(mGraph.getName()).toString();
		}

		@Override
		public StatementSource getStatementSource(final MappingDictionary dict) {
			assertVirtualGraphRead(mIri);
			return mGraph.getStatementSource(dict);
		}

		@Override
		public PlanNode translate(final IRI graph, final PlanNode body, final IntFunction<String> varNames, final boolean silent) {
			assertVirtualGraphRead(mIri);
			return mGraph.translate(graph, body, varNames, silent);
		}

		@Override
		public Set<TriplesMap> getTriplesMaps() {
			assertVirtualGraphRead(mIri);
			return mGraph.getTriplesMaps();
		}

		@Override
		public String getMappingsString(final Namespaces namespaces) {
			assertVirtualGraphRead(mIri);
			return mGraph.getMappingsString(namespaces);
		}

		@Override
		public double estimatedTripleCount() {
			assertVirtualGraphRead(mIri);
			return mGraph.estimatedTripleCount();
		}

		@Override
		public boolean isAccessibleFrom(final String dbName) {
			assertVirtualGraphRead(mIri);
			return mGraph.isAccessibleFrom(dbName);
		}

		@Override
		public String getName() {
			// Name, database and availability need only the weaker any-permission check; the other
			// calls need read.
			assertVirtualGraphAny(mIri);
			return mGraph.getName();
		}
		@Override
		public String getDatabase() {
			assertVirtualGraphAny(mIri);
			return mGraph.getDatabase();
		}
		@Override
		public Set<Statement> getMappings() {
			assertVirtualGraphRead(mIri);
			return mGraph.getMappings();
		}
		@Override
		public Properties getOptions() {
			assertVirtualGraphRead(mIri);
			return mGraph.getOptions();
		}
		@Override
		public boolean isAvailable() {
			assertVirtualGraphAny(mIri);
			return mGraph.isAvailable();
		}
		@Override
		public void close() throws Exception {
			// Closing is passed through without a check.
			mGraph.close();
		}
	}
}

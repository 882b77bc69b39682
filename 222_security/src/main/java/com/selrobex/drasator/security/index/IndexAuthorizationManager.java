/*
 * Keeps the security model (roles, role assignments, permissions and generic security resources)
 * in four in-memory maps keyed by id, which mirror what is stored in the index. Every read, filter
 * and existence check is answered from these maps alone and never queries the index. Writes go to
 * the index first, either as statement sets passed to the inherited add and delete or as the
 * prepared SPARQL delete updates, and each map changes only after that index call returns.
 * refresh() rebuilds all four maps from the loader, and the constructor runs it once at the end of
 * construction.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.AuthorizationManager;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.util.GraphBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Index-backed implementation of {@link AuthorizationManager} which keeps the security resources cached in memory.
 * </p>
 *
 */
public final class IndexAuthorizationManager extends IndexPersistence implements AuthorizationManager, Refreshable {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexAuthorizationManager.class);

	/**
	 * Delete updates of each kind of resource; with ?uri bound they delete one resource, unbound all of them.
	 */
	private final String mRoleQuery;

	private final String mRoleAssignmentQuery;

	private final String mPermissionQuery;

	/**
	 * Roles by id. Existence checks compare ids only, so two Role objects with the same id count
	 * as the same role.
	 */
	private final Map<IRI, Role> mRoles = Maps.newHashMap();

	/**
	 * Role assignments by id, filled by refresh(), add(RoleAssignment) and the delete methods.
	 */
	private final Map<IRI, RoleAssignment> mRoleAssignments = Maps.newHashMap();

	/**
	 * Generic security resources by id. Unlike the other three kinds there is no SPARQL delete
	 * update for these, so clear() removes them one graph at a time.
	 */
	private final Map<IRI, PermissionObject> mResources = Maps.newHashMap();

	/**
	 * Permissions by id. permissionsOf and permissionsOver scan all of its values.
	 */
	private final Map<IRI, PermissionResource> mPermissions = Maps.newHashMap();

	/**
	 * May be null. In that case refresh() does nothing and the caches start empty.
	 */
	private final ExistingSecurityResourcesLoader mResourcesLoader;

	public IndexAuthorizationManager(TransactionalConnectableConnection theConnection, ExistingSecurityResourcesLoader theLoader) throws SecurityManagerException {
		super(theConnection);

		mPermissionQuery = deleteWhere("?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object.");

		mRoleAssignmentQuery = deleteWhere("?uri a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role.");

		mRoleQuery = deleteWhere("?uri a sec:Role ; sec:name ?name.");

		// The loader must be assigned before the refresh() call below, because refresh() does
		// nothing while mResourcesLoader is still null.
		mResourcesLoader = theLoader;

		refresh();
	}

	/**
	 * Reloads all four caches from the loader, but only when a loader is present. Otherwise the
	 * current cache contents are kept as they are.
	 */
	@Override
	public void refresh() throws SecurityManagerException {
		if (mResourcesLoader != null) {
			super.refresh();

			// The maps are emptied before reloading so that entries no longer reported by the
			// loader do not linger. If the loader returns two items with the same id, put keeps
			// the later one.
			mRoles.clear();
			mRoleAssignments.clear();
			mPermissions.clear();
			mResources.clear();

			for (final Role aRole : mResourcesLoader.existingRoles()) {
				mRoles.put(aRole.id(), aRole);
			}

			for (final RoleAssignment aRoleAssignment : mResourcesLoader.existingRoleAssignments()) {
				mRoleAssignments.put(aRoleAssignment.id(), aRoleAssignment);
			}

			for (final PermissionResource aPerm : mResourcesLoader.existingPermissions()) {
				mPermissions.put(aPerm.id(), aPerm);
			}

			for (final PermissionObject aRes : mResourcesLoader.existingGenericSecurityResources()) {
				mResources.put(aRes.id(), aRes);
			}
		}
	}

	/**
	 * The same pattern serves as both the delete template and the where clause, so only triples
	 * from fully matching resources are removed. For a role the update reads "delete { ?uri a
	 * sec:Role ; sec:name ?name. } where { ... }" after the prefix line, and a role stored without
	 * sec:name would not match.
	 */
	private static String deleteWhere(final String thePattern) {
		return "prefix sec: <" + SecurityConstantsVocabulary.NS + ">\n" +
		       "delete {\n  " + thePattern + "\n}\n" +
		       "where {\n  " + thePattern + "\n}";
	}

	/**
	 * Runs a delete update of this class, for the resource theURI or, when it is null, for all resources of its kind.
	 */
	private void execute(final String theUpdate, final IRI theURI) throws QueryExecutionFailure {
		final UpdateQuery aUpdate = mQueryFactory.update(theUpdate, "tag:drasator:api:");
		// Leaving ?uri unbound lets the pattern match every resource of that kind, which is what
		// the deleteAll methods rely on.
		if (theURI != null) {
			aUpdate.parameter(VAR_URI, theURI);
		}
		aUpdate.execute();
	}

		/**
		 * These four predicates compare whole objects with equals, while the maps and assertExists
		 * compare ids.
		 */
		private Predicate<RoleAssignment> userIs(final User theUser) {
		return roleAssignment -> roleAssignment.user().equals(theUser);
	}

	private Predicate<RoleAssignment> roleIs(final Role theRole) {
		return roleAssignment -> roleAssignment.role().equals(theRole);
	}

	private Predicate<PermissionResource> subjectIs(final PermissionSubject theSubject) {
		return permission -> permission.subject().equals(theSubject);
	}

	private Predicate<PermissionResource> objectIs(final PermissionObject theObject) {
		return permission -> permission.object().equals(theObject);
	}

	/**
	 * add(PermissionObject), delete(PermissionObject) and clear() all use this graph, so a delete
	 * targets the same three statements that add wrote.
	 */
	private Set<Statement> resourceGraph(final PermissionObject theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// the cast picks instance(subject, types...): with an IRI, instance(types...) would make a blank node of both types
		aGraphBuilder.instance((com.drasator.stark.Resource) theResource.id(), SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE)
                 .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, theResource.name())
                 .addProperty(SecurityConstantsVocabulary.HAS_GENERIC_SECURITY_RESOURCE_TYPE, theResource.type().id());
		return aGraphBuilder.graph();
	}

	private Set<Statement> permissionGraph(final PermissionResource theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance((com.drasator.stark.Resource) theResource.id(), SecurityConstantsVocabulary.PERMISSION)
                 .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_SUBJECT, theResource.subject().id())
                 .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_ACTION, theResource.action().toString())
                 .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_OBJECT, theResource.object().id());
		return aGraphBuilder.graph();
	}

	private Set<Statement> roleGraph(final Role theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance((com.drasator.stark.Resource) theResource.id(), SecurityConstantsVocabulary.ROLE)
                 .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, theResource.name());
		return aGraphBuilder.graph();
	}

	private Set<Statement> roleAssignmentGraph(final RoleAssignment theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance((com.drasator.stark.Resource) theResource.id(), SecurityConstantsVocabulary.ROLE_ASSIGNMENT)
                 .addProperty(SecurityConstantsVocabulary.HAS_USER, theResource.user().id())
                 .addProperty(SecurityConstantsVocabulary.HAS_ROLE, theResource.role().id());
		return aGraphBuilder.graph();
	}


	/**
	 * Checks only the cache, not the index, so this stays correct only while every change goes
	 * through this class or is followed by refresh().
	 */
	private void assertExists(final Role theRole) throws ResourceNotFoundException {
		if (!mRoles.containsKey(theRole.id())) {
			throw new ResourceNotFoundException(theRole + " does not exist");
		}
	}

	private void assertExists(final RoleAssignment theRoleAssignment) throws ResourceNotFoundException {
		if (!mRoleAssignments.containsKey(theRoleAssignment.id())) {
			throw new ResourceNotFoundException(theRoleAssignment + " does not exist");
		}
	}

	private void assertExists(final PermissionResource thePerm) throws ResourceNotFoundException {
		if (!mPermissions.containsKey(thePerm.id())) {
			// The object itself goes only to the debug log; the exception message leaves it out.
			LOGGER.debug("Permission {} does not exist", thePerm);

			throw new ResourceNotFoundException("Permission does not exist.");
		}
	}

	@Override
	public void add(final Role theRole) throws ResourceExistsException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		if (mRoles.containsKey(theRole.id())) {
			throw new ResourceExistsException(theRole + " already exists");
		}

		// The index is written before the cache. If the inherited add throws, the role is not
		// cached, so a retry is not rejected as a duplicate.
		add(roleGraph(theRole));
		mRoles.put(theRole.id(), theRole);
	}

	@Override
	public void add(final RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);

		if (mRoleAssignments.containsKey(theRoleAssignment.id())) {
			throw new ResourceExistsException(theRoleAssignment + " already exists");
		}

		// Follows the same order as add(Role): duplicate check by id, index write, then cache
		// entry.
		add(roleAssignmentGraph(theRoleAssignment));
		mRoleAssignments.put(theRoleAssignment.id(), theRoleAssignment);
	}

	@Override
	public void add(final PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(thePermission);

		if (mPermissions.containsKey(thePermission.id())) {
			throw new ResourceExistsException(thePermission + " exists");
		}

		add(permissionGraph(thePermission));
		mPermissions.put(thePermission.id(), thePermission);
	}

	@Override
	public void add(final List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
		// Adds one at a time and stops at the first exception. Permissions added before it stay in
		// the index and the cache.
		for (PermissionResource aPermission : thePermissions) {
			add(aPermission);
		}
	}

	@Override
	public void delete(final Role theRole) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		// Only the role's own type and name triples are deleted. Assignments and permissions that
		// point to it are left untouched, and deleteRoleAssignments(Role) is the way to remove the
		// assignments.
		assertExists(theRole);

		// Binding ?uri to this id limits the delete to this role's triples.
		try {
			// The cache entry is removed only after the index delete returns. A
			// QueryExecutionFailure leaves the cache unchanged and is rethrown as a
			// SecurityManagerException.
			execute(mRoleQuery, theRole.id());
			mRoles.remove(theRole.id());
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role", e);
		}
	}

	@Override
	public void delete(final RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);

		assertExists(theRoleAssignment);

		try {
			execute(mRoleAssignmentQuery, theRoleAssignment.id());
			mRoleAssignments.remove(theRoleAssignment.id());
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role assignment", e);
		}
	}

	@Override
	public void delete(final PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(thePermission);

		assertExists(thePermission);

		try {
			execute(mPermissionQuery, thePermission.id());
			mPermissions.remove(thePermission.id());
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the permission", e);
		}
	}

	@Override
	public void deleteAllRoles() throws SecurityManagerException {
		// With ?uri unbound the update matches every role.
		try {
			execute(mRoleQuery, null);
			mRoles.clear();
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the roles", e);
		}
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException {
		try {
			execute(mRoleAssignmentQuery, null);
			mRoleAssignments.clear();
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the role assignments", e);
		}
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException {
		try {
			execute(mPermissionQuery, null);
			mPermissions.clear();
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("There was an error while deleting the permissions", e);
		}
	}

	@Override
	public void deleteRoleAssignments(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
		// roleAssignments returns an immutable copy, so delete() can remove entries from
		// mRoleAssignments while this loop runs without a ConcurrentModificationException.
		for (final RoleAssignment aRoleAssignment : roleAssignments(theUser)) {
			delete(aRoleAssignment);
		}
	}

	@Override
	public void deleteRoleAssignments(final Role theRole) throws SecurityManagerException, ResourceNotFoundException {
		for (final RoleAssignment aRoleAssignment : roleAssignments(theRole)) {
			delete(aRoleAssignment);
		}
	}

	@Override
	public void deletePermissions(final PermissionObject theResource) throws SecurityManagerException {
		final Iterable<PermissionResource> aPerms;
		if (theResource instanceof PermissionSubject) {
			// Copying into one set removes duplicates. A permission whose subject and object are
			// both theResource appears in both lists, but it is deleted once; a second delete
			// would fail in assertExists.
			aPerms = ImmutableSet.copyOf(Iterables.concat(permissionsOf((PermissionSubject) theResource),
			                                              permissionsOver(theResource)));
		}
		else {
			aPerms = permissionsOver(theResource);
		}

		try {
			// The set was built before any delete, so deleting cannot change what is being
			// iterated.
			for (PermissionResource aPerm : aPerms) {
				delete(aPerm);
			}
		} catch (ResourceNotFoundException e) {
			// We will never hit this since we shouldn't have permissions in the list that we didn't already have and nothing
			// else should be deleting them out from under us
			throw new AssertionError();
		}
	}

	@Override
	public void deletePermissions(Iterable<PermissionResource> thePermissions) throws SecurityManagerException, ResourceNotFoundException {
		// Stops at the first permission missing from the cache. Deletions already made are not
		// undone.
		for (PermissionResource aPermission : thePermissions) {
			delete(aPermission);
		}
	}

	@Override
	public void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) throws SecurityManagerException, ResourceNotFoundException {
		for (RoleAssignment aRoleAssignment : theRoleAssignments) {
			delete(aRoleAssignment);
		}
	}

	@Override
	public void clear() throws SecurityManagerException {
		// Each step clears its own cache only after its index update returns. A failure part way
		// through leaves the earlier kinds already cleared and the later ones intact.
		deleteAllRoles();

		deleteAllRoleAssignments();

		deleteAllPermissions();

		// The inherited graph delete is used rather than delete(PermissionObject), because that
		// method removes from mResources and would modify the map while this loop iterates over
		// it.
		for (PermissionObject aObj : mResources.values()) {
			delete(resourceGraph(aObj));
		}

		// The map is emptied only after every graph delete has returned.
		mResources.clear();
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException {
		// Returns a snapshot copy, so later adds or deletes do not show up in a set already
		// returned.
		return ImmutableSet.copyOf(mRoles.values());
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

		// A linear scan over every cached assignment. No check is made that the user exists, so an
		// unknown user simply yields an empty set.
		return FluentIterable.from(mRoleAssignments.values())
				.filter(userIs(theUser))
				.toSet();
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		return FluentIterable.from(mRoleAssignments.values())
				.filter(roleIs(theRole))
				.toSet();
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException {
		return ImmutableSet.copyOf(mRoleAssignments.values());
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws SecurityManagerException {
		Preconditions.checkNotNull(theSubject);

		// Matches on the subject object's equals over every cached permission, with no index
		// access.
		return FluentIterable.from(mPermissions.values())
				.filter(subjectIs(theSubject))
				.toSet();
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theObject) throws SecurityManagerException {
		Preconditions.checkNotNull(theObject);

		return FluentIterable.from(mPermissions.values())
				.filter(objectIs(theObject))
				.toSet();
	}

	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		// Combines the user's direct permissions with those of each role assigned to the user, and
		// the builder drops duplicates. For example, direct {P1} plus a role holding {P1, P2}
		// gives {P1, P2}.
		final ImmutableSet.Builder<PermissionResource> aPermissions = ImmutableSet.builder();
		aPermissions.addAll(permissionsOf(theUser));
		for (RoleAssignment roleAssignment : roleAssignments(theUser)) {
			aPermissions.addAll(permissionsOf(roleAssignment.role()));
		}
		return aPermissions.build();
	}

	@Override
	public boolean roleExists(final Role theRole) throws SecurityManagerException {
		Preconditions.checkNotNull(theRole);
		// Reflects only the cache, so a role written to the index by other means is missing until
		// refresh().
		return mRoles.containsKey(theRole.id());
	}

	@Override
	public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment) throws SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);
		return mRoleAssignments.containsKey(theRoleAssignment.id());
	}

	@Override
	public boolean permissionExists(final PermissionResource thePermission) throws SecurityManagerException {
		Preconditions.checkNotNull(thePermission);
		return mPermissions.containsKey(thePermission.id());
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException {
		return ImmutableSet.copyOf(mPermissions.values());
	}

	@Override
	public void add(PermissionObject theObject) throws SecurityManagerException, ResourceExistsException {
		Preconditions.checkNotNull(theObject);
		// exists() checks only mResources. The duplicate check therefore ignores resources that
		// are in the index but not yet loaded.
		if (exists(theObject)) {
			throw new ResourceExistsException(theObject + " already exists.");
		}

		add(resourceGraph(theObject));
		mResources.put(theObject.id(), theObject);
	}

	@Override
	public void delete(PermissionObject theObject) throws SecurityManagerException, ResourceNotFoundException {
		Preconditions.checkNotNull(theObject);
		if (!exists(theObject)) {
			throw new ResourceNotFoundException(theObject + " does not exist.");
		}

		try {
			// A failure of the graph delete is wrapped with a message of its own. The cache entry
			// stays in place, because removal happens only after the delete returns.
			delete(resourceGraph(theObject));
			mResources.remove(theObject.id());
		} catch (SecurityManagerException e) {
			throw new SecurityManagerException("There was an error while removing the object", e);
		}
	}

	@Override
	public boolean exists(PermissionObject theObject) throws SecurityManagerException {
		// Has no null check; a null argument fails with a NullPointerException from id().
		return mResources.containsKey(theObject.id());
	}

	@Override
	public void dispose() {
		try {
			// Closes the inherited connection. Any exception is passed to Utilities.rethrow, and
			// whatever that returns is thrown.
			mConnection.close();
		}
		catch (Exception theE) {
			throw Utilities.rethrow(theE);
		}
	}
}

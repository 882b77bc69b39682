package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.query.Query;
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

import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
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

	private final Query<GraphQueryResult> mRoleQuery;

	private final Query<GraphQueryResult> mRoleAssignmentQuery;

	private final Query<GraphQueryResult> mPermissionQuery;

	/**
	 * Each of these four caches is keyed by the resource id. Every existence check, read and
	 * filter in this class uses them, not the index.
	 */
	private final Map<IRI, Role> mRoles = Maps.newHashMap();

	private final Map<IRI, RoleAssignment> mRoleAssignments = Maps.newHashMap();

	private final Map<IRI, PermissionObject> mResources = Maps.newHashMap();

	private final Map<IRI, PermissionResource> mPermissions = Maps.newHashMap();

	private final ExistingSecurityResourcesLoader mResourcesLoader;

	/**
	 * Builds the three delete queries and then loads the caches. The loader must be assigned
	 * before refresh() is called, because refresh() does nothing while it is null.
	 */
	public IndexAuthorizationManager(IndexConnection theConnection, ExistingSecurityResourcesLoader theLoader) throws SecurityManagerException {
		super(theConnection);

		mPermissionQuery = mQueryFactory.createQuery("prefix sec: <" + SecurityConstantsVocabulary.ontology().uri() + ">\n" +
		                                             "construct\n" +
		                                             "where {\n" +
		                                             "  ?uri a sec:Permission ; sec:hasPermissionSubject ?subject ; sec:permissionAction ?action ; sec:hasPermissionObject ?object.\n" +
		                                             "}",
		                                             "tag:drasator:api:");

		mRoleAssignmentQuery = mQueryFactory.createQuery("prefix sec: <" + SecurityConstantsVocabulary.ontology().uri() + ">\n" +
		                                                 "construct\n" +
		                                                 "where {\n" +
		                                                 "  ?uri a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role.\n" +
		                                                 "}",
		                                                 "tag:drasator:api:");

		mRoleQuery = mQueryFactory.createQuery("prefix sec: <" + SecurityConstantsVocabulary.ontology().uri() + ">\n" +
		                                       "construct\n" +
		                                       "where {\n" +
		                                       "  ?uri a sec:Role ; sec:name ?name.\n" +
		                                       "}",
		                                       "tag:drasator:api:");

		mResourcesLoader = theLoader;

		// Fills the in-memory caches from the loader. This is the last step so that every field
		// above is already set.
		refresh();
	}

	/**
	 * Reloads all four caches from the loader, but only when a loader is present and
	 * needsRefresh() reports stale data. Otherwise the current cache contents are kept as they
	 * are.
	 */
	@Override
	public void refresh() throws SecurityManagerException {
		if (mResourcesLoader != null && needsRefresh()) {
			// The persistence state is refreshed first; the caches are then cleared and reloaded.
			// Entries with duplicate ids keep the last one the loader returns.
			super.refresh();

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

	private Predicate<RoleAssignment> userIs(final User theUser) {
		return roleAssignment -> roleAssignment.user().equals(theUser);
	}

	private Predicate<RoleAssignment> roleIs(final Role theRole) {
		return roleAssignment -> roleAssignment.role().equals(theRole);
	}

	private Predicate<PermissionResource> subjectIs(final PermissionSubject theRole) {
		return permission -> permission.subject().equals(theRole);
	}

	private Predicate<PermissionResource> objectIs(final PermissionObject theRole) {
		return permission -> permission.object().equals(theRole);
	}

	/**
	 * Produces the triples that add(PermissionObject) stores and that its delete removes. Both
	 * sides must build the same statements for a delete to match.
	 */
	private Model resourceGraph(final PermissionObject theResource) {
		final ModelBuilder aGraphBuilder = new ModelBuilder();
		aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE, theResource.id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE, theResource.type().id());
		return aGraphBuilder.model();
	}

	/**
	 * The action is stored as its toString() form, which is what sec:permissionAction holds when
	 * the permission query matches it.
	 */
	private Model permissionGraph(final PermissionResource theResource) {
		final ModelBuilder aGraphBuilder = new ModelBuilder();
		aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().PERMISSION, theResource.id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, theResource.subject().id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, theResource.action().toString())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, theResource.object().id());
		return aGraphBuilder.model();
	}

	private Model roleGraph(final Role theResource) {
		final ModelBuilder aGraphBuilder = new ModelBuilder();
		aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().ROLE, theResource.id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name());
		return aGraphBuilder.model();
	}

	private Model roleAssignmentGraph(final RoleAssignment theResource) {
		final ModelBuilder aGraphBuilder = new ModelBuilder();
		aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT, theResource.id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_USER, theResource.user().id())
                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_ROLE, theResource.role().id());
		return aGraphBuilder.model();
	}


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

	/**
	 * The exception message leaves out the permission; its details go only to the debug log.
	 */
	private void assertExists(final PermissionResource thePerm) throws ResourceNotFoundException {
		if (!mPermissions.containsKey(thePerm.id())) {
			LOGGER.debug("Permission {} does not exist", thePerm);

			throw new ResourceNotFoundException("Permission does not exist.");
		}
	}

	/**
	 * Duplicates are detected by id only; two roles with the same id but other fields still count
	 * as the same role.
	 */
	@Override
	public void add(final Role theRole) throws ResourceExistsException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		if (mRoles.containsKey(theRole.id())) {
			throw new ResourceExistsException(theRole + " already exists");
		}

		// Triples are written to the index before the cache is updated. If the write throws, the
		// cache does not gain the role.
		add(roleGraph(theRole));
		mRoles.put(theRole.id(), theRole);
	}

	@Override
	public void add(final RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);

		if (mRoleAssignments.containsKey(theRoleAssignment.id())) {
			throw new ResourceExistsException(theRoleAssignment + " already exists");
		}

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

	/**
	 * The role's triples are removed only after the cache confirms the role exists. Role
	 * assignments and permissions that refer to the role are not touched here.
	 */
	@Override
	public void delete(final Role theRole) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException {
		Preconditions.checkNotNull(theRole);

		assertExists(theRole);

		// The query object is shared between calls. Binding ?uri to this id limits the construct
		// to this role's triples, and the binding stays until the next parameter() call rebinds
		// it.
		mRoleQuery.parameter("uri", theRole.id());

		try {
			// The cache entry is removed only after the index delete returns. A
			// QueryEvaluationException leaves the cache unchanged and is rethrown as a
			// SecurityManagerException.
			delete(Models2.newModel(mRoleQuery.execute()));
			mRoles.remove(theRole.id());
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the role", e);
		}
	}

	@Override
	public void delete(final RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theRoleAssignment);

		assertExists(theRoleAssignment);

		mRoleAssignmentQuery.parameter("uri", theRoleAssignment.id());

		try {
			delete(Models2.newModel(mRoleAssignmentQuery.execute()));
			mRoleAssignments.remove(theRoleAssignment.id());
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the role assignment", e);
		}
	}

	@Override
	public void delete(final PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(thePermission);

		assertExists(thePermission);

		mPermissionQuery.parameter("uri", thePermission.id());

		try {
			delete(Models2.newModel(mPermissionQuery.execute()));
			mPermissions.remove(thePermission.id());
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the permission", e);
		}
	}

	/**
	 * Clearing the binding lets the construct match every role. Only roles that have both the type
	 * and a sec:name are matched, since the pattern needs both.
	 */
	@Override
	public void deleteAllRoles() throws SecurityManagerException {
		// The cast to Value picks the parameter overload that takes a value, so that null unbinds
		// ?uri.
		mRoleQuery.parameter("uri", (Value) null);

		try {
			delete(Models2.newModel(mRoleQuery.execute()));
			mRoles.clear();
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the roles", e);
		}
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException {
		mRoleAssignmentQuery.parameter("uri", (Value) null);

		try {
			delete(Models2.newModel(mRoleAssignmentQuery.execute()));
			mRoleAssignments.clear();
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the role assignments", e);
		}
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException {
		mPermissionQuery.parameter("uri", (Value) null);

		try {
			delete(Models2.newModel(mPermissionQuery.execute()));
			mPermissions.clear();
		} catch (QueryEvaluationException e) {
			throw new SecurityManagerException("There was an error while deleting the permissions", e);
		}
	}

	/**
	 * roleAssignments(User) returns an immutable copy, so deleting inside the loop does not change
	 * the set being iterated.
	 */
	@Override
	public void deleteRoleAssignments(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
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

	/**
	 * A resource that is also a PermissionSubject, such as a user or a role, loses both the
	 * permissions it holds and the permissions granted over it. Any other resource loses only the
	 * permissions over it.
	 */
	@Override
	public void deletePermissions(final PermissionObject theResource) throws SecurityManagerException {
		final Iterable<PermissionResource> aPerms;
		if (theResource instanceof PermissionSubject) {
			// Both arguments are immutable snapshots, so the deletes below do not disturb this
			// iteration.
			aPerms = Iterables.concat(permissionsOf((PermissionSubject) theResource),
			                          permissionsOver(theResource));
		}
		else {
			aPerms = permissionsOver(theResource);
		}

		try {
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

	/**
	 * Roles, role assignments and permissions are removed through their queries. Generic resources
	 * have no query, so each one is deleted by rebuilding its triples from the cached object.
	 */
	@Override
	public void clear() throws SecurityManagerException {
		deleteAllRoles();

		deleteAllRoleAssignments();

		deleteAllPermissions();

		// Deletion removes exactly the triples that resourceGraph rebuilds from the cached name
		// and type.
		for (PermissionObject aObj : mResources.values()) {
			delete(resourceGraph(aObj));
		}

		mResources.clear();
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException {
		return ImmutableSet.copyOf(mRoles.values());
	}

	/**
	 * Reads only the cache, so an unknown user gives an empty set instead of
	 * ResourceNotFoundException.
	 */
	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		Preconditions.checkNotNull(theUser);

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

	/**
	 * Combines the permissions granted directly to the user with those of every role assigned to
	 * it. The builder drops a permission that arrives by more than one route.
	 */
	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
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

	/**
	 * Generic resources are tracked apart from roles and permissions, in mResources, and their
	 * existence is checked by id.
	 */
	@Override
	public void add(PermissionObject theObject) throws SecurityManagerException, ResourceExistsException {
		Preconditions.checkNotNull(theObject);
		if (exists(theObject)) {
			throw new ResourceExistsException(theObject + " already exists.");
		}

		add(resourceGraph(theObject));
		mResources.put(theObject.id(), theObject);
	}

	/**
	 * An index failure is wrapped in a new SecurityManagerException, and the cache entry is kept.
	 */
	@Override
	public void delete(PermissionObject theObject) throws SecurityManagerException, ResourceNotFoundException {
		Preconditions.checkNotNull(theObject);
		if (!exists(theObject)) {
			throw new ResourceNotFoundException(theObject + " does not exist.");
		}

		try {
			delete(resourceGraph(theObject));
			mResources.remove(theObject.id());
		} catch (SecurityManagerException e) {
			throw new SecurityManagerException("There was an error while removing the object", e);
		}
	}

	/**
	 * A cache lookup by id; unlike the other existence checks, it does not call checkNotNull
	 * first.
	 */
	@Override
	public boolean exists(PermissionObject theObject) throws SecurityManagerException {
		return mResources.containsKey(theObject.id());
	}

	/**
	 * Closes only the connection; the caches are left as they are.
	 */
	@Override
	public void dispose() {
		IndexUtils.closeQuietly(mConnection);
	}
}

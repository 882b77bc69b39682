/*
 * Loads the security model (users, roles, generic resources, role assignments and permissions)
 * from an index into IRI-keyed maps, and hands out copies of them. load() opens its own connection
 * and transaction, runs the five map builders in a fixed order, records the index's last committed
 * transaction id and commits. load(IndexConnection) runs the same builders over a connection the
 * caller supplies. Each existing* accessor reloads everything when its map is null or when the
 * index has committed since the recorded id, then returns an immutable copy. The maps are shared
 * state: role assignments and permissions are resolved against the users, roles and generic
 * resources built before them, and subclasses supply only usersMap.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility methods to load all the existing entities.
 *
 */
public abstract class AbstractExistingSecurityResourcesLoader implements ExistingSecurityResourcesLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExistingSecurityResourcesLoader.class);

    /**
     * Keyed by each user's IRI in the index; filled by the subclass's usersMap and read when
     * resolving role assignments and permission subjects and objects.
     */
    private Map<IRI, User> mUsers;

    private Map<IRI, Role> mRoles;

    /**
     * Holds generic resources only; users and roles can also be permission objects but are looked
     * up in their own maps.
     */
    private Map<IRI, PermissionObject> mGenericResources;

    private Map<IRI, RoleAssignment> mRoleAssignments;

    private Map<IRI, PermissionResource> mPermissions;

    private final Index mIndex;

    /**
     * Set only while load() runs; its finally block closes it and sets it back to null.
     */
    private IndexConnection mConnection;

    /**
     * Rebuilt on every load over the connection in use, so the private builders and the subclass's
     * usersMap all query through that connection; null until the first load.
     */
    protected DefaultQueryFactory mQueryFactory;

    protected final SecurityResourceFactory mResourceFactory;

    /**
     * The index's last committed transaction id as of the last successful load(). The random
     * initial value is not expected to match a real commit id, so the first accessor call triggers
     * a load.
     */
    private UUID mLoadCommitId = UUID.randomUUID();

    public AbstractExistingSecurityResourcesLoader(final Index theIndex, final SecurityResourceFactory theResourceFactory) {
        mIndex = theIndex;
        mResourceFactory = theResourceFactory;
    }

    /**
     * Load all entities through the existing connection.
     *
     * @param theIndexConnection an existing index connection
     * @throws SecurityManagerException
     */
    public synchronized void load(final IndexConnection theIndexConnection) throws SecurityManagerException {
        // The caller owns this connection, so nothing here begins, commits, rolls back or closes
        // it. The load commit id is not updated, so needsRefresh still compares against the
        // previous id.
        mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theIndexConnection));

        // Order matters: roleAssignmentsMap reads mUsers and mRoles, and permissionsMap reads
        // those plus mGenericResources, so the earlier maps must be assigned first.
        mUsers = usersMap();
        mRoles = rolesMap();
        mGenericResources = genericSecurityResourcesMap();
        mRoleAssignments = roleAssignmentsMap();
        mPermissions = permissionsMap();
    }

    @Override
    public synchronized void load() throws SecurityManagerException {
        try {
            mConnection = mIndex.openConnection();
            // All five queries run inside this one transaction on the same connection.
            mConnection.begin();
            mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection));

            mUsers = usersMap();
            mRoles = rolesMap();
            mGenericResources = genericSecurityResourcesMap();
            mRoleAssignments = roleAssignmentsMap();
            mPermissions = permissionsMap();

            // Recorded only after every map is built, so a failing query leaves the previous id in
            // place and the next accessor call tries again.
            mLoadCommitId = mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
            mConnection.commit();
        }
        catch (final IndexException e) {
            // A rollback failure is attached to the original exception as suppressed, so the
            // caller sees the query or connection error first.
            try {
                if (mConnection != null) {
                    mConnection.rollback();
                }
            }
            catch (final IndexException ie) {
                e.addSuppressed(ie);
            }
            throw new SecurityManagerException(e);
        }
        finally {
            // Runs on both success and failure, so no connection outlives the call. Nulling the
            // field means that if openConnection throws on a later call, the catch block sees null
            // and attempts no rollback.
            IndexUtils.closeQuietly(mConnection);
            mConnection = null;
        }
    }

    /**
     * Clears every map except users, and keeps the load commit id. Each accessor reloads on a null
     * map or when needsRefresh reports a different commit.
     */
    public synchronized void reset() {
        mRoles = null;
        mGenericResources = null;
        mRoleAssignments = null;
        mPermissions = null;
    }

    /**
     * True when the index has committed since the last load(), or when no id is recorded. Example:
     * loaded at commit id A, another write makes the index report B, A.equals(B) is false, and the
     * next accessor reloads. With no index it never asks for a refresh.
     */
    private boolean needsRefresh() {
        if (mIndex == null) {
            return false;
        }

        if (mLoadCommitId == null || !mLoadCommitId.equals(mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX))) {
            return true;
        }

        return false;
    }

    /**
     * Checks only for a commit change, not for a null map, because reset keeps mUsers. A reload
     * replaces all five maps, not just this one.
     */
    public synchronized ImmutableCollection<User> existingUsers() throws SecurityManagerException {
        if (needsRefresh()) {
            load();
        }
        // Returns a snapshot, so later loads or resets do not change what a caller already holds.
        return ImmutableSet.copyOf(mUsers.values());
    }

    public synchronized ImmutableCollection<Role> existingRoles() throws SecurityManagerException {
        // A null map means reset was called or no load has run yet; in either case a full load
        // rebuilds every map, including users.
        if (mRoles == null || needsRefresh()) {
            load();
        }
        return ImmutableSet.copyOf(mRoles.values());
    }

    public synchronized ImmutableCollection<PermissionObject> existingGenericSecurityResources() throws SecurityManagerException {
        if (mGenericResources == null || needsRefresh()) {
            load();
        }
        return ImmutableSet.copyOf(mGenericResources.values());
    }

    public synchronized ImmutableCollection<RoleAssignment> existingRoleAssignments() throws SecurityManagerException {
        if (mRoleAssignments == null || needsRefresh()) {
            load();
        }
        return ImmutableSet.copyOf(mRoleAssignments.values());
    }

    public synchronized ImmutableCollection<PermissionResource> existingPermissions() throws SecurityManagerException {
        if (mPermissions == null || needsRefresh()) {
            load();
        }
        return ImmutableSet.copyOf(mPermissions.values());
    }

    /**
     * Overriding subclasses are responsible for implementing this method since the underlying repository
     * with the users may differ.
     *
     * @return a {@link java.util.Map} of {@link User} resources identified by their {@link IRI} names
     * @throws SecurityManagerException
     */
    protected abstract Map<IRI, User> usersMap() throws SecurityManagerException;

    /**
     * Builds the role map from every sec:Role that has a sec:name; each role object is created
     * from its name alone. If a role IRI appears in several rows, the last row's role replaces the
     * earlier ones.
     */
    private Map<IRI, Role> rolesMap() throws SecurityManagerException {
        final String varURI = "role";
        final String varName = "rolename";

        final String aQuery = String.format("prefix sec: <%s>\n" +
                                     "select ?" + varURI + " ?" + varName + "\n" +
                                     "where {\n" +
                                     "  ?" + varURI + " a sec:Role ; sec:name ?" + varName + " .\n" +
                                     "}",
                                     "tag:drasator.com:2011-10-11:drasator:security:");

        final Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");
        try (SelectQueryResult aResult = aIndexQuery.execute()) {
            final Map<IRI, Role> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                // The WHERE clause requires sec:name, so every row has the name bound when .get()
                // reads it.
                final String name = aBS.literal(varName).map(Literal::label).get();
                final Role aRole = mResourceFactory.createRole(name);
                final IRI aURI = aBS.iri(varURI).get();

                result.put(aURI, aRole);
            }

            return result;
        }
        catch (QueryExecutionFailure e) {
            // Wrapped so that each builder fails with the loader's own exception type.
            throw new SecurityManagerException(e);
        }
    }

    /**
     * Builds the generic resource map from every sec:GenericResource with a name and a type label.
     * A label that SecurityResourceTypes does not recognise is logged and its row left out, so one
     * bad row does not fail the load.
     */
    private Map<IRI, PermissionObject> genericSecurityResourcesMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varName = "resourcename";
        final String varGenericType = "resourcetype";

        final String aQuery = String.format("prefix sec: <%s>\n" +
                                     "select ?" + varURI + " ?" + varName + " ?" + varGenericType + "\n" +
                                     "where {\n" +
                                     "  ?" + varURI + " a sec:GenericResource ; sec:name ?" + varName + " ; sec:genericSecurityResourceType ?" + varGenericType + " .\n" +
                                     "}",
                                     "tag:drasator.com:2011-10-11:drasator:security:");

        final Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");
        try (SelectQueryResult aResult = aIndexQuery.execute()) {
            final Map<IRI, PermissionObject> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                final String name = aBS.literal(varName).map(Literal::label).get();

                final SecurityResourceType aType = SecurityResourceTypes.get(aBS.literal(varGenericType).map(Literal::label).get());
                if (aType == null) {
                    LOGGER.warn("{} is not a known security resource type, skipping.", aBS.binding(varGenericType).get().value().toString());
                    continue;
                }
                // With DefaultSecurityResourceFactory, USER and ROLE types produce user and role
                // objects here, and every other type produces a generic resource.
                final PermissionObject aResource = mResourceFactory.createResource(aType, name);

                final IRI aURI = aBS.iri(varURI).get();
                result.put(aURI, aResource);
            }

            return result;
        }
        catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    /**
     * Each assignment links a user IRI and a role IRI that must already be in mUsers and mRoles;
     * rows pointing at unknown ones are logged and skipped. The user is checked first, so a row
     * where both are unknown logs only the user.
     */
    private Map<IRI, RoleAssignment> roleAssignmentsMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varUser = "user";
        final String varRole = "role";

        final String aQuery = String.format("prefix sec: <%s>\n" +
                                     "select ?" + varURI + " ?" + varUser + " ?" + varRole + "\n" +
                                     "where {\n" +
                                     "  ?" + varURI + " a sec:RoleAssignment ; sec:hasUser ?" + varUser + " ; sec:hasRole ?" + varRole + ".\n" +
                                     "}",
                                     "tag:drasator.com:2011-10-11:drasator:security:");

        final Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");
        try (SelectQueryResult aResult = aIndexQuery.execute()) {
            final Map<IRI, RoleAssignment> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                // orElse(null) turns an unbound or non-IRI value into a null key, which the lookup
                // is expected to miss; the row is then skipped by the null check below instead of
                // throwing here.
                final User user = mUsers.get(aBS.iri(varUser).orElse(null));
                final Role role = mRoles.get(aBS.iri(varRole).orElse(null));

                if (user == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized user: {}", aBS.binding(varUser).get().value());
                    continue;
                }

                if (role == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized role: {}", aBS.binding(varRole).get().value());
                    continue;
                }

                final IRI aURI = aBS.iri(varURI).get();

                final RoleAssignment aResource = mResourceFactory.createRoleAssignment(user, role);

                result.put(aURI, aResource);
            }

            return result;
        }
        catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    /**
     * Resolves each permission's subject among users and then roles, and its object among users,
     * roles and then generic resources; rows whose subject or object is not found are logged and
     * skipped. Example: a subject IRI that is in mRoles but not in mUsers resolves to that role.
     */
    private Map<IRI, PermissionResource> permissionsMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varSubject = "subject";
        final String varAction = "action";
        final String varObject = "object";

        final String aQuery = String.format("prefix sec: <%s>\n" +
                                     "select ?" + varURI + " ?" + varSubject + " ?" + varAction + " ?" + varObject + "\n" +
                                     "where {\n" +
                                     "  ?" + varURI + " a sec:Permission; sec:hasPermissionSubject ?" + varSubject + " ; sec:permissionAction ?" + varAction + " ; sec:hasPermissionObject ?" + varObject + ".\n" +
                                     "}",
                                     "tag:drasator.com:2011-10-11:drasator:security:");

        final Query<SelectQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");
        try (SelectQueryResult aResult = aIndexQuery.execute()) {
            final Map<IRI, PermissionResource> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                final IRI permissionSubjectURI = aBS.iri(varSubject).orElse(null);
                final IRI permissionObjectURI = aBS.iri(varObject).orElse(null);

                final PermissionSubject permissionSubject = getSubject(permissionSubjectURI);
                if (permissionSubject == null) {
                    LOGGER.warn("Ignoring permission for unrecognized subject: {}", permissionSubjectURI);
                    continue;
                }

                final PermissionObject permissionObject = getObject(permissionObjectURI);
                if (permissionObject == null) {
                    LOGGER.warn("Ignoring permission for unrecognized object: {}", permissionObjectURI);
                    continue;
                }

                // The action label is lowercased before ActionType.fromString sees it; for example
                // "READ" becomes "read".
                final ActionType permissionAction = ActionType.fromString(aBS.literal(varAction).get().label().toLowerCase());

                final PermissionResource aResource = mResourceFactory.createPermission(permissionSubject, permissionAction, permissionObject);

                result.put(aBS.iri(varURI).get(), aResource);
            }
            return result;
        }
        catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    /**
     * When an IRI names both a user and a role, the user is returned; when it is in neither map,
     * the result is null.
     */
    private PermissionSubject getSubject(final IRI theURI) {
        // find in the users map, then in the roles map
        final User aUser = mUsers.get(theURI);

        return (aUser != null) ? aUser : mRoles.get(theURI);
    }

    /**
     * Users and roles can be permission objects as well as subjects, so they are searched first;
     * the generic resource map is used only when the IRI is neither.
     */
    private PermissionObject getObject(final IRI theURI) {
        // find among users and roles, then among generic resources
        final PermissionObject aObject = getSubject(theURI);

        return (aObject != null) ? aObject : mGenericResources.get(theURI);
    }
}

package com.selrobex.drasator.security.impl;

import com.selrobex.common.openrdf.util.AdunaIterations;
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
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Abstract base class for loading the security resources known to exist such as users, roles and permissions.
 * </p>
 *
 */
public abstract class AbstractExistingSecurityResourcesLoader implements ExistingSecurityResourcesLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExistingSecurityResourcesLoader.class);

    /**
     * Map of user URIs to objects which represent system users.
     */
    private Map<IRI, User> mUsers;

    /**
     * Map of role URIs to objects which represent system roles.
     */
    private Map<IRI, Role> mRoles;

    /**
     * Map of generic resource URIs to their detailed representations.
     */
    private Map<IRI, PermissionObject> mGenericResources;

    /**
     * Map of role assignment resource URIs to their detailed representation.
     */
    private Map<IRI, RoleAssignment> mRoleAssignments;

    /**
     * Map of permission resource URIs to their detailed representation.
     */
    private Map<IRI, PermissionResource> mPermissions;

    /**
     * The index from which we will draw our initial security resource.
     */
    private final Index mIndex;

    /**
     * The index connection used only in loading the security data.
     */
    private IndexConnection mConnection;

    /**
     * The query factory used to query the security data.
     */
    protected DefaultQueryFactory mQueryFactory;

    /**
     * Factory for creating new security resources such as roles and privileges.
     */
    protected final SecurityResourceFactory mResourceFactory;

    /**
     * ID representing the last commit that we have loaded.
     */
    private UUID mLoadCommitId = UUID.randomUUID();

    public AbstractExistingSecurityResourcesLoader(final Index theIndex, final SecurityResourceFactory theResourceFactory) {
        mIndex = theIndex;

        mResourceFactory = theResourceFactory;
    }

    /**
     * Loads from the caller's connection, which this method neither opens nor closes. It leaves
     * mLoadCommitId unchanged, so the next accessor call still reloads from mIndex if its last
     * committed transaction differs from the one recorded earlier.
     */
    public synchronized void load(final IndexConnection theIndexConnection) throws SecurityManagerException {
        mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theIndexConnection));

        // Order matters: users, roles and generic resources must be loaded first because
        // roleAssignmentsMap() and permissionsMap() resolve IRIs against those maps.
        mUsers = usersMap();
        mRoles = rolesMap();
        mGenericResources = genericSecurityResourcesMap();
        mRoleAssignments = roleAssignmentsMap();
        mPermissions = permissionsMap();
    }

    @Override
    public synchronized void load() throws SecurityManagerException {
        // Opens a private connection for the duration of the load and closes it in every case,
        // including when a query fails.
        try {
            mConnection = mIndex.openConnection();
            mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection));

            mUsers = usersMap();
            mRoles = rolesMap();
            mGenericResources = genericSecurityResourcesMap();
            mRoleAssignments = roleAssignmentsMap();
            mPermissions = permissionsMap();

            // The commit id is recorded only after all maps are built. After a failed load
            // needsRefresh() still sees the old id, so the next accessor call tries again.
            mLoadCommitId = (UUID) mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
        }
        catch (IndexException e) {
            throw new SecurityManagerException(e);
        }
        finally {
            IndexUtils.closeQuietly(mConnection);
        }
    }

    @Override
    public synchronized void reset() {
        // Clears the cached maps except mUsers. Each accessor reloads when its map is null or
        // when the commit id changes.
        mRoles = null;
        mGenericResources = null;
        mRoleAssignments = null;
        mPermissions = null;
    }

    /**
     * <p>Return {@code true} if the {@link #mIndex} configured at construction is not {@code null} and does not have the same
     * {@link IndexOptions#LAST_COMMITTED_TX} in its metadata as {@link #mLoadCommitId}; otherwise, {@code false}.</p>
     *
     * @return {@code true} if the {@link #mIndex} configured at construction is not {@code null} and does not have the same
     * {@link IndexOptions#LAST_COMMITTED_TX} in its metadata as {@link #mLoadCommitId}; otherwise, {@code false}.
     */
    private boolean needsRefresh() {
        // A null index never triggers a refresh. The initial mLoadCommitId is a random UUID, so
        // the first check differs from the index's value and the first accessor call loads.
        return mIndex != null
               && !mLoadCommitId.equals(mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX));
    }

    @Override
    public synchronized ImmutableCollection<User> existingUsers() throws SecurityManagerException {
        if (needsRefresh()) {
            load();
        }

        // Returns a snapshot: later reloads replace the maps and do not alter collections already
        // handed out. Values with equal ids collapse, since resource equality is by id.
        return ImmutableSet.copyOf(mUsers.values());
    }

    @Override
    public synchronized ImmutableCollection<Role> existingRoles() throws SecurityManagerException {
        if (mRoles == null || needsRefresh()) {
            load();
        }

        return ImmutableSet.copyOf(mRoles.values());
    }

    @Override
    public synchronized ImmutableCollection<PermissionObject> existingGenericSecurityResources() throws SecurityManagerException {
        if (mGenericResources == null || needsRefresh()) {
            load();
        }

        return ImmutableSet.copyOf(mGenericResources.values());
    }

    @Override
    public synchronized ImmutableCollection<RoleAssignment> existingRoleAssignments() throws SecurityManagerException {
        // The null check also catches a reset() since the last load.
        if (mRoleAssignments == null || needsRefresh()) {
            load();
        }

        return ImmutableSet.copyOf(mRoleAssignments.values());
    }

    @Override
    public synchronized ImmutableCollection<PermissionResource> existingPermissions() throws SecurityManagerException {
        if (mPermissions == null || needsRefresh()) {
            load();
        }

        return ImmutableSet.copyOf(mPermissions.values());
    }

    /**
     * Return a map from user URI to default user object.
     *
     * @return a map from {@link IRI} to {@link User} instances representing all users in the system.
     */
    protected abstract Map<IRI, User> usersMap() throws SecurityManagerException;

    /**
     * Return a mapping of role resource URI to {@link Role}.
     *
     * @return a map from {@link IRI} to {@link Role} instances for security roles
     *         found in the system index.
     */
    private Map<IRI, Role> rolesMap() throws SecurityManagerException {
        final String varURI = "role";
        final String varName = "rolename";
        final String aQuery = String.format("prefix sec: <%s>\n"
                                            + "select ?role ?rolename\n"
                                            + "where {\n"
                                            + "  ?role a sec:Role ; sec:name ?rolename .\n"
                                            + "}",
                                            SecurityConstantsVocabulary.ontology().uri());


        final Query<TupleQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

        TupleQueryResult aResult = null;
        try {
            aResult = aIndexQuery.execute();

            final Map<IRI, Role> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                final String name = aBS.getBinding(varName).getValue().stringValue();

                final Role aRole = mResourceFactory.createRole(name);

                final IRI aURI = (IRI) aBS.getValue(varURI);

                // A role with several sec:name values yields one row per name; the map keeps the
                // last row read for that IRI.
                result.put(aURI, aRole);
            }

            return result;
        }
        catch (QueryEvaluationException e) {
            throw new SecurityManagerException(e);
        }
        finally {
            // Closes the result even if building an entry throws. aResult is still null when
            // execute() itself failed.
            AdunaIterations.closeQuietly(aResult);
        }
    }

    /**
     * Return a mapping from generic resource URI to {@link PermissionObject}. Ignore any unrecognized generic security
     * resource types.
     *
     * @return a mapping from {@link IRI} to {@link PermissionObject} objects found in the system index.
     */
    private Map<IRI, PermissionObject> genericSecurityResourcesMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varName = "resourcename";
        final String varGenericType = "resourcetype";
        final String aQuery = String.format("prefix sec: <%s>\n"
                                            + "select ?resource ?resourcename ?resourcetype\n"
                                            + "where {\n"
                                            + "  ?resource a sec:GenericResource ; sec:name ?resourcename ; sec:genericSecurityResourceType"
                                            + " ?resourcetype .\n"
                                            + "}",
                                            SecurityConstantsVocabulary.ontology().uri());

        final Query<TupleQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

        TupleQueryResult aResult = null;
        try {
            aResult = aIndexQuery.execute();

            final Map<IRI, PermissionObject> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                final String name = aBS.getBinding(varName).getValue().stringValue();

                // Unknown type strings are logged and skipped, so one bad entry does not abort the
                // whole load.
                final SecurityResourceType aType = SecurityResourceTypes.get(aBS.getBinding(varGenericType).getValue().stringValue());

                if (aType == null) {
                    LOGGER.warn("{} is not a known security resource type, skipping.", aBS.getBinding(varGenericType)
                                                                                          .getValue()
                                                                                          .stringValue());

                    continue;
                }

                final PermissionObject aResource = mResourceFactory.createResource(aType, name);

                final IRI aURI = (IRI) aBS.getValue(varURI);

                result.put(aURI, aResource);
            }

            return result;
        }
        catch (QueryEvaluationException e) {
            throw new SecurityManagerException(e);
        }
        finally {
            AdunaIterations.closeQuietly(aResult);
        }

    }

    /**
     * Return a mapping from role assignment resource to {@link RoleAssignment}. Ignore assinments to unrecognized roles or users.
     *
     * @return a mapping from {@link IRI} to {@link RoleAssignment} objects found in the system index.
     */
    private Map<IRI, RoleAssignment> roleAssignmentsMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varUser = "user";
        final String varRole = "role";
        final String aQuery = String.format("prefix sec: <%s>\n"
                                            + "select ?resource ?user ?role\n"
                                            + "where {\n"
                                            + "  ?resource a sec:RoleAssignment ; sec:hasUser ?user ; sec:hasRole ?role.\n"
                                            + "}",
                                            SecurityConstantsVocabulary.ontology().uri());

        final Query<TupleQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

        TupleQueryResult aResult = null;
        try {
            aResult = aIndexQuery.execute();

            final Map<IRI, RoleAssignment> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                // Requires mUsers and mRoles from the current load. Assignments whose user or role
                // is absent there are dropped with a warning rather than failing the load.
                final User user = mUsers.get((IRI) aBS.getBinding(varUser).getValue());
                final Role role = mRoles.get((IRI) aBS.getBinding(varRole).getValue());

                if (user == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized user: {}", aBS.getBinding(varUser).getValue());

                    continue;
                }

                if (role == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized role: {}", aBS.getBinding(varRole).getValue());

                    continue;
                }

                final IRI aURI = (IRI) aBS.getValue(varURI);

                final RoleAssignment aResource = mResourceFactory.createRoleAssignment(user, role);

                result.put(aURI, aResource);
            }

            return result;
        }
        catch (QueryEvaluationException e) {
            throw new SecurityManagerException(e);
        }
        finally {
            AdunaIterations.closeQuietly(aResult);
        }
    }

    /**
     * Return a mapping from permission URI to the {@link PermissionResource}. Ignore any unrecognized subjects or objects.
     *
     * @return a mapping from {@link IRI} to {@link PermissionResource} objects found in the system index.
     */
    private Map<IRI, PermissionResource> permissionsMap() throws SecurityManagerException {
        final String varURI = "resource";
        final String varSubject = "subject";
        final String varAction = "action";
        final String varObject = "object";
        final String aQuery = String.format("prefix sec: <%s>\n"
                                            + "select ?resource ?subject ?action ?object\n"
                                            + "where {\n"
                                            + "  ?resource a sec:Permission; sec:hasPermissionSubject ?subject ; "
                                            + "sec:permissionAction ?action ; sec:hasPermissionObject ?object.\n"
                                            + "}",
                                            SecurityConstantsVocabulary.ontology().uri());

        final Query<TupleQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

        TupleQueryResult aResult = null;

        try {
            aResult = aIndexQuery.execute();

            final Map<IRI, PermissionResource> result = Maps.newHashMap();

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();

                // The casts assume subject and object are bound to IRIs.
                final IRI permissionSubjectURI = (IRI) aBS.getBinding(varSubject).getValue();
                final IRI permissionObjectURI = (IRI) aBS.getBinding(varObject).getValue();

                // Subjects may be users or roles; objects may also be generic resources. Rows that
                // resolve to neither are logged and skipped.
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

                // The action string is lowercased before lookup, so the case of the stored value
                // does not affect the result.
                final ActionType permissionAction = ActionType.fromString(aBS.getBinding(varAction)
                                                                             .getValue()
                                                                             .stringValue()
                                                                             .toLowerCase());

                PermissionResource aResource = mResourceFactory.createPermission(permissionSubject, permissionAction, permissionObject);

                result.put((IRI) aBS.getValue(varURI), aResource);
            }

            return result;
        }
        catch (QueryEvaluationException e) {
            throw new SecurityManagerException(e);
        }
        finally {
            AdunaIterations.closeQuietly(aResult);
        }
    }

    /**
     * Return the {@link PermissionSubject} representation for the given URI or {@code null} if the URI does not match
     * with any previously recognized subjects.
     *
     * @param theURI the URI of the subject
     * @return the {@link PermissionSubject} for the given URI or {@code null}.
     */
    private PermissionSubject getSubject(final IRI theURI) {
        // Users are checked before roles, so an IRI present in both maps resolves to the user.
        final User aUser = mUsers.get(theURI);
        return aUser != null ? aUser : mRoles.get(theURI);
    }

    /**
     * Return the {@link PermissionObject} representation for the given URI or {@code null} if the URI does not match
     * with any previously recognized object.
     *
     * @param theURI the URI of the object
     * @return the {@link PermissionObject} for the URI or {@code null}.
     */
    private PermissionObject getObject(final IRI theURI) {
        // A user or role can also be the object of a permission. Generic resources are consulted
        // only when the IRI is neither.
        final PermissionObject aObject = getSubject(theURI);
        return aObject != null ? aObject : mGenericResources.get(theURI);
    }

}

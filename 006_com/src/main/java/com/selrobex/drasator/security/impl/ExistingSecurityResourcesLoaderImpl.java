/*
 * Reads users, roles, generic security resources, role assignments and permissions from the system
 * index into maps keyed by resource id, and hands out immutable copies of those maps' values. load
 * opens a connection, builds a query factory over it and runs one query per kind. Role assignments
 * look up users and roles, and permissions look up all three of those maps, so that order is
 * required. Each getter reloads when its map is null or when the index's last commit id differs
 * from the one recorded by the last full load. load, reset and the getters are synchronized on the
 * instance, so one thread at a time replaces the shared maps.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExistingSecurityResourcesLoaderImpl implements ExistingSecurityResourcesLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExistingSecurityResourcesLoaderImpl.class);
	
	/**
	 * Keyed by the id the resource factory assigns, not by the query's subject variable, which is
	 * never selected; null before the first load and after reset.
	 */
	private Map<URI,User<URI>> mUsers;
	private Map<URI,Role<URI>> mRoles;
    private Map<URI, GenericSecurityResource<URI>> mGenericResources;
    private Map<URI,RoleAssignment<URI>> mRoleAssignments;
    private Map<URI, Permission<URI>> mPermissions;
    private final Index mIndex;
    /**
     * Opened at the start of each load and closed in its finally block, so it and the query
     * factory built over it are only meant for use inside load.
     */
    private IndexConnection mConnection;
    private DefaultQueryFactory mQueryFactory;
    private final SecurityResourceFactory<URI> mResourceFactory;
    /**
     * Stays 0 until a load completes. A load that throws leaves the previous value, so later
     * getters still compare against the last full load.
     */
    private long mLoadCommitId = 0;
    
    /**
     * The provider is resolved once, here, so this loader keeps the same Index for its whole life
     * even if the binding would later yield another.
     */
    @Inject
	ExistingSecurityResourcesLoaderImpl(@Named("system.index") Provider<Index> theIndexProvider, SecurityResourceFactory<URI> theResourceFactory) throws PersistenceManagerException {
    	this(theIndexProvider.get(), theResourceFactory);
    }

	@VisibleForTesting
	public ExistingSecurityResourcesLoaderImpl(Index theIndex, SecurityResourceFactory<URI> theResourceFactory) {
		this.mIndex = theIndex;
        this.mResourceFactory = theResourceFactory;
    }
	
	@Override
	public synchronized void load() throws PersistenceManagerException{
        try{
            long aCommitId = this.mIndex.getOptions().get(IndexOptions.LAST_COMMIT_ID);
            mConnection = mIndex.openConnection();
            mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection));
            // Users and roles must be loaded before roleAssignmentsMap, and generic resources
            // before permissionsMap, because those two methods resolve URIs through the maps
            // filled here.
            this.mUsers = this.usersMap();
            this.mRoles = this.rolesMap();
            this.mGenericResources = this.genericSecurityResourcesMap();
            this.mRoleAssignments = this.roleAssignmentsMap();
            this.mPermissions = this.permissionsMap();
            // Read before the queries run so that later getters can compare it with the
            // index and detect any commit since this load began.
            this.mLoadCommitId = aCommitId;
        } catch(IndexException e){
            throw new PersistenceManagerException(e);
        } finally {
            // Runs on success and on failure, so a failed query does not leave the connection
            // open.
            IndexUtils.closeQuietly(mConnection);
        }
	}
	
	@Override
	public synchronized void reset() {
        this.mUsers = null;
        this.mRoles = null;
        this.mGenericResources = null;
        this.mRoleAssignments = null;
        this.mPermissions = null;
    }

    /**
     * Reads the index options on every call. For example, a load that recorded commit 5 against an
     * index now at 6 returns true, and the calling getter reloads everything, not just its own
     * map.
     */
    private boolean needsRefresh() {
        return (this.mLoadCommitId != this.mIndex.getOptions().get(IndexOptions.LAST_COMMIT_ID));
    }

	@Override
	public synchronized ImmutableCollection<User<URI>> existingUsers() throws PersistenceManagerException{
        // A reload replaces all five maps, not only mUsers, so the other getters also see fresh
        // data afterwards.
        if (this.mUsers == null || needsRefresh() ){
            this.load();
        }

        // The copy is taken under the lock, so a caller keeps its snapshot even if a later load
        // replaces the map. Users that are equal collapse into one element.
        return ImmutableSet.copyOf( this.mUsers.values() );
	}
	
	@Override
	public synchronized ImmutableCollection<Role<URI>> existingRoles() throws PersistenceManagerException{
        if(this.mRoles == null || needsRefresh() ){
            this.load();
        }

        return ImmutableSet.copyOf( this.mRoles.values() );
	}

    @Override
	public synchronized ImmutableCollection<GenericSecurityResource<URI>> existingGenericSecurityResources() throws PersistenceManagerException{
        if(this.mGenericResources == null || needsRefresh() ){
            this.load();
        }

        return ImmutableSet.copyOf( this.mGenericResources.values() );
    }
	
	@Override
	public synchronized ImmutableCollection<RoleAssignment<URI>> existingRoleAssignments() throws PersistenceManagerException{
	    if(this.mRoleAssignments == null || needsRefresh() ){
            this.load();
        }

	    return ImmutableSet.copyOf( this.mRoleAssignments.values() );
	}

    @Override
	public synchronized ImmutableCollection<Permission<URI>> existingPermissions() throws PersistenceManagerException {
        if(this.mPermissions == null || needsRefresh() ){
            this.load();
        }

        return ImmutableSet.copyOf( this.mPermissions.values() );
    }

    /**
     * Only the name is selected. The User and its id come from the resource factory, so two index
     * entries with the same name map to one key and the later row wins.
     */
    private Map<URI,User<URI>> usersMap() throws PersistenceManagerException {
        String varURI = "user";
        String varName = "username";

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory
                .select(varName)
                .group()
                .atom(varURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().USER)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, varName)
                .closeGroup()
                .query();

        // No extra arguments are passed to createQuery; the query runs against the connection
        // opened by load.
        com.selrobex.drasator.query.Query<TupleQueryResult> indexQuery = this.mQueryFactory.createQuery(tupleParsedQuery,
                                                                                                         null, null);

        TupleQueryResult queryResult = null;
        try {
            queryResult = indexQuery.execute();
            Map<URI,User<URI>> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();
                // Both patterns sit in one group, so each row has the name bound; an entry with no
                // name never appears in the result.
                String name = bindingSet.getBinding(varName).getValue().stringValue();
                User<URI> user = mResourceFactory.createUser(name);
                result.put(user.id(), user);
            }
            return result;
        } catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        } finally {
            // Closes the result whether the loop finishes or evaluation throws midway.
            AdunaIterations.closeQuietly(queryResult);
        }
    }

    /**
     * Builds roles the same way usersMap builds users, by name only. A role name that occurs twice
     * yields one entry, and the later row wins.
     */
    private Map<URI,Role<URI>> rolesMap() throws PersistenceManagerException {
        String varURI = "role";
        String varName = "rolename";

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory
                .select(varName)
                .group()
                .atom(varURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().ROLE)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, varName)
                .closeGroup()
                .query();

        com.selrobex.drasator.query.Query<TupleQueryResult> indexQuery = this.mQueryFactory.createQuery(tupleParsedQuery,
                                                                                                         null, null);

        TupleQueryResult queryResult = null;
        try {
            queryResult = indexQuery.execute();
            Map<URI,Role<URI>> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();
                String name = bindingSet.getBinding(varName).getValue().stringValue();
                // The role id comes from the factory, so roleAssignmentsMap can only resolve a
                // role URI in the index if it equals this id.
                Role<URI> role = mResourceFactory.createRole(name);
                result.put(role.id(), role);
            }
            return result;
        } catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        } finally {
            AdunaIterations.closeQuietly(queryResult);
        }
    }

    /**
     * Also selects each resource's type string and resolves it through
     * GenericSecurityResourceTypeRegistry before the factory builds the resource.
     */
    private Map<URI, GenericSecurityResource<URI>> genericSecurityResourcesMap() throws PersistenceManagerException {
        String varURI = "resource";
        String varName = "resourcename";
        String varGenericType = "resourcetype";

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory
                .select(varName, varGenericType)
                .group()
                .atom(varURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, varName)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE, varGenericType)
                .closeGroup()
                .query();

        com.selrobex.drasator.query.Query<TupleQueryResult> indexQuery = this.mQueryFactory.createQuery(tupleParsedQuery,
                                                                                                         null, null);

        TupleQueryResult queryResult = null;
        try {
            queryResult = indexQuery.execute();
            Map<URI, GenericSecurityResource<URI>> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();
                String name = bindingSet.getBinding(varName).getValue().stringValue();

                GenericSecurityResourceType type = GenericSecurityResourceTypeRegistry.get(bindingSet.getBinding(varGenericType)
                                                                                                .getValue()
                                                                                                .stringValue());

                // An unregistered type drops only that row with a warning. The rest of the load
                // goes on, so the resource is missing from the map and any permission on it finds
                // no object.
                if (type == null) {
                    LOGGER.warn("{} is not a known security resource type, skipping.", bindingSet.getBinding(varGenericType)
                                                                                                  .getValue()
                                                                                                  .stringValue());
                    continue;
                }

                GenericSecurityResource<URI> resource = mResourceFactory.createGenericSecurityResource(type,
                                                                                                      name);
                result.put(resource.id(), resource);
            }
            return result;
        } catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        } finally {
            AdunaIterations.closeQuietly(queryResult);
        }
    }

    /**
     * Unlike the earlier queries, this one selects the user and role URIs that the assignment
     * points to, not names, and resolves them through mUsers and mRoles.
     */
    private Map<URI, RoleAssignment<URI>> roleAssignmentsMap() throws PersistenceManagerException {

        String varURI = "resource";
        String varUser = "user";
        String varRole = "role";

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory
                .select(varUser, varRole)
                .group()
                .atom(varURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_USER, varUser)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_ROLE, varRole)
                .closeGroup()
                .query();

        com.selrobex.drasator.query.Query<TupleQueryResult> indexQuery = this.mQueryFactory.createQuery(tupleParsedQuery,
                                                                                                         null, null);

        TupleQueryResult queryResult = null;
        try {
            queryResult = indexQuery.execute();
            Map<URI,RoleAssignment<URI>> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();

                // The casts fail with ClassCastException if the index stores a literal here. A URI
                // that matches no loaded key gives null, and that null is passed on to
                // createRoleAssignment.
                User<URI> user = this.mUsers.get((URI) bindingSet.getBinding(varUser).getValue());
                Role<URI> role = this.mRoles.get((URI) bindingSet.getBinding(varRole).getValue());

                RoleAssignment<URI> roleAssignment = mResourceFactory.createRoleAssignment(user,
                                                                                           role);
                // Assignments with the same factory id collapse, and the later row wins.
                result.put(roleAssignment.id(), roleAssignment);
            }
            return result;
        } catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        } finally {
            AdunaIterations.closeQuietly(queryResult);
        }
    }

    /**
     * Resolves each permission's subject and object URIs against the maps loaded earlier. The
     * subject can be a user or a role; the object can be a user, a role or a generic resource.
     */
    private Map<URI, Permission<URI>> permissionsMap() throws PersistenceManagerException {
        String varURI = "resource";
        String varSubject = "subject";
        String varAction = "action";
        String varObject = "object";

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory
                .select(varSubject, varAction, varObject)
                .group()
                .atom(varURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().PERMISSION)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, varSubject)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, varAction)
                .atom(varURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, varObject)
                .closeGroup()
                .query();

        com.selrobex.drasator.query.Query<TupleQueryResult> indexQuery = this.mQueryFactory.createQuery(tupleParsedQuery,
                                                                                                         null, null);

        TupleQueryResult queryResult = null;
        try {
            queryResult = indexQuery.execute();
            Map<URI,Permission<URI>> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();

                URI permissionSubjectURI = (URI) bindingSet.getBinding(varSubject).getValue();
                URI permissionObjectURI = (URI) bindingSet.getBinding(varObject).getValue();

                // Users are checked before roles. A URI in neither map yields a null subject,
                // which is still passed to createPermission.
                PermissionSubject<URI> permissionSubject = (this.mUsers.containsKey(permissionSubjectURI)
                                                                              ? this.mUsers.get(permissionSubjectURI)
                                                                                      : (this.mRoles.containsKey(permissionSubjectURI) ? this.mRoles.get(permissionSubjectURI) : null));

                // The lookup order is users, then roles, then generic resources; the first map
                // holding the key wins. An object whose generic resource was skipped for an
                // unknown type resolves to null.
                PermissionObject<URI> permissionObject = (this.mUsers.containsKey(permissionObjectURI)
                                                                            ? this.mUsers.get(permissionObjectURI)
                                                                                    : (this.mRoles.containsKey(permissionObjectURI)
                                                                                             ? this.mRoles.get(permissionObjectURI)
                                                                                                     : (this.mGenericResources.containsKey(permissionObjectURI) ? this.mGenericResources.get(permissionObjectURI) : null) ));

                // The action's string value is lower-cased before lookup, so "READ" and "read" in
                // the index give the same ActionType.
                ActionType permissionAction = ActionType.fromString(bindingSet.getBinding(varAction)
                                                                              .getValue()
                                                                              .stringValue().toLowerCase());

                Permission<URI> permission = mResourceFactory.createPermission(permissionSubject,
                                                                               permissionAction,
                                                                               permissionObject);
                // Keyed by the factory's permission id, so duplicate subject, action and object
                // triples in the index end up as one entry.
                result.put(permission.id(), permission);
            }
            return result;
        } catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        } finally {
            AdunaIterations.closeQuietly(queryResult);
        }
    }
}

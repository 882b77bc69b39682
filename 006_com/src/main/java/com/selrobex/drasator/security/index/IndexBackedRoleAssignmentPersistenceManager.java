/*
 * Stores role assignments, each linking one user to one role, as RDF in an index, and keeps an
 * in-memory copy keyed by assignment URI for lookups. The constructor builds one CONSTRUCT query,
 * which the two overridden query hooks return after setting its uri parameter. newResourceGraph
 * supplies the triples for a new assignment, and loadResources refills the cache from the
 * existing-resources loader. Lookups by user or by role scan that cache. The delete-by-user and
 * delete-by-role methods first collect the matches and then delete each one through the inherited
 * delete.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.RoleAssignmentPersistenceManager;
import com.selrobex.drasator.security.User;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

final class IndexBackedRoleAssignmentPersistenceManager
extends AbstractIndexBackedPersistenceManager<RoleAssignment<URI>>
implements RoleAssignmentPersistenceManager<URI> {

    /**
     * Variable names used both in the projection statements and in the matching WHERE atoms; each
     * string must be the same in both places for the CONSTRUCT output to be bound.
     */
    private static final String VAR_USER = "user";
    private static final String VAR_ROLE = "role";

    /**
     * Single query instance built once in the constructor and shared by both query hooks, which
     * rebind its uri parameter on every call.
     */
    private final Query<GraphQueryResult> mGraphQuery;

    @AssistedInject
    @VisibleForTesting
    IndexBackedRoleAssignmentPersistenceManager(@Assisted IndexConnection theConnection,
                                                ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theConnection, theExistingResourcesLoader);

        // Projects exactly the three triples it matches for each subject bound to uri: the type
        // triple, hasUser and hasRole. All atoms sit in one group, so an assignment lacking any of
        // them is not returned. newResourceGraph writes all three, so new assignments match.
        final ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
                                                                                        .addProjectionStatement("uri",
                                                                                                                RDF.TYPE,
                                                                                                                SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().HAS_USER,
                                                                                                                VAR_USER)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().HAS_ROLE,
                                                                                                                VAR_ROLE)
                                                                                        .group()
                                                                                        .atom("uri",
                                                                                              RDF.TYPE,
                                                                                              SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().HAS_USER,
                                                                                              VAR_USER)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().HAS_ROLE,
                                                                                              VAR_ROLE)
                                                                                        .closeGroup()
                                                                                        .query();

        // The "uri" name used in the atoms above is the parameter that resourceGraphQuery and
        // allResourcesGraphQuery set on this query later.
        mGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);
    }

    /**
     * Builds three triples with the assignment id as subject: its role-assignment type, the user's
     * id and the role's id. This is the shape the constructor's query matches.
     */
    @Override
    Graph newResourceGraph(final RoleAssignment<URI> theResource) {
        final GraphBuilder aGraphBuilder = new GraphBuilder();
        aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT, theResource.id())
                     .addProperty(SecurityConstantsVocabulary.ontology().HAS_USER, (Value) theResource.user().id())
                     .addProperty(SecurityConstantsVocabulary.ontology().HAS_ROLE, (Value) theResource.role().id());
        return aGraphBuilder.graph();
    }

    /**
     * Sets the shared query's uri parameter to one assignment and returns that same instance. A
     * caller keeping the result sees the binding change on the next call to either hook.
     */
    @Override
    Query<GraphQueryResult> resourceGraphQuery(final URI theURI) throws PersistenceManagerException {
        mGraphQuery.parameter("uri", theURI);
        return mGraphQuery;
    }

    @Override
    Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException {
        // Passing null instead of a URI is what separates this from resourceGraphQuery. The cast
        // selects the Value overload of parameter for the bare null.
        mGraphQuery.parameter("uri", (Value) null);
        return mGraphQuery;
    }

    /**
     * Linear scan of the cached assignments, comparing each assignment's user with equals. The
     * result is an empty set when the user has none, and the cost grows with the total number of
     * assignments. Example: with A(u1,r1), B(u2,r1) and C(u1,r2) cached, passing u1 yields {A, C}.
     */
    @Override
    public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final User<URI> theUser) throws PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        final ImmutableSet.Builder<RoleAssignment<URI>> result = ImmutableSet.builder();
        for (RoleAssignment<URI> resource : mResources.values()) {
            if (resource.user().equals(theUser)) {
                result.add(resource);
            }
        }
        return result.build();
    }

    /**
     * Same scan as the user overload but matching on role; for the three assignments above, r1
     * yields {A, B}.
     */
    @Override
    public ImmutableCollection<RoleAssignment<URI>> roleAssignments(final Role<URI> theRole) throws PersistenceManagerException {
        Preconditions.checkNotNull(theRole);

        final ImmutableSet.Builder<RoleAssignment<URI>> result = ImmutableSet.builder();
        for (RoleAssignment<URI> resource : mResources.values()) {
            if (resource.role().equals(theRole)) {
                result.add(resource);
            }
        }
        return result.build();
    }

    /**
     * Removes every cached assignment for the user, with one delete per match; a user with no
     * assignments leaves everything unchanged.
     */
    @Override
    public void deleteRoleAssignments(final User<URI> theUser) throws PersistenceManagerException {
        Preconditions.checkNotNull(theUser);
        deleteRoleAssignments(roleAssignments(theUser));
    }

    /**
     * Role counterpart of the user overload: looks up the role's assignments, then deletes each
     * one.
     */
    @Override
    public void deleteRoleAssignments(final Role<URI> theRole) throws PersistenceManagerException {
        Preconditions.checkNotNull(theRole);
        deleteRoleAssignments(roleAssignments(theRole));
    }

    /**
     * Deletes a collection of role assignments.
     *
     * @param theRoleAssignments the collection of role assignments to delete
     * @throws PersistenceManagerException if there is an exception deleting the role assignments
     */
    private void deleteRoleAssignments(final ImmutableCollection<RoleAssignment<URI>> theRoleAssignments) throws PersistenceManagerException {
        // Iterates the immutable set built by roleAssignments rather than the cache, so deletions
        // during the loop don't change the collection being walked. A PersistenceManagerException
        // from delete ends the loop and propagates.
        for (final RoleAssignment<URI> aRoleAssignment : theRoleAssignments) {
            try {
                // A ResourceNotFoundException is turned into an unchecked AssertionError, so
                // callers of this method only see PersistenceManagerException as a checked
                // failure.
                delete(aRoleAssignment);
            }
            catch (ResourceNotFoundException rnfe) {
                // We just looked the role assignments up so this should not happen.
                throw new AssertionError("The set of role assignments is inconsistent.");
            }
        }
    }

    /**
     * Replaces the cache wholesale. Clearing first keeps assignments no longer returned by the
     * loader from lingering, and put is keyed by id, so a later entry with the same id overwrites
     * an earlier one.
     */
    @Override
    public void loadResources() throws PersistenceManagerException {
        mResources.clear();
        for (RoleAssignment<URI> aResource : mExistingResourcesLoader.existingRoleAssignments()) {
            mResources.put(aResource.id(), aResource);
        }
    }

    /**
     * Always throws. The message is fixed because a role assignment is not a named resource,
     * unlike the roles and users here.
     */
    @Override
    void throwResourceNotFoundException(final RoleAssignment<URI> theResource) throws ResourceNotFoundException {
        throw new ResourceNotFoundException("Role assignment does not exist.");
    }

    @Override
    void throwResourceExistsException(final RoleAssignment<URI> theResource) throws ResourceExistsException {
        throw new ResourceExistsException("Role assignment already exists.");
    }

}

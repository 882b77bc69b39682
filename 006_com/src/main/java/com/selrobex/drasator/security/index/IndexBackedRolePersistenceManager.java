/*
 * Stores roles as RDF in an index, each role being a subject typed as a role with one
 * resource-name triple, and mirrors them in an in-memory map keyed by role URI. The constructor
 * builds one CONSTRUCT query matching that two-triple shape. The two query hooks rebind its uri
 * parameter to fetch one role or all roles. newResourceGraph produces the triples for a new role,
 * and loadResources refreshes the cache from the existing-resources loader.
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
import com.selrobex.drasator.security.RolePersistenceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

final class IndexBackedRolePersistenceManager
extends AbstractIndexBackedNamedResourcePersistenceManager<Role<URI>>
implements RolePersistenceManager<URI> {

    /**
     * Variable bound to the role's name literal, shared by the projection and the WHERE atom.
     */
    private static final String VAR_NAME = "name";

    /**
     * Built once and shared by both query hooks, which set its uri parameter before returning it.
     */
    private final Query<GraphQueryResult> mGraphQuery;

    @AssistedInject
    @VisibleForTesting
    IndexBackedRolePersistenceManager(@Assisted IndexConnection theIndex, final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theIndex, theExistingResourcesLoader);

        // The group requires both the type triple and the name triple, so a role without a name
        // triple is not returned; newResourceGraph writes both.
        final ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
                                                                                        .addProjectionStatement("uri",
                                                                                                                RDF.TYPE,
                                                                                                                SecurityConstantsVocabulary.ontology().ROLE)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                                                                                                                VAR_NAME)
                                                                                        .group()
                                                                                        .atom("uri",
                                                                                              RDF.TYPE,
                                                                                              SecurityConstantsVocabulary.ontology().ROLE)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                                                                                              VAR_NAME)
                                                                                        .closeGroup()
                                                                                        .query();

        mGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);
    }

    /**
     * Two triples per role, both with the role id as subject: its role type and its name. For a
     * role id r1 named reader the result is (r1, type, Role) and (r1, hasResourceName, reader).
     */
    @Override
    Graph newResourceGraph(final Role<URI> theResource) {
        final GraphBuilder aGraphBuilder = new GraphBuilder();
        aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().ROLE, theResource.id())
                     .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name());
        return aGraphBuilder.graph();
    }

    /**
     * Returns the shared query with uri set to one role. The same object comes back from every
     * call, so the last binding set by either hook is the one it holds.
     */
    @Override
    Query<GraphQueryResult> resourceGraphQuery(final URI theURI) throws PersistenceManagerException {
        mGraphQuery.parameter("uri", theURI);
        return mGraphQuery;
    }

    @Override
    Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException {
        // The cast selects the Value overload of parameter for the bare null, which replaces any
        // single-role binding left by resourceGraphQuery.
        mGraphQuery.parameter("uri", (Value) null);
        return mGraphQuery;
    }

    /**
     * Clears, then refills from the loader, so the cache holds exactly the loaded roles; two roles
     * with the same id leave only the last one.
     */
    @Override
    public void loadResources() throws PersistenceManagerException {
        mResources.clear();
        for (Role<URI> aResource : mExistingResourcesLoader.existingRoles()) {
            mResources.put(aResource.id(), aResource);
        }
    }

    /**
     * Always throws, putting the role name in the message, for example "Role reader does not
     * exist."
     */
    @Override
    void throwResourceNotFoundException(final Role<URI> theResource) throws ResourceNotFoundException {
        throw new ResourceNotFoundException("Role " + theResource.name() + " does not exist.");
    }

    @Override
    void throwResourceExistsException(final Role<URI> theResource) throws ResourceExistsException {
        throw new ResourceExistsException("Role " + theResource.name() + " already exists.");
    }

}

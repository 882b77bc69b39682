/*
 * Stores permissions as reified RDF: each permission URI gets an rdf:type plus subject, action and
 * object statements in the index, and the whole set is cached in the base class's map. One shared
 * CONSTRUCT query that requires all four statements serves both single-id and full deletes, with
 * the URI bound or left open as the base class asks. Lookups by subject or object, and the
 * cascading deletePermissions, work on copies of the map and do not query the index.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionPersistenceManager;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

/**
 * <p>A persistence repository for permissions, reified as RDF in the index.</p>
 */
final class IndexBackedPermissionPersistenceManager extends AbstractIndexBackedPersistenceManager<Permission<URI>>
                                                    implements PermissionPersistenceManager<URI> {

    /**
     * Query variable names that complement mVarURI from the base class.
     */
    private final static String mVarSubject = "subject";
    private final static String mVarAction = "action";
    private final static String mVarObject = "object";

    private final Query<GraphQueryResult> mGraphQuery;

    @AssistedInject
    @VisibleForTesting
    IndexBackedPermissionPersistenceManager(@Assisted final IndexConnection theConnection,
                                            final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theConnection, theExistingResourcesLoader);

        // A permission must have all four statements to match. A partial one is neither returned
        // nor removed by delete or deleteAll.
        ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
                .addProjectionStatement(mVarURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().PERMISSION)
                .addProjectionStatement(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, mVarSubject)
                .addProjectionStatement(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, mVarAction)
                .addProjectionStatement(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, mVarObject)
                .group()
                .atom(mVarURI, RDF.TYPE, SecurityConstantsVocabulary.ontology().PERMISSION)
                .atom(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, mVarSubject)
                .atom(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, mVarAction)
                .atom(mVarURI, SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, mVarObject)
                .closeGroup()
                .query();

        mGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);
    }

    @Override
    Graph newResourceGraph(Permission<URI> theResource) {
        GraphBuilder aGraphBuilder = new GraphBuilder();
        // Subject and object are stored by their ids, while the action is stored as its toString
        // text.
        aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().PERMISSION, theResource.id())
                .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, theResource.subject().id())
                .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, theResource.action().toString())
                .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, theResource.object().id());
        return aGraphBuilder.graph();
    }

    @Override
    Query<GraphQueryResult> resourceGraphQuery(URI theURI) throws PersistenceManagerException {
        // Changes and returns the shared query, so the caller must execute it before another id is
        // bound.
        mGraphQuery.parameter(mVarURI, theURI);
        return mGraphQuery;
    }

    @Override
    Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException {
        // Null leaves the subject open, so deleteAll removes every complete permission in the
        // index.
        mGraphQuery.parameter(mVarURI, (Value) null);
        return mGraphQuery;
    }

    @Override
    public ImmutableCollection<Permission<URI>> permissionsInvolvedAsSubject(final PermissionSubject<URI> theSubject) throws PersistenceManagerException {
        Preconditions.checkNotNull(theSubject);
        final ImmutableSet.Builder<Permission<URI>> result = ImmutableSet.builder();
        for (Permission<URI> resource : ImmutableList.copyOf(mResources.values())) {
            if (resource.subject().equals(theSubject)) {
                result.add(resource);
            }
        }
        return result.build();
    }

    @Override
    public ImmutableCollection<Permission<URI>> permissionsInvolvedAsObject(final PermissionObject<URI> theObject) throws PersistenceManagerException {
        Preconditions.checkNotNull(theObject);
        final ImmutableSet.Builder<Permission<URI>> result = ImmutableSet.builder();
        for (Permission<URI> resource : ImmutableList.copyOf(mResources.values())) {
            if (resource.object().equals(theObject)) {
                result.add(resource);
            }
        }
        return result.build();
    }

    @Override
    public void deletePermissions(final Resource<URI> theResource) throws PersistenceManagerException {
        Preconditions.checkNotNull(theResource);
        try {
            // The filter runs over an immutable copy because the base delete walks the iterable
            // twice and removes map entries on the second pass. A lazy filter over the live values
            // view would change the map while iterating it. If nothing matches, an empty graph is
            // removed and the map stays as it was.
            delete(Iterables.filter(ImmutableList.copyOf(mResources.values()), new Predicate<Permission<URI>>() {

                @Override
                public boolean apply(final Permission<URI> theURIPermission) {
                    return (theURIPermission.subject().equals(theResource)
                            || theURIPermission.object().equals(theResource));
                }
            }));
        }
        catch (ResourceNotFoundException e) {
            throw new AssertionError("The set of permissions is inconsistent.");
        }
    }

    @Override
    public void loadResources() throws PersistenceManagerException {
        mResources.clear();
        for (Permission<URI> aResource : mExistingResourcesLoader.existingPermissions()) {
            mResources.put(aResource.id(), aResource);
        }
    }

    @Override
    void throwResourceNotFoundException(Permission<URI> theResource) throws ResourceNotFoundException {
        throw new ResourceNotFoundException("Permission does not exist.");
    }

    @Override
    void throwResourceExistsException(Permission<URI> theResource) throws ResourceExistsException {
        throw new ResourceExistsException("Permission already exists.");
    }

}

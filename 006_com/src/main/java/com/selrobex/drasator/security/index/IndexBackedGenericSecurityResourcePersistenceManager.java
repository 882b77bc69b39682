/*
 * Stores generic security resources, each as three index statements: its rdf:type, its name and
 * the id of its generic resource type. The constructor compiles one CONSTRUCT query whose pattern
 * and template are those same three statements, so delete and deleteAll read back and remove
 * exactly what newResourceGraph writes. The query object is shared: resourceGraphQuery binds the
 * URI, allResourcesGraphQuery leaves it open, and each caller must execute it before it is bound
 * again. The map is filled from the loader, and all(type) filters it in memory.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourcePersistenceManager;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.common.annotations.VisibleForTesting;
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

/**
 * <p>A concrete persistence manager that works with {@link GenericSecurityResource} objects.</p>
 */
final class IndexBackedGenericSecurityResourcePersistenceManager extends AbstractIndexBackedNamedResourcePersistenceManager<GenericSecurityResource<URI>>
                                                                 implements GenericSecurityResourcePersistenceManager<URI> {
    
    /**
     * Variable names of the query below. The subject uses the base class's mVarURI, so the base
     * binding convention applies.
     */
    private final String mVarGenericType = "genericResourceType";
    private final String mVarName = "name";
    
    private final Query<GraphQueryResult> mGraphQuery;
    
    /**
     * With Guice assisted injection, the caller supplies the connection through the factory and
     * Guice injects the loader.
     */
    @AssistedInject
    @VisibleForTesting
    IndexBackedGenericSecurityResourcePersistenceManager(@Assisted final IndexConnection theIndex,
                                                         final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theIndex, theExistingResourcesLoader);

        // All three atoms are required, so a resource that lacks its name or type statement is not
        // matched. Its other statements are then neither returned nor deleted by this query.
        ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
                .addProjectionStatement(mVarURI,
                                        RDF.TYPE,
                                        SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE)
                .addProjectionStatement(mVarURI,
                                        SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                                        mVarName)
                .addProjectionStatement(mVarURI,
                                        SecurityConstantsVocabulary.ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE,
                                        mVarGenericType)
                .group()
                .atom(mVarURI,
                      RDF.TYPE,
                      SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE)
                .atom(mVarURI,
                      SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                      mVarName)
                .atom(mVarURI,
                      SecurityConstantsVocabulary.ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE,
                      mVarGenericType)
                .closeGroup()
                .query();

        this.mGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);
    }

    @Override
    Graph newResourceGraph(GenericSecurityResource<URI> theResource) {
        GraphBuilder aGraphBuilder = new GraphBuilder();
        aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().GENERIC_SECURITY_RESOURCE, theResource.id())
            .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name())
            .addProperty(SecurityConstantsVocabulary.ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE, theResource.type().id());
        return aGraphBuilder.graph();
    }

    @Override
    Query<GraphQueryResult> resourceGraphQuery(URI theURI) throws PersistenceManagerException {
        // Returns the shared query rather than a copy, so binding a new URI changes what any
        // earlier returned reference will execute.
        mGraphQuery.parameter(mVarURI, theURI);
        return mGraphQuery;
    }

    @Override
    Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException {
        // Null leaves the subject open, so the query matches every complete generic security
        // resource in the index.
        mGraphQuery.parameter(mVarURI, (Value) null);
        return mGraphQuery;
    }
    
    @Override
    public ImmutableCollection<GenericSecurityResource<URI>> all(GenericSecurityResourceType theType) throws UnsupportedOperationException, PersistenceManagerException {
    	final ImmutableSet.Builder<GenericSecurityResource<URI>> result = ImmutableSet.builder();
    	for (GenericSecurityResource<URI> resource : mResources.values()) {
    		if (resource.type().equals(theType)) {
    			result.add(resource);
    		}
    	}
    	return result.build();
    }

    @Override
    public void loadResources() throws PersistenceManagerException {
        mResources.clear();
        for (GenericSecurityResource<URI> aResource : mExistingResourcesLoader.existingGenericSecurityResources()) {
            mResources.put(aResource.id(), aResource);
        }
    }

    @Override
    void throwResourceNotFoundException(final GenericSecurityResource<URI> theResource) throws ResourceNotFoundException {
        // Names the resource by type id and name. For example, type id t and name n give "Resource
        // t:n does not exist."
        throw new ResourceNotFoundException("Resource " + theResource.type().id() + ":" + theResource.name() + " does not exist.");
    }

    @Override
    void throwResourceExistsException(final GenericSecurityResource<URI> theResource) throws ResourceExistsException {
        throw new ResourceExistsException("Resource " + theResource.type().id() + ":" + theResource.name() + " already exists.");
    }
    
}

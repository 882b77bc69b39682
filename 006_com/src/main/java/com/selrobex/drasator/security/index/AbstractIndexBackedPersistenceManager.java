/*
 * Keeps a set of security resources both as RDF statements in an index and as an in-memory map
 * keyed by URI. Existence checks, including the duplicate and missing checks in add and delete,
 * read only the map. Writes go to the index first and change the map only after the index update
 * returns without throwing. Subclasses supply the RDF shape through newResourceGraph and two
 * CONSTRUCT queries, one for a single URI and one for every resource, and they fill the map in
 * loadResources.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.ResourcePersistenceManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

/**
 * <p>Generic persistence manager.</p>
 *
 * @param <T> The type of resource managed by this manager.
 */
abstract class AbstractIndexBackedPersistenceManager<T extends Resource<URI>>
        implements ResourcePersistenceManager<URI, T> {

    /**
     * Built over the connection. Subclasses compile their own queries with it using the variable
     * names below.
     */
    protected final DefaultQueryFactory mQueryFactory;

    protected final String mVarURI = "uri";
    protected final String mVarType = "type";
    protected final String mVarProperty = "property";
    protected final String mVarValue = "value";

    /**
     * Compiled once and reused. setResourceValue rebinds uri and property on every call, so the
     * bindings from one call stay in place until the next call replaces them.
     */
    private final Query<GraphQueryResult> mAbstractGraphQuery;

    /**
     * The second atom means only subjects that have some rdf:type can match.
     */
    private final Query<TupleQueryResult> mAbstractTupleQuery;

    private final IndexConnection mConnection;

    /**
     * The only source for exists, get and all, so it must change together with the index.
     */
    protected final Map<URI, T> mResources;

    protected final ExistingSecurityResourcesLoader mExistingResourcesLoader;

    private static enum UpdateMode {

        SAVE,

        REMOVE

    }

    /**
     * The loader and map are assigned before loadResources runs because the shown subclass
     * overrides read both. That call happens inside the base constructor, before mConnection or
     * any subclass field is set, so an override must not use them. With a null loader the map
     * starts empty.
     */
    AbstractIndexBackedPersistenceManager(final IndexConnection theIndexConn, ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {

        mExistingResourcesLoader = theExistingResourcesLoader;

        mResources = Maps.newHashMap();

        if (mExistingResourcesLoader != null) {
            loadResources();
        }

        mConnection = theIndexConn;

        mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection));

        ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
            .addProjectionStatement(mVarURI, mVarProperty, mVarValue)
            .group()
            .atom(mVarURI, mVarProperty, mVarValue)
            .closeGroup()
            .query();
        mAbstractGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);

        ParsedTupleQuery tupleParsedQuery = (ParsedTupleQuery) QueryBuilderFactory.select(mVarValue)
            .group()
            .atom(mVarURI, mVarProperty, mVarValue)
            .atom(mVarURI, RDF.TYPE, mVarType)
            .closeGroup()
            .query();
        mAbstractTupleQuery = mQueryFactory.createQuery(tupleParsedQuery, null, null);
    }

    @Override
    public void dispose() {
        IndexUtils.closeQuietly(mConnection);
    }

    /**
     * The duplicate check reads the map only. Both shown subclasses implement the hook by
     * throwing, so an existing id never reaches save. The map entry is added after the index
     * write, so a failed write leaves the map unchanged.
     */
    @Override
    public void add(final T theResource) throws ResourceExistsException, PersistenceManagerException {
        Preconditions.checkNotNull(theResource);
        if (exists(theResource)) {
            throwResourceExistsException(theResource);
        }
        save(newResourceGraph(theResource));
        mResources.put(theResource.id(), theResource);
    }

    @Override
    public void delete(final T theResource) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theResource);
        if (!exists(theResource)) {
            throwResourceNotFoundException(theResource);
        }
        delete(executeConstruct(resourceGraphQuery(theResource.id())));
        mResources.remove(theResource.id());
    }

    @Override
    public void delete(final Iterable<T> theResources) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theResources);

        Graph aGraph = Graphs.newGraph();

        for (T aRes : theResources) {
            if (!exists(aRes)) {
                throwResourceNotFoundException(aRes);
            }
            // resourceGraphQuery rebinds a shared query object, so each result is executed before
            // the next id is bound.
            aGraph.addAll(executeConstruct(resourceGraphQuery(aRes.id())));
        }

        delete(aGraph);

        for (T aRes : theResources) {
            mResources.remove(aRes.id());
        }
    }

    @Override
    public void deleteAll() throws PersistenceManagerException {
        // Removes every statement the subclass's all-resources query matches, then empties the
        // whole map.
        delete(executeConstruct(allResourcesGraphQuery()));
        mResources.clear();
    }

    @Override
    public boolean exists(T theResource) throws PersistenceManagerException {
        Preconditions.checkNotNull(theResource);
        return mResources.containsKey(theResource.id());
    }

    abstract Graph newResourceGraph(final T theResource);

    abstract Query<GraphQueryResult> resourceGraphQuery(final URI theURI) throws PersistenceManagerException;

    abstract Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException;

    abstract void throwResourceNotFoundException(T theResource) throws ResourceNotFoundException;

    abstract void throwResourceExistsException(T theResource) throws ResourceExistsException;

    private void save(final Graph theGraph) throws PersistenceManagerException {
        updateIndex(theGraph, UpdateMode.SAVE);
    }

    private void delete(final Graph theGraph) throws PersistenceManagerException {
        updateIndex(theGraph, UpdateMode.REMOVE);
    }

    /**
     * Wraps the graph as an in-memory statement source for the index API and turns an
     * IndexException into a PersistenceManagerException. The map is not touched here.
     */
    private void updateIndex(final Graph theGraph, final UpdateMode theMode) throws PersistenceManagerException {
        try {
            MemoryStatementSource aSource = new MemoryStatementSource(theGraph);
            if (theMode == UpdateMode.SAVE) {
                Indexes.add(mConnection, aSource);
            }
            else if (theMode == UpdateMode.REMOVE) {
                Indexes.remove(mConnection, aSource);
            }
        }
        catch (IndexException e) {
            throw new PersistenceManagerException("There was a problem updating the index.", e);
        }
    }

    /**
     * Replaces every value of one property. With uri and property bound, the query matches all
     * statements of that subject and predicate, removes them, and then saves one new statement.
     * For example, a subject with two values for the property ends up with exactly one. The map is
     * not updated.
     */
    void setResourceValue(final URI theURI, final URI theProperty, final Value theNewValue) throws PersistenceManagerException {
        mAbstractGraphQuery.parameter(mVarURI, theURI);

        mAbstractGraphQuery.parameter(mVarProperty, theProperty);

        delete(executeConstruct(mAbstractGraphQuery));

        GraphBuilder aGraphBuilder = new GraphBuilder();
        aGraphBuilder.instance(null, theURI)
            .addProperty(theProperty, theNewValue);
        save(aGraphBuilder.graph());
    }

    /**
     * Passes null for type, the same convention allResourcesGraphQuery uses to leave the subject
     * open, so any rdf:type matches. If the property has several values, only the first row is
     * returned; if there is no row, ResourceNotFoundException is raised.
     */
    Value getResourceValue(final URI theURI, final URI theProperty) throws ResourceNotFoundException, PersistenceManagerException {

        mAbstractTupleQuery.parameter(mVarURI, theURI);

        mAbstractTupleQuery.parameter(mVarProperty, theProperty);

        mAbstractTupleQuery.parameter(mVarType, (Value) null);

        TupleQueryResult aResult = null;

        try {

            aResult = mAbstractTupleQuery.execute();

            if (!aResult.hasNext()) {
                throw new ResourceNotFoundException();
            }

            return aResult.next().getBinding(mVarValue).getValue();

        }
        catch (DrasatorException e) {
            throw new PersistenceManagerException("There was a problem retrieving the resource.", e);
        }
        catch (QueryEvaluationException e) {
            throw new PersistenceManagerException("There was a problem retrieving the resource.", e);
        }
        finally {
            AdunaIterations.closeQuietly(aResult);
        }
    }

    /**
     * Copies the whole CONSTRUCT result into a new graph. The graph stays usable after the result
     * is closed in the finally block and can be merged or passed to updateIndex.
     */
    static Graph executeConstruct(Query<GraphQueryResult> theQuery) throws PersistenceManagerException {
        GraphQueryResult aResult = null;
        try {
            Graph aGraph = Graphs.newGraph();
            aResult = theQuery.execute();
            while(aResult.hasNext()) {
                aGraph.add(aResult.next());
            }
            return aGraph;
        }
        catch (QueryEvaluationException e) {
            throw new PersistenceManagerException(e);
        }
        finally {
            AdunaIterations.closeQuietly(aResult);
        }
    }
}

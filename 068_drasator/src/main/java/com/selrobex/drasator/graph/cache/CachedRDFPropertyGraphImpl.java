/*
 * Wraps a BaseRDFPropertyGraph in a write-back cache: vertices, edges and graph-level properties
 * are held as Cached* wrappers that carry a State, and reads merge cache and base. Iteration lists
 * cache-only new vertices or edges first, then streams base elements through CachingVertexIterator
 * or CachingEdgeIterator, which reuse an existing wrapper or cache a new one as UNMODIFIED. Every
 * vertex is registered in mCachedVertices, while each edge is cached on its source vertex, so edge
 * lookups go through that vertex. close() empties the caches, and open() may only follow a close.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexImpl;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.impl.SimpleRDFProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

public class CachedRDFPropertyGraphImpl
        extends CachedMutablePropertyContainer<RDFProperty, CachedRDFProperty<RDFProperty>>
        implements CachedRDFPropertyGraph{

    /**
     * Cached view of the base graph's meta graph, or null when the base has none; it is built with
     * the one-argument constructor, so it takes -1 as its eviction setting rather than this
     * graph's limit, and it nests for as long as each base graph reports a meta graph.
     */
    private final CachedRDFPropertyGraph mCachedMetaGraph;
    /**
     * Registry of every cached vertex by ID and by state; a vertex's edges live on that vertex,
     * not here.
     */
    private final CachedRDFVertices mCachedVertices;

    public CachedRDFPropertyGraphImpl(final BaseRDFPropertyGraph theBaseGraph){
        this(theBaseGraph, -1);
    }

    public CachedRDFPropertyGraphImpl(final BaseRDFPropertyGraph theBaseGraph, final int theMaxNumberOfCachedVertices){
        // A newly built graph starts MODIFIED; only open() sets UNMODIFIED, and only from CLOSED.
        super(State.MODIFIED, theBaseGraph);
        mCachedVertices = CachedRDFVertices.builder()
                .withEviction(theMaxNumberOfCachedVertices)
                .build();
        mCachedMetaGraph = (theBaseGraph.getMetaGraph() != null)
                           ?new CachedRDFPropertyGraphImpl(theBaseGraph.getMetaGraph())
                           :null;
    }

    @Override
    public void removeCachedVertex(final CachedRDFVertex theVertex) {
        mCachedVertices.remove(theVertex);
    }

    @Override
    public void removeCachedProperty(CachedRDFProperty<RDFProperty> theProperty){
        mCachedProperties.remove(theProperty);
    }

    private BaseRDFPropertyGraph getBaseGraph(){
        return (BaseRDFPropertyGraph)mBaseContainer;
    }

    /**
     * Each cached vertex is detached while the registry can still enumerate it; clearing first
     * would leave those wrappers unreachable for detaching.
     */
    @Override
    public void close() {
        super.clear();
        mState = Cached.State.CLOSED;
        if (mCachedMetaGraph != null) {
            mCachedMetaGraph.close();
        }
        mCachedVertices.forEach(CachedRDFElement::detach);
        mCachedVertices.clear();
    }

    @Override
    public void open(){
        // open() is only valid after close(), because assertState checks for CLOSED and a newly
        // built graph starts MODIFIED.
        assertState(Cached.State.CLOSED);
        mState = State.UNMODIFIED;
        if (mCachedMetaGraph != null) {
            mCachedMetaGraph.open();
        }
    }

    @Override
    public void flushed() {
    }

    @Override
    public void addCachedVertex(final CachedRDFVertex theVertex) {
        mCachedVertices.add(theVertex);
    }

    @Override
    public PropertyGraphSchema schema() {
        return getBaseGraph().schema();
    }

    @Override
    public Iterator<CachedRDFVertex> vertices() {
        // Vertices made by addVertex start in State.NEW and have no base counterpart, so the
        // registry's created() vertices come first, then each base vertex through the caching
        // iterator.
        Iterator<CachedRDFVertex> aCachedIter = mCachedVertices.created();
        Iterator<CachedRDFVertex> aCachingIter = new CachingVertexIterator(getBaseGraph().vertices());
        return Iterators.concat(aCachedIter, aCachingIter);
    }

    @Override
    public Iterator<CachedRDFVertex> vertices(final Set<Resource> theIRIs) {
        Iterator<CachedRDFVertex> aCachedIter = mCachedVertices.created(theIRIs);
        Iterator<CachedRDFVertex> aCachingIter = new CachingVertexIterator(getBaseGraph().vertices(theIRIs));
        return Iterators.concat(aCachedIter, aCachingIter);
    }

    @Override
    public Iterator<CachedRDFEdge> edges() {
        return Iterators.concat(newEdgeIterator(), new CachingEdgeIterator(getBaseGraph().edges()));
    }

    @Override
    public Iterator<CachedRDFEdge> edges(final Set<Resource> theIRIs) {
        // New edges have no ID index, so they are gathered from the cached vertices and filtered
        // here by ID, while stored edges are queried from the base graph with the same set.
        Iterator<CachedRDFEdge> aCachedEdges = Iterators.filter(newEdgeIterator(), (aEdge)-> theIRIs.contains(aEdge.getId()));
        return Iterators.concat(aCachedEdges, new CachingEdgeIterator(getBaseGraph().edges(theIRIs)));
    }

    /**
     * Only OUT edges are asked for, from each vertex that is not removed, because cacheEdge files
     * every edge under its source vertex.
     */
    private Iterator<CachedRDFEdge> newEdgeIterator() {
        return Iterators.concat(Iterators.transform(cachedVertices(true).iterator(), (aVertex) -> aVertex.newEdges(RDFEdge.Direction.OUT, Collections.emptyList())));
    }

    @Override
    public CachedRDFVertex addVertex(final Resource theID, final String theLabel) throws DrasatorException {
        // An ID already cached returns the existing vertex unchanged; theLabel is then ignored and
        // no second wrapper is made.
        CachedRDFVertex aCachedRDFVertex = mCachedVertices.lookup(theID);
        if (aCachedRDFVertex == null) {
            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = RDFVertexImpl.newInstance(theID, theLabel, getBaseGraph());
            aCachedRDFVertex = cacheVertex(aVertex, State.NEW);
        }
        return aCachedRDFVertex;
    }

    @Override
    public CachedRDFVertex addVertex(final String theLabel) throws DrasatorException {
        RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = RDFVertexImpl.newInstance(schema().newIRI(), theLabel, getBaseGraph());
        return cacheVertex(aVertex, State.NEW);
    }

    @Override
    public long vertexCount(){
        // Counts by walking vertices() to the end, so each call reads every base vertex through
        // the caching iterator.
        return Iterators.size(vertices());
    }

    @Override
    public RDFPropertyGraph<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty, CachedRDFVertex, CachedRDFEdge> getMetaGraph() {
        return mCachedMetaGraph;
    }

    @Override
    public Resource getId() {
        return getBaseGraph().getId();
    }

    @Override
    public ConnectionProvider getProvider() {
        return getBaseGraph().getProvider();
    }

    @Override
    public void setProvider(final ConnectionProvider theProvider) {
        getBaseGraph().setProvider(theProvider);
    }

    @Override
    CachedRDFProperty<RDFProperty> createCachedProperty(final RDFProperty theProperty, final State theState) {
        return new CachedRDFPropertyImpl<>(theProperty, theState);
    }

    @Override
    RDFProperty createNewBaseProperty(final IRI theKey, final Literal theValue){
        return new SimpleRDFProperty(theKey, theValue);
    }

    @Override
    public CachedRDFVertex cacheVertex(final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theVertex) {
        // A cached wrapper wins over the passed base vertex, so a later read cannot replace a
        // wrapper whose state has changed.
        CachedRDFVertex aCached = lookupVertex(theVertex.getId());
        if (aCached != null) {
            return aCached;
        }
        return cacheVertex(theVertex, State.UNMODIFIED);
    }

    private CachedRDFVertex cacheVertex(final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theVertex, final State theState){
        CachedRDFVertex aCached = new CachedRDFVertexImpl(this, theVertex, theState);
        addCachedVertex(aCached);
        return aCached;
    }

    private CachedRDFEdge cacheEdge(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge, final State theState){
        // The source vertex is cached first, in the edge's state, because edges are stored on
        // their source.
        RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aSource = theEdge.source();
        CachedRDFVertex aCachedSource = lookupVertex(aSource.getId());
        if (aCachedSource == null) {
            aCachedSource = cacheVertex(aSource, theState);
        }
        return aCachedSource.cacheEdge(theEdge, theState);
    }

    @Override
    public Iterable<CachedRDFVertex> uncommittedVertices() {
        // As a method reference, each iterator() call runs uncommitted() anew, so every pass sees
        // the registry's current contents.
        return mCachedVertices::uncommitted;
    }

    @Override
    public Iterable<CachedRDFVertex> cachedVertices(final boolean theFilterRemoved) {
        // false returns the registry itself, removed vertices included; true gives a live view
        // that calls notRemoved() per iteration.
        if (!theFilterRemoved) {
            return mCachedVertices;
        }
        return mCachedVertices::notRemoved;
    }

    @Override
    public CachedRDFVertex lookupCachedVertex(final Resource theId) {
        return mCachedVertices.lookup(theId);
    }

    public Iterator<CachedRDFVertex> cachedVertices(final Set<Resource> theKeys){
        // Reads the cache only, with no base graph query.
        return Iterators.filter(mCachedVertices.lookup(theKeys), NOT_REMOVED);
    }

    @Override
    public CachedRDFVertex cacheVertex(final Resource theId) {
        // Returns null when the ID is neither cached nor found in the base graph.
        CachedRDFVertex aCached = lookupVertex(theId);
        if (aCached == null) {
            return loadVertex(theId);
        }
        return aCached;
    }

    private CachedRDFVertex loadVertex(final Resource theID){
        Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> aIter = getBaseGraph().vertices(Collections.singleton(theID));
        if (aIter.hasNext()) {
            RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aVertex = aIter.next();
            return cacheVertex(aVertex, State.UNMODIFIED);
        }
        return null;
    }

    @Override
    public void notifyModified(final CachedRDFVertex theVertex) {
        // Each state change a vertex reports goes straight to the registry, which the
        // uncommitted() and notRemoved() views are read from.
        mCachedVertices.notifyModified(theVertex);
    }

    @Override
    public void notifyUnmodified(final CachedRDFVertex theVertex) {
        mCachedVertices.notifyUnmodified(theVertex);
    }

    @Override
    public void notifyRemoved(final CachedRDFVertex theVertex) {
        mCachedVertices.notifyRemoved(theVertex);
    }
    private CachedRDFVertex lookupVertex(final Resource theID){
        return mCachedVertices.lookup(theID);
    }
    /**
     * Loads base properties only when the cached element has none yet, so properties already in
     * the cache are kept. The merge hooks that call this declare no checked exception, so a
     * DrasatorException is rethrown as IllegalStateException.
     */
    private <P extends RDFProperty,
            CP extends CachedRDFProperty<P>,
            E extends CachedRDFElement<P, CP>>E addPropertiesToCachedElement(E theCachedElement, RDFElement<P> theBaseElement){
        try {
            if (!theCachedElement.cachedProperties(false).hasNext()) {
                theCachedElement.cacheProperties(theBaseElement);
            }
        } catch (DrasatorException e) {
           // a failed load is passed on to the caller
           throw new IllegalStateException("Could not load properties of " + theBaseElement, e);
        }
        return theCachedElement;
    }

    /**
     * lookup reaches an edge only through its cached source vertex, giving null when that source
     * is not cached; cacheElement caches the edge, and its source if needed, as UNMODIFIED.
     */
    private class CachingEdgeIterator extends CachingIterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>, CachedRDFEdge>{
        CachingEdgeIterator(final Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> theIter){
            super(theIter);
        }

        @Override
        CachedRDFEdge lookup(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theElement) {
            CachedRDFVertex aCachedSource = lookupVertex(theElement.source().getId());
            if (aCachedSource == null) {
                return null;
            }
            return aCachedSource.lookupCachedEdge(theElement);
        }

        @Override
        CachedRDFEdge cacheElement(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theElement) {
            return cacheEdge(theElement, State.UNMODIFIED);
        }

        @Override
        CachedRDFEdge merge(final CachedRDFEdge theCachedElement, final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theBaseElement) {
            return addPropertiesToCachedElement(theCachedElement, theBaseElement);
        }
    }

    /**
     * Vertex hooks: lookup by ID in the registry, cacheElement registers an UNMODIFIED wrapper,
     * merge fills an empty wrapper's properties.
     */
    private class CachingVertexIterator extends CachingIterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>, CachedRDFVertex>{

        CachingVertexIterator(final Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> theIter){
            super(theIter);
        }
        @Override
        CachedRDFVertex lookup( final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theElement){
            return lookupVertex(theElement.getId());
        }
        @Override
        CachedRDFVertex cacheElement(final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theElement){
            return cacheVertex(theElement, State.UNMODIFIED);
        }

        @Override
        CachedRDFVertex merge(
                final CachedRDFVertex theCachedElement,
                final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theBaseElement){
            return addPropertiesToCachedElement(theCachedElement, theBaseElement);
        }
    }
}

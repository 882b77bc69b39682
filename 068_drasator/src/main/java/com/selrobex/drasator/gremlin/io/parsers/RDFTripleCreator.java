/*
 * Turns property-graph elements into RDF statements and hands each one to the given RDFHandler,
 * all in the one context fixed at construction. Vertices get a label triple, and properties become
 * key-IRI/literal triples. An edge becomes a triple from out-vertex to in-vertex, plus a label
 * triple on a statement id derived from that triple. reifyProperty derives a similar id so
 * meta-properties can be stated about a vertex property.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.graph.util.PropertyGraphTools;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFHandler;

/**
 * <p>
 * Actual generator for RDF triples - broken out so that it can be fully unit tested.
 * </p>
 */
public class RDFTripleCreator 
{
   /**
    * Value factory for statement and id creations
    */
 private final ValueFactory mFactory;
   
   /**
    * Maps ids, keys and edge labels to IRIs and supplies the label predicate.
    */
   private final PropertyGraphSchema mGraphSchema;
   
   private IRI mContext;

   public RDFTripleCreator(final ValueFactory theFactory, final PropertyGraphSchema theSchema, final IRI theContext) {
    mFactory = theFactory;
    mGraphSchema = theSchema;
    mContext = theContext;
   }
   
   
   public IRI createElementIRI(final Object theID) {
      return mGraphSchema.toIRI(theID); 
   }
   
     
    public IRI createVertexStatements(Object theID, Object theLabel, RDFHandler theHandler) {

        // theLabel must be non-null; any object is accepted and written as its string form.
        final String aLabel = theLabel.toString();

        final IRI aVertexIRI = createElementIRI(theID);

        theHandler.handleStatement(mFactory.createStatement(aVertexIRI, mGraphSchema.label(), Values.literal(aLabel), mContext));

        return aVertexIRI;
    }

    public Pair<IRI, Literal> createPropertyStatement(final Resource theSubject, final String theKey, final Object theValue, final RDFHandler theHandler) {
        final IRI aPropertyIRI = mGraphSchema.toIRI(theKey);
        final Literal aValue = PropertyGraphSchema.toLiteral(theValue);

        theHandler.handleStatement(mFactory.createStatement(theSubject, aPropertyIRI, aValue, mContext));
        
        // The key IRI and the literal are returned so a caller can pass them to reifyProperty.
        return Pair.create(aPropertyIRI, aValue);
    }

    public Resource createOutEdgeStatement(final IRI theOutVertex, final String theLabel, final IRI theInVertex, final RDFHandler theHandler) {

        final IRI aEdgeIRI = mGraphSchema.newEdgeProp(theLabel);
        // The id depends only on the out-vertex, the edge IRI and the in-vertex, and serves as the
        // subject of the label triple and of any edge properties.
        final Resource aEdgeID = reifyEdge(theOutVertex, aEdgeIRI, theInVertex);
        theHandler.handleStatement(mFactory.createStatement(theOutVertex, aEdgeIRI, theInVertex, mContext));
        theHandler.handleStatement(mFactory.createStatement(aEdgeID, mGraphSchema.label(), Values.literal(theLabel), mContext));
        return aEdgeID;
    }
    
    public Resource reifyEdge(final IRI theOutVertex, final IRI theEdgeIRI, final IRI theInVertex) {
       // statements about edges and vertex properties need a unique id for the edge or property, so mint a unique id
       return PropertyGraphTools.statementId(theOutVertex, theEdgeIRI, theInVertex);
    }
    
    /**
     * Only derives the id and emits no statement; callers then attach meta-properties to it.
     */
    public Resource reifyProperty(final IRI theVertex, IRI theKeyIRI, Literal theValue) {
      return PropertyGraphTools.statementId(theVertex, theKeyIRI, theValue);
    }
}

package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandler;

/**
 * Turns property graph elements into RDF statements, and every statement it emits carries the
 * context given at construction.
 */
public class RDFTripleCreator {

	private final PropertyGraphSchema mGraphSchema;
	private IRI mContext;

	/**
	 * Create a new triple creator
	 *
	 * @param theSchema Schema of the property graph
	 * @param theContext Context (named graph / quad) to store the triples in
	 */
	public RDFTripleCreator(PropertyGraphSchema theSchema, IRI theContext) {
		mGraphSchema = theSchema;
		mContext = theContext;
	}

	/**
	 * Generate an IRI from a vertex or edge ID.
	 *
	 * @param theID ID to convert to an IRI
	 * @return IRI for the ID
	 */
	public IRI createElementIRI(Object theID) {
		return mGraphSchema.toIRI(theID);
	}

	/**
	 * Create triples for the property graph vertex
	 * 
	 * @param theID ID of the node
	 * @param theLabel Label (String) of the vertex
	 * @param theHandler Handler to use for the RDF statements
	 * @return IRI for the vertex created based on the ID.
	 */
	public IRI createVertexStatements(Object theID, Object theLabel, RDFHandler theHandler) {
		// theLabel must be non-null; a GraphSON vertex without "label" fails here with a
		// NullPointerException.
		final String aLabel = theLabel.toString();
		final IRI aVertexIRI = createElementIRI(theID);
		theHandler.handle(Values.statement(aVertexIRI, mGraphSchema.label(), Values.literal(aLabel), mContext));
		return aVertexIRI;
	}

	/**
	 * Generate a property statement for the given resource.
	 * 
	 * @param theSubject Resource to add a property to
	 * @param theKey Key (property) for the property (edge)
	 * @param theValue Value of the property
	 * @return Pair of the IRI for the property and the value
	 */
	public Pair<IRI,Literal> createPropertyStatement(Resource theSubject, String theKey, Object theValue, RDFHandler theHandler) {
		// The key goes through the same schema toIRI as element ids.
		final IRI aPropertyIRI = mGraphSchema.toIRI(theKey);
		final Literal aValue = PropertyGraphSchema.toLiteral(theValue);

		theHandler.handle(Values.statement(theSubject, aPropertyIRI, aValue, mContext));

		return Pair.create(aPropertyIRI, aValue);
	}

	/**
	 *	Generate the outbound statement of edge statement (i.e. subject --[label]--> object).
	 *
	 * @param theOutVertex Vertex that the out-bound edge travels from
	 * @param theLabel Label (type) of the edge
	 * @param theInVertex Vertex that the out-bound edge points to
	 * @param theHandler Handler to process the triples
	 * @return Edge ID/IRI.
	 */
	public Resource createOutEdgeStatement(IRI theOutVertex, String theLabel, IRI theInVertex, RDFHandler theHandler) {
		// Create the edge, by making a predicate IRI from the edge label.
		final IRI aEdgeIRI = mGraphSchema.newEdgeProp(theLabel);
		// The edge id is computed from the (out, predicate, in) triple, because the edge's own id
		// is not passed in.
		final Resource aEdgeID = reifyEdge(theOutVertex, aEdgeIRI, theInVertex);

		// The direct statement carries the edge; the second statement keeps the original label
		// string on the edge id, since the predicate IRI alone may not preserve it.
		theHandler.handle(Values.statement(theOutVertex, aEdgeIRI, theInVertex, mContext));
		theHandler.handle(Values.statement(aEdgeID, mGraphSchema.label(), Values.literal(theLabel), mContext));
		return aEdgeID;
	}

	/**
	 * Reify an edge
	 *
	 * @param theOutVertex Vertex that the edge originates on, the subject
	 * @param theEdgeIRI IRI for the edge, the predicate
	 * @param theInVertex Vertex that the edge ends on, the object
	 * @return the identifier of the edge statement
	 */
	public Resource reifyEdge(IRI theOutVertex, IRI theEdgeIRI, IRI theInVertex) {
		// Edges and properties share the same statementId scheme, so edge properties and
		// meta-properties hang off a statement id in the same way.
		return PropertyGraphTools.statementId(theOutVertex, theEdgeIRI, theInVertex);
	}

	/**
	 * Reify a typed property
	 *
	 * @param theVertex Vertex/node on which the property is being attached
	 * @param theKeyIRI IRI of the key for the property
	 * @param theValue Value of the property
	 * @return the identifier of the property statement
	 */
	public Resource reifyProperty(IRI theVertex, IRI theKeyIRI, Literal theValue) {
		return PropertyGraphTools.statementId(theVertex, theKeyIRI, theValue);
	}
}

/*
 * Materializes a virtual graph's rows as RDF statements whose context is the virtual graph's IRI,
 * and hands back the supplied namespaces unchanged.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * Iterates over the triples from a virtual graph, returning them as {@link
 * org.openrdf.model.Statement} objects.
 */
class VirtualGraphStatementIterator extends VirtualGraphIterator<Statement> implements StatementIterator {

	/**
	 * The graph for the statement
	 */
	private final IRI mGraph;
	
	/**
	 * Prefixes used by the statements
	 */
	protected final Iterable<Namespace> mNamespaces;
	
	VirtualGraphStatementIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph, Iterable<Namespace> theNamespaces) throws Exception {
		super(theDict, theGraph);
		mGraph = VirtualGraphs.term(theGraph.getName());
		
		mNamespaces = theNamespaces;
	}

	@Override
	protected Statement computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {
		// These generators return RDF values rather than ids; subject and predicate are cast, so a
		// generator yielding another kind of value throws ClassCastException.
		Resource s = (Resource) theGenerators[0].generateValue(theResultSet);
		IRI p = (IRI) theGenerators[1].generateValue(theResultSet);
		Value o = theGenerators[2].generateValue(theResultSet);

		// A null in any position drops this triple for the current row, and the base iterator
		// moves on to the next generator triple.
		return s != null && p != null && o != null ? Values.statement(s, p, o, mGraph) : null;
	}
	
	@Override
	public Iterable<Namespace> namespaces() {
		return mNamespaces;
	}
}

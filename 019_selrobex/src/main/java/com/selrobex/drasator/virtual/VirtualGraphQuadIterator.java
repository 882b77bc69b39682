/*
 * Produces dictionary-encoded quads from a virtual graph's rows, relying on the base iterator to
 * walk mappings and rows; the graph id comes from adding the virtual graph's IRI to the dictionary
 * once, at construction.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;

class VirtualGraphQuadIterator extends VirtualGraphIterator<Quad> {

	private long mGraph;
		
	VirtualGraphQuadIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph) throws Exception {
		super(theDict, theGraph);

		mGraph = theDict.add(VirtualGraphs.term(theGraph.getName()));
	}

	@Override
	protected Quad computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {
		// All three generators run, in subject, predicate, object order, even when an earlier one
		// has no value.
		long s = theGenerators[0].generate(theResultSet);
		long p = theGenerators[1].generate(theResultSet);
		long o = theGenerators[2].generate(theResultSet);
		
		// -3 marks a value missing from the current row
		return s != -3L && p != -3L && o != -3L 
				   ? Quads.create(s, p, o, mGraph) 
				   : null;
	}
}

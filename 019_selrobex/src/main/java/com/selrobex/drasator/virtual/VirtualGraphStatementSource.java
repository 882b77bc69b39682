/*
 * Wraps one virtual graph as a statement and quad source: each iterator() or statements() call
 * opens a new iterator, with its own database connection, over the same dictionary, graph and
 * namespaces, and the caller must close it.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;

class VirtualGraphStatementSource extends AbstractStatementSource implements QuadSource {

	private final MappingDictionary mDict;
	private final ExtendedVirtualGraph mGraph;
	private final IRI mGraphName;
	private final Iterable<Namespace> mNamespaces;
	
	public VirtualGraphStatementSource(MappingDictionary theDict, ExtendedVirtualGraph theGraph, Iterable<Namespace> theNamespaces) {
		mDict = theDict;
		mGraph = theGraph;
		// Built with the same IRI scheme the statement and quad iterators use for their graph.
		mGraphName = VirtualGraphs.term(theGraph.getName());
		
		mNamespaces = theNamespaces;
	}
	
	public Resource getContext() {
		return mGraphName;
	}

	public CloseableIterator<Quad> iterator() {
		// Construction can fail with a checked exception while connecting or importing mappings;
		// it is rethrown unchecked because this signature declares none.
		try {
			return new VirtualGraphQuadIterator(mDict, mGraph);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}


	public StatementIterator statements() {
		try {
			return new VirtualGraphStatementIterator(mDict, mGraph, mNamespaces);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}

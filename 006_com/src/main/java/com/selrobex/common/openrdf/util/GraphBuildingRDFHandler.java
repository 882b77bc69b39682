package com.selrobex.common.openrdf.util;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.helpers.AbstractRDFHandler;

/**
 * An RDF handler adding each statement it is handed to a graph.
 */
public class GraphBuildingRDFHandler extends AbstractRDFHandler {

	private final Graph mGraph;

	/**
	 * Collects into a new graph, read with {@link #getGraph()}.
	 */
	public GraphBuildingRDFHandler() {
		this(new LinkedHashModel());
	}

	public GraphBuildingRDFHandler(final Graph theGraph) {
		mGraph = theGraph;
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		mGraph.add(theStatement);
	}

	public Graph getGraph() {
		return mGraph;
	}
}

/*
 * Performs a SPARQL LOAD as a side effect of the first computeNext. It reads RDF from the URL
 * named by the source graph, writes the statements into the destination graph through an index
 * connection, and returns end of data, so the operator yields no solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.google.common.io.Resources;

import java.net.URL;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

final class LoadOperatorImpl extends AbstractGraphUpdateOperator implements LoadOperator {

	/**
	 * Construct with the provided {@link ExecutionContext}
	 *  @param theConn        the {@link ExecutionContext}
	 * @param theSilent    whether or not the operation is silent
	 * @param theSourceGraph
	 * @param theDestGraph
	 */
	public LoadOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

		try {
			// The source graph's string form must parse as a URL, or loading fails right here.
			URL aURL = new URL(getSourceGraph().stringValue());
			// The parse format is chosen from the URL's file name, with TRIG passed to the
			// factory. The parser base is fixed, while strict parsing and blank node ID
			// preservation follow the connection's options.
			StatementSource aSrc = StreamStatementSources.reusable(RDFFormat.TRIG, ParserConfigs.getDefaultParserConfig("tag:drasator:api:", mExecutionContext.getConnection().getConnectionProperties().is(DatabaseConnectionOptions.STRICT_PARSING), mExecutionContext.getConnection().getConnectionProperties().is(DatabaseConnectionOptions.PRESERVE_BNODE_IDS))).create(RDFFormat.forFileName(aURL.getFile()), Resources.asByteSource(aURL), getDestinationGraph());
			aIdxConn.add(aSrc);
		}
		catch (Exception e) {
			// In silent mode any failure is swallowed, whether it comes from the URL, the parsing
			// or the index.
			if (!isSilent()) {
				throw new OperatorException(e);
			}
		}

		return endOfData();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

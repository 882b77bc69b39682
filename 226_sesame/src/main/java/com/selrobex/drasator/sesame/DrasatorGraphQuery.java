/*
 * Answers a Sesame graph query by running the wrapped Drasator query and converting each of its
 * statements to a Sesame statement. The statements are buffered in a list, which is served as an
 * in-memory Sesame result. The handler variant reuses that buffered result and streams it to an
 * RDF handler.
 */
package com.selrobex.drasator.sesame;

import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.io.SesameValues;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.impl.IteratingGraphQueryResult;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

/**
 * A Sesame graph (CONSTRUCT/DESCRIBE) query answered by a Drasator graph query.
 */
final class DrasatorGraphQuery extends AbstractReadQuery<com.drasator.stark.query.GraphQueryResult> implements GraphQuery {

	DrasatorGraphQuery(final DrasatorRepositoryConnection theConn, final ReadQuery<com.drasator.stark.query.GraphQueryResult> theQuery) {
		super(theConn, theQuery);
	}

	/**
	 * The statements are read into memory, so the Drasator result is closed before this returns.
	 */
	@Override
	public GraphQueryResult evaluate() throws QueryEvaluationException {
		try (com.drasator.stark.query.GraphQueryResult aResult = getQuery().execute()) {
			final List<Statement> aStatements = Lists.newArrayList();
			while (aResult.hasNext()) {
				aStatements.add(SesameValues.toSesame(aResult.next()));
			}
			// No namespaces are passed, so the result reports an empty namespace map.
			return new IteratingGraphQueryResult(ImmutableMap.of(), aStatements);
		}
		catch (Exception e) {
			// Any failure, including one raised while closing the Drasator result, surfaces as a
			// QueryEvaluationException.
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void evaluate(final RDFHandler theHandler) throws QueryEvaluationException, RDFHandlerException {
		final GraphQueryResult aResult = evaluate();
		try {
			theHandler.startRDF();
			while (aResult.hasNext()) {
				theHandler.handleStatement(aResult.next());
			}
			theHandler.endRDF();
		}
		finally {
			// Closing in finally releases the buffered result even when the handler throws partway
			// through.
			aResult.close();
		}
	}
}

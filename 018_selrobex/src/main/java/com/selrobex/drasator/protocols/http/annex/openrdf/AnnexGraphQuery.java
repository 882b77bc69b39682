/*
 * Bridges a Drasator graph query to Sesame's GraphQuery. It either returns the result iteration
 * directly or pushes every statement, framed by startRDF and endRDF, into an RDFHandler.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.query.Query;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

final class AnnexGraphQuery extends AnnexQueryBase<GraphQueryResult> implements GraphQuery {

  protected AnnexGraphQuery(final Query<GraphQueryResult> theQuery) {
    super(theQuery);
  }

  @Override
  public GraphQueryResult evaluate() throws QueryEvaluationException {
    // The result is not closed here; the caller owns it and must close it.
    return execute();
  }

  @Override
  public void evaluate(final RDFHandler theHandler) throws QueryEvaluationException, RDFHandlerException {
    // Declared outside the try so that finally can close the result even when the handler fails
    // partway through.
    GraphQueryResult aGraph = null;

    try {
      aGraph = evaluate();

      theHandler.startRDF();

      while (aGraph.hasNext()) {
        theHandler.handleStatement((Statement) aGraph.next());
      }

      theHandler.endRDF();
    }
    catch (Exception e) {
      // Handler failures, including RDFHandlerException, are wrapped here too, so callers of this
      // overload only ever see QueryEvaluationException.
      throw new QueryEvaluationException(e);
    }
    finally {
      AdunaIterations.closeQuietly(aGraph);
    }
  }
}

/*
 * Adapts a Drasator graph query to the openrdf GraphQuery interface. It can hand back the result
 * iteration directly or push every statement into an RDFHandler.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.query.Query;

import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

final class AnnexGraphQuery extends AnnexQueryBase<GraphQueryResult> implements GraphQuery {

    protected AnnexGraphQuery(Query<GraphQueryResult> theQuery) {
        super(theQuery);
    }

    @Override
    public GraphQueryResult evaluate() throws QueryEvaluationException {
        return execute();
    }

    @Override
    public void evaluate(RDFHandler theHandler) throws QueryEvaluationException, RDFHandlerException {
        // Declared outside the try so the finally block can close whatever result was obtained,
        // even when the handler throws part way through.
        GraphQueryResult aGraph = null;
        try {
            aGraph = evaluate();
            // The handler sees startRDF, then each statement in iteration order, then endRDF. An
            // RDFHandlerException from the handler is caught by the generic catch and surfaces as
            // a QueryEvaluationException.
            theHandler.startRDF();
            while (aGraph.hasNext()) {
                theHandler.handleStatement(aGraph.next());
            }
            theHandler.endRDF();
        }
        catch (Exception e) {
            throw new QueryEvaluationException(e);
        }
        finally {
            AdunaIterations.closeQuietly(aGraph);
        }
    }
}

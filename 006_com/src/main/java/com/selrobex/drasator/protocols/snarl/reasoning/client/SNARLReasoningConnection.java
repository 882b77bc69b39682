/*
 * Adds reasoning operations to a SNARL connection. Ordinary connection calls go to the wrapped
 * connection, and reasoning calls go through a ReasoningClientImpl built on that connection's
 * client. Explain methods return explainer objects that send a request each time their proofs
 * method runs, using the connection's context at that moment. Consistency checks go straight to
 * the server. Satisfiability and the class and property listings run ReasoningAPIUtils queries
 * through this connection's own ask and select.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.reasoning.ReasoningAPIUtils;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Collection;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

final class SNARLReasoningConnection extends DelegatingConnection implements ReasoningConnection {

    /**
     * Created once in the constructor and shared by every explainer and consistency call made on
     * this connection.
     */
    private final ReasoningClient mReasonerClient;

    public SNARLReasoningConnection(final SNARLConnection theConnection) {
        super(theConnection);
        mReasonerClient = new ReasoningClientImpl(theConnection.getClient());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SNARLConnection getConnection() {
        // Narrows the delegate back to SNARLConnection, the type the constructor receives, so
        // getContext can be called on it.
        return (SNARLConnection) super.getConnection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explain(Statement theStmt) {
        // A single statement is wrapped in a one-statement graph and then in an expression. It
        // therefore always takes the ExplainInference path.
        return explain(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explain(final Expression theExpr) {
        // The anonymous explainer holds the expression. Each proofs call sends a new request with
        // the options it is given.
        return new AbstractDrasatorExplainer<Expression>(theExpr) {
            @Override
            protected Iterable<Proof> proofs(final Expression theExpr, final Options theOptions) throws DrasatorException {
                return mReasonerClient.explain(getConnection().getContext(), theExpr, theOptions);
            }
        };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explainInconsistency() {
        // Passes the INCONSISTENCY constant itself, so the identity check in
        // ReasoningClientImpl.explain picks the ExplainInconsistency message type.
        return explain(DrasatorExplainer.INCONSISTENCY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConsistent() throws DrasatorException {
        // ContextSets.ALL is sent as the active graph collection, so it is converted to strings
        // like any other graphs.
        return isConsistent(ContextSets.ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConsistent(Collection<URI> theActiveGraphs) throws DrasatorException {
        return mReasonerClient.isConsistent(getConnection().getContext(), theActiveGraphs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSatisfiable(URI theClass) throws DrasatorException {
        // The result is negated: a true answer to the satisfiability query means the class is
        // unsatisfiable.
        return !ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<URI> getClasses() throws DrasatorException {
        // "class" names the query variable both when the query is built and when URIs are read
        // from the results, so the two strings must match.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<URI> getUnsatisfiableClasses() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<URI> getObjectProperties() throws DrasatorException {
        // As with the class queries, "property" must be the same in the query builder and in the
        // result reader.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<URI> getDataProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
    }
}

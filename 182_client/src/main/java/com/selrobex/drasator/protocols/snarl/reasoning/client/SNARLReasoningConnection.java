/*
 * Gives a SNARL connection the reasoning operations while passing ordinary connection calls to it.
 * Explanations and consistency checks go over RPC through a ReasoningClientImpl built on the
 * connection's own client. Satisfiability and the class and property listings run
 * ReasoningAPIUtils queries through ask and select.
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
     * A client for connecting to the server to perform reasoning
     */
    private final ReasoningClient mReasonerClient;

    public SNARLReasoningConnection(SNARLConnection theConnection) {
        super(theConnection);

        // One reasoning client per connection, built on the wrapped connection's SNARL client.
        mReasonerClient = new ReasoningClientImpl(theConnection.getClient());
    }

    protected SNARLConnection getConnection() {
        return (SNARLConnection) super.getConnection();
    }

    @Override
    public DrasatorExplainer explain(Statement theStmt) {
        // A single statement is wrapped in a one-statement graph and turned into an expression,
        // then explained like any other.
        return explain(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
    }

    @Override
    public DrasatorExplainer explain(Expression theExpr) {
        // No RPC is sent here: the server is contacted only when the explainer calls proofs, and
        // the connection's context is read at that point rather than now.
        return new AbstractDrasatorExplainer<Expression>(theExpr) {
            @Override
            protected Iterable<Proof> proofs(Expression theExpr, Options theOptions) throws DrasatorException {
                return mReasonerClient.explain(SNARLReasoningConnection.this.getConnection().getContext(), theExpr, theOptions);
            }
        };
    }

    @Override
    public DrasatorExplainer explainInconsistency() {
        // Passes the INCONSISTENCY instance itself, which the reasoning client recognises by
        // identity and sends as an inconsistency explanation.
        return explain(DrasatorExplainer.INCONSISTENCY);
    }

    @Override
    public boolean isConsistent() throws DrasatorException {
        return isConsistent(ContextSets.ALL);
    }

    @Override
    public boolean isConsistent(Collection<URI> theActiveGraphs) throws DrasatorException {
        return mReasonerClient.isConsistent(getConnection().getContext(), theActiveGraphs);
    }

    /**
     * Negates the ask query's answer, so a true answer reports the class as unsatisfiable. A
     * non-Boolean answer fails the cast, and a null one fails on unboxing.
     */
    @Override
    public boolean isSatisfiable(URI theClass) throws DrasatorException {
        // TODO: Should probably have special message for isSatisfiable instead
        return !((Boolean) ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute());
    }

    @Override
    public Collection<URI> getClasses() throws DrasatorException {
        // The binding name given to the query builder must match the one read back by
        // toURICollection, here class; the listings below keep the same pairing with property.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
    }

    @Override
    public Collection<URI> getUnsatisfiableClasses() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
    }

    @Override
    public Collection<URI> getObjectProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
    }

    @Override
    public Collection<URI> getDataProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
    }
}

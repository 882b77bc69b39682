/*
 * Adapts a SNARL connection to the reasoning connection API. A ReasoningClientImpl built over the
 * connection's client carries each call, and each call reads the connection's context when it
 * runs, not when this object is built.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.AbstractReasoningConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;

/**
 * Reasoning operations over SNARL; the queries for classes and properties are those of
 * {@link AbstractReasoningConnection}.
 */
final class SNARLReasoningConnection extends AbstractReasoningConnection {

	private final ReasoningClient mReasonerClient;

	public SNARLReasoningConnection(SNARLConnection theConnection) {
		super(theConnection);
		// One client is created per reasoning connection and reused for every call.
		mReasonerClient = new ReasoningClientImpl(theConnection.getClient());
	}

	@Override
	protected SNARLConnection getConnection() {
		// The cast holds because the constructor only accepts a SNARLConnection and passes it to
		// super.
		return (SNARLConnection) super.getConnection();
	}

	@Override
	public DrasatorExplainer explain(Axiom theExpr) {
		// Building the explainer sends nothing; the server is only asked when the explainer calls
		// proofs, using the options it passes then.
		return new AbstractDrasatorExplainer<Axiom>(theExpr) {
			@Override
			protected Iterable<Proof> proofs(Axiom theExpr, Options theOpts) throws DrasatorException {
				return mReasonerClient.explain(getConnection().getContext(), theExpr, theOpts);
			}
		};
	}

	@Override
	public boolean isConsistent(Collection<IRI> theActiveGraphs) throws DrasatorException {
		return mReasonerClient.isConsistent(getConnection().getContext(), theActiveGraphs);
	}

	@Override
	public Iterable<Statement> exportSchema() throws DrasatorException {
		return mReasonerClient.exportSchema(getConnection().getContext());
	}
}

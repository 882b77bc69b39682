/*
 * Turns a kernel database connection into a reasoning connection. The consistency check,
 * explanation and schema export each open a database connection with connection(true, true), take
 * its ReasonerConnection through as(...).get(), delegate the call to it, and close the connection
 * when the try block ends. The nested View is the factory the view mechanism uses to build this
 * adapter from a plain Connection.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Collection;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

public final class EmbeddedReasoningConnection extends AbstractReasoningConnection {

	public EmbeddedReasoningConnection(KernelDatabaseConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected KernelDatabaseConnection getConnection() {
		// The cast holds because the only constructor accepts a KernelDatabaseConnection.
		return (KernelDatabaseConnection) super.getConnection();
	}

	@Override
	public boolean isConsistent(Collection<IRI> theActiveGraphs) throws DrasatorException {
		try (DatabaseConnection aConn = getConnection().connection(true, true)) {
			return aConn.as(ReasonerConnection.class).get().isConsistent(theActiveGraphs);
		}
	}

	@Override
	public DrasatorExplainer explain(Axiom theExpr) {
		// No database work happens here: a connection is opened only when the explainer asks for
		// proofs, once per proofs call.
		return new AbstractDrasatorExplainer<Axiom>(theExpr) {
			@Override
			protected Iterable<Proof> proofs(Axiom theExpr, Options theOptions) throws DrasatorException {
				try (DatabaseConnection aConn = EmbeddedReasoningConnection.this.getConnection().connection(true, true)) {
					return aConn.as(ReasonerConnection.class).get().getExplainer().explain(theExpr, theOptions);
				}
			}
		};
	}

	@Override
	public Iterable<Statement> exportSchema() throws DrasatorException {
		try (DatabaseConnection aConn = getConnection().connection(true,true)) {
			return aConn.as(ReasonerConnection.class).get().getSchema();
		}
	}

	public static final class View implements ConnectionView<Connection, ReasoningConnection> {

		@Override
        public ReasoningConnection as(final Connection theV) throws com.selrobex.common.view.View.ViewException {
			// The cast relies on canView having accepted the connection; any other Connection type
			// throws ClassCastException.
			return new EmbeddedReasoningConnection((KernelDatabaseConnection) theV);
		}

		@Override
        public boolean canView(final Connection theConnection, final Class<ReasoningConnection> theView) {
			// isAssignableFrom accepts a request for ReasoningConnection itself or any supertype
			// of it, so asking for ReasoningConnection passes.
			return theConnection instanceof KernelDatabaseConnection && theView.isAssignableFrom(ReasoningConnection.class);
		}

	}

}

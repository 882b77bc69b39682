package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Models2;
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

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;

/**
 * Explanations, consistency and schema export go through the reasoning RPC client. Satisfiability
 * and vocabulary lookups run as queries on this connection.
 */
final class SNARLReasoningConnection extends DelegatingConnection implements ReasoningConnection {

	private final ReasoningClient mReasonerClient;

	public SNARLReasoningConnection(SNARLConnection theConnection) {
		super(theConnection);
		mReasonerClient = new ReasoningClientImpl(theConnection.getClient());
	}

	@Override
	protected SNARLConnection getConnection() {
		// The cast holds because the constructor accepts only a SNARLConnection.
		return (SNARLConnection) super.getConnection();
	}

	@Override
	public DrasatorExplainer explain(Statement theStmt) {
		// A single statement is wrapped in a one-statement model so that it follows the expression
		// path.
		return explain(ExpressionFactory.fromStatements(Models2.newModel(theStmt)));
	}

	@Override
	public DrasatorExplainer explain(Expression theExpr) {
		// The connection context is read each time proofs are requested, not when the explainer is
		// built.
		return new AbstractDrasatorExplainer<Expression>(theExpr) {
			@Override
			protected Iterable<Proof> proofs(Expression theExpr, Options theOpts) throws DrasatorException {
				return mReasonerClient.explain(getConnection().getContext(), theExpr, theOpts);
			}
		};
	}

	@Override
	public DrasatorExplainer explainInconsistency() {
		// This must pass the constant itself, because the client matches INCONSISTENCY by
		// identity.
		return explain(DrasatorExplainer.INCONSISTENCY);
	}

	@Override
	public boolean isConsistent() throws DrasatorException {
		return isConsistent(ContextSets.ALL);
	}

	@Override
	public boolean isConsistent(Collection<IRI> theActiveGraphs) throws DrasatorException {
		return mReasonerClient.isConsistent(getConnection().getContext(), theActiveGraphs);
	}

	@Override
	public Iterable<Statement> exportSchema() throws DrasatorException {
		return mReasonerClient.exportSchema(getConnection().getContext());
	}

	@Override
	public boolean isSatisfiable(IRI theClassURI) throws DrasatorException {
		// The ask result is negated, so a true query answer means false here.
		return ! (Boolean) ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClassURI)).execute();
	}

	@Override
	public Collection<IRI> getClasses() throws DrasatorException {
		// The variable name given to the query builder must match the binding name read back from
		// the results.
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
	}


	@Override
	public Collection<IRI> getUnsatisfiableClasses() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
	}


	@Override
	public Collection<IRI> getObjectProperties() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
	}


	@Override
	public Collection<IRI> getDataProperties() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
	}

}

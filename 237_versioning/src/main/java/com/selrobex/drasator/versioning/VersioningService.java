/*
 * Runs a SERVICE clause against the versioning database when its IRI matches the versioning
 * service term. createQuery wraps the body in a ServiceQuery whose evaluate renders the body as a
 * SPARQL SELECT, runs it through the versioning database's query factory, and turns the tuple
 * results into solutions. If the connection cannot act as a versioning connection, evaluation logs
 * a warning and returns no solutions instead of failing.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.ResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Throwables;

import java.util.Optional;

import org.openrdf.model.IRI;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that evaluates its body against the versioning database
 */
public final class VersioningService implements Service, AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningService.class);
	
	/**
	 * The URI associated with the versioning service
	 */
	public static final IRI IRI = VersioningVocabulary.INSTANCE.term("service");

	@Override
	public boolean canEvaluate(final IRI theURI) {
		// Exact IRI equality, so only the versioning service term is accepted.
		return theURI.equals(IRI);
	}

	@Override
	public ServiceQuery createQuery(final IRI theIRI, final PlanNode theBody) {
		return new ServiceQuery(theIRI, theBody) {
			@Override
			public boolean isBodySparqlQuery() {
				return true;
			}

			@Override
			public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
				// The connection is viewed as a versioning connection only if it supports one; the
				// empty Optional drives the fallback below.
				final Optional<ConnectableVersioningConnection> aVersioningConn = theContext.getConnection().as(ConnectableVersioningConnection.class);
				if (!aVersioningConn.isPresent()) {
					LOGGER.warn("Versioning is not enabled for " + theIRI);
					return SolutionIterator.empty();
				}

				final QueryFactory aQueryFactory = aVersioningConn.get().getVersioningDb().getQueryFactory();

				try {
					// The fixed second argument is the base IRI for resolving relative IRIs in the
					// rendered query text.
					Query<TupleQueryResult> aQuery = aQueryFactory.createQuery(SPARQLRenderer.renderSelect(body(), theVarInfo, true), "http://api.drasator.com/");

					// Passing the body's variables lets the iterator map result columns back to
					// plan variables.
					return new ResultsToSolutionIterator(theContext, aQuery.execute(), theVarInfo, body().getAllVars());
				}
				catch (Exception e) {
					// An OperatorException is rethrown unchanged, and any other exception is
					// wrapped, so callers see one checked type.
					Throwables.propagateIfInstanceOf(e, OperatorException.class);
					throw new OperatorException(e);
				}
			}
		};
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public void close() throws IndexException {
	}
}

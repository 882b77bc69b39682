/*
 * Answers SERVICE clauses addressed to the versioning service IRI by running the clause body as a
 * SELECT through the versioning database's query factory. Each batch gets that database from the
 * current connection. This works only when the connection can present itself as a
 * ConnectableVersioningConnection; otherwise the batch yields no solutions. The builder lets
 * planning stages map constants in both the service term and the body, then rebuild the same query
 * type.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Throwables;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Optional;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VersioningService extends SingleQueryService {
	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningService.class);

	/**
	 * canEvaluate compares this IRI exactly, so any other service IRI is left to other services.
	 */
	public static final IRI _IRI = Values.iri("tag:drasator:api:versioning:service");

	@Override
	public boolean canEvaluate(final IRI theIRI) {
		return theIRI.equals(_IRI);
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public ServiceQuery createQuery(final IRI theIRI, final PlanNode theBody) {
		// theIRI becomes the service term, which toBuilder and build carry across constant
		// replacement.
		return new VersioningServiceQuery(theIRI, theBody);
	}

	private static class VersioningServiceQuery extends BatchingJoinArgServiceQuery {

		public VersioningServiceQuery(final IRI theIRI, final PlanNode theBody) {
			super(theIRI, theBody);
		}

		@Override
		public boolean isBodySparqlQuery() {
			return true;
		}

		@Override
		protected SolutionIterator<Solution> evaluateBatch(final ExecutionContext theContext, final PlanVarInfo theVarInfo) {
			final Optional<ConnectableVersioningConnection> aVersioningConn = theContext.getConnection().as(ConnectableVersioningConnection.class);

			// A connection without versioning yields an empty Optional here, so the service
			// returns no rows instead of failing.
			if (!aVersioningConn.isPresent()) {
				LOGGER.warn("Versioning is not enabled for " + serviceTerm());
				return SolutionIterator.empty();
			}

			// getQueryFactory runs outside the try, so a DrasatorException from it is not turned
			// into an OperatorException.
			final QueryFactory aQueryFactory = aVersioningConn.get().getVersioningDb().getQueryFactory();
			try {

				// The body is rendered back into SPARQL text and parsed again by the versioning
				// query factory with a fixed base IRI.
				Query<SelectQueryResult>
					aQuery = aQueryFactory.createQuery(SPARQLRenderer.renderSelect(body(), theVarInfo, true),
				                                   "http://api.example/");

				// Results become solutions over all of the body's variables, using this batch's
				// variable info.
				return new ResultsToSolutionIterator(theContext, aQuery.execute(), theVarInfo, body().getAllVars());
			}
			catch (Exception e) {
				// An OperatorException passes through unchanged, and any other exception is
				// wrapped once.
				Throwables.throwIfInstanceOf(e, OperatorException.class);
				throw new OperatorException(e);
			}
		}

		@Override
		public PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new VersioningServiceQueryBuilder()
					.serviceTerm(serviceTerm())
					.body(body());
		}
	}

	private static class VersioningServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary dictionary,
		                                                        final UnaryOperator<Constant> mapping,
		                                                        final boolean performValidation) {
			// Both the service term and the body go through the mapping, so the rebuilt query sees
			// the mapped constants.
			return
					serviceTerm((QueryTerm) mapping.apply((Constant) mServiceTerm))
							.body(replaceBodyConstants(dictionary, mapping, performValidation));
		}

		@Override
		public PlanNodeBodyServiceQuery build() {
			// build reads the IRI back out of the service term, so the mapped term must still hold
			// an IRI value or the cast fails.
			return new VersioningServiceQuery((IRI) mServiceTerm.getValue().value(), mBody);
		}
	}
}

/*
 * Routes SERVICE clauses aimed at the versioning database to that database as SPARQL. The service
 * claims only its own tag IRI and wraps each such clause's body in a batching query. For each
 * batch, the query asks the execution context's connection for a versioning view, renders the body
 * back to a SELECT and runs it on the versioning database. It then turns the results into
 * solutions. The builder rebuilds a query with a new service term and body after constants are
 * replaced.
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

/**
 * Service provides SPARQL access to the internal Drasator versioning plugin
 * <p>
 * The service allows federation with versioning database from regular Drasator database.
 * Versioning database needs ConnectableVersioningConnection to be accessed, otherwise a warning is logged
 * and an empty result is returned.
 *
 */
public final class VersioningService extends SingleQueryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersioningService.class);

    /**
     * Fixed IRI matched by canEvaluate; only SERVICE clauses naming exactly this IRI are handled
     * here.
     */
    public static final IRI _IRI = Values.iri("tag:drasator:api:versioning:service");


    @Override
    public boolean canEvaluate(IRI theServiceTerm) {
        // Plain equality, so any other service IRI is left to other services.
        return theServiceTerm.equals(_IRI);
    }

    @Override
    public ServiceQuery createQuery(IRI theServiceIRI, PlanNode theBody) {
        return new VersioningServiceQuery(theServiceIRI, theBody);
    }

    /**
     * Batching {@link ServiceQuery} which will be sent to versioning database via SPARQL
     *
     */
    private static class VersioningServiceQuery extends BatchingJoinArgServiceQuery {

        /**
         * @param theServiceTerm SERVICE IRI
         * @param theBody Body of SERVICE expression as {@link PlanNode}
         */
        public VersioningServiceQuery(IRI theServiceTerm, PlanNode theBody) {
            super(theServiceTerm, theBody);
        }

        @Override
        public boolean isBodySparqlQuery() {
            // Returning true marks the body as something turned into SPARQL text, which fits
            // evaluateBatch rendering it with SPARQLRenderer before execution.
            return true;
        }

        @Override
        protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {
            final Optional<ConnectableVersioningConnection> aVersioningConn =
                    theContext.getConnection().as(ConnectableVersioningConnection.class);
            // A connection that cannot be viewed as versioning-capable gives a warning and an
            // empty iterator rather than an error, so the surrounding join simply finds no
            // matches.
            if (!aVersioningConn.isPresent()) {
                LOGGER.warn("Versioning is not enabled for " + serviceTerm());
                return SolutionIterator.empty();
            }

            final QueryFactory aQueryFactory =
                    aVersioningConn.get().getVersioningDb().getQueryFactory();
            try {
                // The body is rendered to a SELECT string using the current batch's variable info,
                // then parsed by the versioning database's own query factory with a fixed base
                // IRI.
                final Query<SelectQueryResult> aQuery = aQueryFactory.createQuery(
                    SPARQLRenderer.renderSelect(body(), theVarInfo, true),
                    "http://api.drasator.com/");
                // The raw select results are converted back into solutions over every variable of
                // the body, using the caller's context and variable info.
                return new ResultsToSolutionIterator(theContext, aQuery.execute(), theVarInfo, body().getAllVars());
            } catch (Exception e) {
                // An OperatorException is rethrown unchanged and anything else is wrapped in one,
                // so callers only ever see that exception type.
                Throwables.throwIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            // The builder is seeded with this query's service term and body so a modified copy can
            // be built from it.
            return new VersioningServiceQueryBuilder().serviceTerm(serviceTerm())
                                                      .body(body());
        }
    }

    /**
     * Builder for {@link VersioningServiceQuery}
     */
    private static class VersioningServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary theMappingDict,
                                                                UnaryOperator<Constant> theReplacementFunction,
                                                                boolean theExact) {
            // The replacement function is applied to the service term as a constant, and the body
            // is processed with exact set to true whatever theExact holds.
            return serviceTerm((QueryTerm) theReplacementFunction.apply((Constant) mServiceTerm))
                    .body(replaceBodyConstants(theMappingDict, theReplacementFunction, true));
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // The service term's value is cast back to an IRI, so the term must hold an IRI value
            // or a ClassCastException is thrown.
            return new VersioningServiceQuery((IRI) mServiceTerm.getValue().value(), mBody);
        }
    }
}

/*
 * Evaluates a service query against a cached graph by first sending its body as a SPARQL HTTP
 * request to the service IRI and streaming solutions from a 200 response. On any other status, or
 * on any exception, it rewrites the body to scan the cached graph's named graph and runs that as a
 * child plan carrying a no-cache hint. The nested builder holds the cached graph, so toBuilder and
 * build preserve it.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.SparqlServiceCredentials;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.IRI;

import java.util.Optional;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedGraphServiceQuery extends PlanNodeBodyServiceQuery {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CachedGraphServiceQuery.class);
	
	private final CachedGraph mCg;
	
	public CachedGraphServiceQuery(CachedGraph theCg, IRI theServiceIri, PlanNode theBody) {
		super(theServiceIri, theBody);
		mCg = theCg;
	}
	
	/**
	 * Returns remote solutions when the HTTP call succeeds; otherwise the result comes from the
	 * fallback plan built below.
	 */
	public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo)
			throws OperatorException {
	    // attempt to execute as a SPARQL service, fall back to evaluating the body
	    // against the source graph without the cache if that fails.
	    try {
	        // The trailing slash is removed from the service IRI string before it is used as the
	        // request URI.
	        final String aServiceUri = Strings2.withoutTrailingSlash(serviceTerm().getValue().stringValue());
	        final CloseableHttpResponse aResponse = SPARQLService.SparqlHttpRequest.execute(aServiceUri, theVarInfo, body(), new SparqlServiceCredentials());
	        final int aResponseCode = aResponse.getStatusLine().getStatusCode();
	        // Only status 200 is parsed; any other code falls through to the fallback, so the
	        // remote response is discarded.
	        if(aResponseCode == HttpStatus.SC_OK) {
	            return SPARQLService.SparqlHttpRequest.getSolutionFromResponse(aResponse,
	                                                             theContext,
	                                                             theVarInfo,
	                                                             body().getAllVars(),
	                                                             (Integer) theContext.get(DrasatorConfiguration.SPARQL_SERVICE_BATCH_SIZE));
	        }
	        // A non-200 response is closed here before falling back; a 200 response is passed to
	        // the solution parser instead.
	        aResponse.close();
	    }
	    catch (Exception ex) {
	        // Failures in the request or in parsing the response are both caught here, so the
	        // fallback below also covers them.
	        LOGGER.warn("Error executing SPARQL service, will fallback to non-cached Service.", ex);
	    }
		// Every scan in the body gets the cached graph's name as a constant context, so the body
		// reads that named graph.
		PlanNode newBody =
				TransformingPlanNodeVisitor.transform(body(),
				                                      new PlanUtil.MapScanContext(qt -> Expressions.constant(mCg.getGraphName())));
		// The predicate accepts any graph, so the result depends only on whether some registered
		// service can evaluate the cached graph's name.
		Optional<Service> aService =
				theContext.getServiceRegistry()
				          .canEvaluate(mCg.getGraphName(), g -> true);
		PlanNode aPlanNode =
				aService.isPresent()
				? PlanNodes.serviceOf(new LogicalServiceQuery(aService.get(), mCg.getGraphName(), newBody))
				: newBody;
		// The no-cache hint goes on the outermost node, whether that is the service wrapper or the
		// rewritten body.
		PlanNode hintedNoCache = PlanNodes.hint(aPlanNode, AddNoCacheHint.NO_CACHE_HINT);
		Plan noCachePlan = Plan.create(hintedNoCache, QueryDataset.DEFAULT);
		return theContext.optimizeAndExecuteChild(noCachePlan);
	}

	@Override
	public PlanNodeBodyServiceQueryBuilder toBuilder() {
		// The cached graph must be copied in, because build() passes it into the new query.
		PlanNodeBodyServiceQueryBuilder builder = new CachedGraphServiceQueryBuilder().cachedGraph(mCg)
				                                                                      .serviceTerm(serviceTerm())
				                                                                      .body(body());
		return builder;
	}
	
	private static class CachedGraphServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {
		
		private CachedGraph mCg;
		
		public CachedGraphServiceQueryBuilder cachedGraph(CachedGraph theCachedGraph) {
			mCg = theCachedGraph;
			return this;
		}
		
		@Override
		public CachedGraphServiceQuery build() {
			// Casts the service term's value to IRI, so a term whose value is not an IRI fails
			// with ClassCastException.
			return new CachedGraphServiceQuery(mCg,
					                           (IRI) mServiceTerm.getValue().value(),
					                           mBody);
		}
		
	}

}

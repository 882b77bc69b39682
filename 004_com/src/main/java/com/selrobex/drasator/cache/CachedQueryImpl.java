/*
 * Materializes the solutions of one SPARQL select into a cache target's named graph, each solution
 * becoming a blank node with one property per bound variable. initializeCache runs the query
 * through the local QueryFactory and writes every solution in one transaction on the target.
 * refresh first clears the graph in its own committed transaction, then renders a new select from
 * the stored plan with a no-cache hint and runs initializeCache with that text. size counts stored
 * solutions as distinct blank-node subjects.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedQueryImpl extends CachedQuery {

	private static final Logger LOGGER = LoggerFactory.getLogger(CachedQueryImpl.class);

	private final com.selrobex.drasator.plan.Plan plan;

	public CachedQueryImpl(IRI cacheName, String database, String refreshScript, CacheTarget target, String query, Plan plan) {
		super(cacheName, database, refreshScript, target, query);
		// Unlike graph caches, which may use the empty global database, a query cache must name a
		// database.
		Preconditions.checkArgument(database != null, "Database required for cached queries");

		Preconditions.checkNotNull(plan);
		this.plan = plan;
	}

	@Override
	public CacheTargetImpl getTarget() {
		return (CacheTargetImpl) super.getTarget();
	}

	public Plan getPlan() {
		return plan;
	}

	public long initializeCache(QueryFactory localConn) {
		return initializeCache(localConn, getQuery());
	}

	public long initializeCache(QueryFactory localConn, String initQuery) {
		return getTarget().withConnection(ctConn -> {
			// The result is closed by try-with-resources even if writing to the target fails.
			try (SelectQueryResult res = localConn.select(initQuery, "tag:drasator:api:").timeout(0).execute()) {
				List<String> vars = res.variables();
				// Each variable maps to one predicate, e.g. variable name becomes urn:var:name, so
				// stored solutions can be read back by variable.
				Map<String, IRI> varToPred = vars.stream().collect(Collectors.toMap(Function.identity(), v -> Values.iri("urn:var:" + v)));

				ctConn.begin();
				long count = res
					.stream()
					.peek(soln -> {
						ResourceBuilder solnGraph = new GraphBuilder().bnode();
						// Unbound variables add no property, so a solution with none bound adds no
						// triple.
						vars.forEach(var -> soln.binding(var).ifPresent(val -> solnGraph.addProperty(varToPred.get(var), val.value())));
						ctConn.add().graph(solnGraph.graph(), getName());
					})
					.count();
				ctConn.commit();
				return count;
			}
		});
	}

	long refresh(QueryFactory localConn) {
		getTarget().withConnection(conn -> {
			conn.begin();
			// This clear is committed before the reload starts, so if the reload fails the cache
			// stays empty.
			conn.update(CachedDatasetRegistryAccessor.clearQueryUpdate(getName())).timeout(0).execute();
			conn.commit();
			return null;
		});
		Plan plan = getPlan();
		// The hint sits on the root node, so it is carried into the rendered query text below.
		HintNode hinted = PlanNodes.hint(plan.getNode(), AddNoCacheHint.NO_CACHE_HINT);

		// clear the scan context inside the bodies of service queries
		PlanNode hack_context_fixed = TransformingPlanNodeVisitor.transform(hinted, new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(ServicePlanNode theNode) {
				// The cast assumes every service node in this plan holds a LogicalServiceQuery;
				// any other kind throws ClassCastException.
				LogicalServiceQuery q = (LogicalServiceQuery) theNode.getQuery();
				// Only the body of each service query is rewritten; the rest of the node is copied
				// through its builder.
				LogicalServiceQuery newQuery = q.replaceBody(TransformingPlanNodeVisitor.transform(q.body(), new MapScanContext(x -> null)));
				return theNode.toBuilder().query(newQuery).build();
			}
		});
		// The transformed node is wrapped in a projection of every variable it uses, so the
		// rendered select returns all of them.
		String noCacheQuery = SPARQLRenderer.renderSelect(Plan.copy(plan, PlanNodes.projection(Projection.of(hack_context_fixed.getAllVars()), hack_context_fixed)));
		LOGGER.debug("Refreshing cache with local query:\n{}", noCacheQuery);
		// The returned count is the number of solutions re-inserted after the clear.
		return initializeCache(localConn, noCacheQuery);
	}

	public long size() {
		return getTarget().withConnection(conn -> {
			// Each solution is its own blank node, so counting distinct subjects counts solutions.
			SelectQueryResult res = conn.select("select (count(distinct ?s) as ?count) { graph ?g { ?s ?p ?o } }").parameter("g", getName()).execute();
			long count = Literal.longValue((Literal) res.next().get("count"));
			res.close();
			return count;
		});
	}
}

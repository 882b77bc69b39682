/*
 * Optimizer step that redirects reads of cached graphs to their cache targets. Its visitor matches
 * scans, and logical service calls, whose constant graph or service IRI is a key of the
 * cached-graph map. It moves every scan under a match onto the cached graph's name and asks that
 * graph's target to build the service node. The same object is returned as the reuse decision
 * function, so a stored plan is reused only while the connection's cached-graph map hashes the
 * same as the map this optimizer was built with. Subtrees with the hint cached.dataset.name=none
 * are not rewritten.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.db.CacheConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

import java.util.Map;

public class ReplaceCachedGraphs implements PlanNodeOptimizer, ReuseDecisionFunction {

  /**
   * Cached graphs keyed by the source graph or service IRI they stand in for; the visitor reads
   * this map and decide compares it.
   */
  private final Map<IRI, CachedGraphImpl> mCachedGraphs;
  private final ServiceRegistry mServiceRegistry;

  public ReplaceCachedGraphs(Map<IRI, CachedGraphImpl> cachedGraphs,
                             ServiceRegistry serviceRegistry) {
    mCachedGraphs = cachedGraphs;
    mServiceRegistry = serviceRegistry;
  }

  @Override
  public OptimizationResult optimize(final PlanNode node, final OptimizationContext optCtx)
    throws DrasatorException {
    // Only the tree is rewritten; the variable info and the active graph are passed on from the
    // context unchanged.
    PlanNode transformed = TransformingPlanNodeVisitor.transform(node, new Visitor());
    return new OptimizationResult(transformed,
      optCtx.getPlanVarInfo(),
      optCtx.getCachedActiveGraph(),
      this);
  }

  @Override
  public boolean needsUpToDateCosts() {
    return false;
  }

  @Override
  public String name() {
    return "replace.cached.graphs";
  }

  @Override
  public ReuseDecision decide(
    Plan theUnoptimizedPlan,
    Plan theOptimizedPlan,
    OptimizationContext optCtx) {
    // Without a connection there is nothing to compare against, so the plan is reused.
    if (optCtx.getConnection().isPresent()) {
      String db = optCtx.getConnection().get()
        .as(DatabaseConnection.class)
        .get()
        .getMetadata()
        .get(DatabaseOptions.NAME);
      // The database name is required to look up that database's cached graphs.
      Preconditions.checkNotNull(db);
      CacheConnectableConnection cacheConn =
        optCtx.getConnection().get()
          .as(CacheConnectableConnection.class)
          .get();
      Map<IRI, CachedGraphImpl> cachedGraphs = cacheConn.getCachedGraphs(db);
      // Equal hash codes count as the same cache setup; adding or removing a cached graph normally
      // changes the hash, which gives ReplaceNotReused, so the plan is rebuilt against the new
      // map.
      if (cachedGraphs.hashCode() == mCachedGraphs.hashCode()) {
        return ReuseDecision.Reused;
      }
      else {
        return ReuseDecision.ReplaceNotReused;
      }
    }
    else {
      return ReuseDecision.Reused;
    }
  }

  class Visitor extends TransformingPlanNodeVisitor {
    @Override
    protected PlanNode transform(final HintNode theNode) {
      String val = theNode.hints().getProperty("cached.dataset.name");
      // Returning the hint node without visiting it leaves every scan and service below it on its
      // original graph.
      if ("none".equalsIgnoreCase(val)) {
        return theNode;
      }
      else {
        return super.transform(theNode);
      }
    }

    @Override
    protected PlanNode transform(final ServicePlanNode theNode) {

      if (!(theNode.getQuery() instanceof LogicalServiceQuery)) {
        return theNode;
      }
      else {
        LogicalServiceQuery sq = (LogicalServiceQuery) theNode.getQuery();
        // Only constant service IRIs can match; a variable service term is left as it is.
        if (sq.serviceTerm().isConstant()) {
          CachedGraphImpl cg = mCachedGraphs.get((IRI) sq.serviceTerm().getValue().value());
          if (cg != null) {
            // The mapping ignores the old context, so every scan in the service body, whether or
            // not it names its own graph, now reads the cached graph.
            PlanNode newBody =
              TransformingPlanNodeVisitor.transform(sq.body(),
                new MapScanContext(qt -> Expressions.constant(cg.getName())));
            return cg.getTarget().buildServiceQuery(mServiceRegistry,
              newBody);
          }
        }
        return theNode;
      }
    }

    @Override
    protected PlanNode transform(final ScanNode theNode) {
      QueryTerm c = theNode.getContext();
      // Null (default-graph) contexts and variable contexts are never rewritten.
      if (c != null && c.isConstant()) {
        CachedGraphImpl cg = mCachedGraphs.get((IRI) c.getValue().value());
        if (cg != null) {
          PlanNode newBody =
            TransformingPlanNodeVisitor.transform(theNode,
              new MapScanContext(qt -> Expressions.constant(cg.getName())));
          return cg.getTarget().buildServiceQuery(mServiceRegistry,
              newBody);
        }
        else {
          return theNode;
        }
      }
      else {
        return theNode;
      }
    }
  }
}

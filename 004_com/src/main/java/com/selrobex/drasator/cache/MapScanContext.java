/*
 * Rewrites the graph context of query plans through a mapping that the caller supplies. Each scan
 * takes the mapped context as both its context and its single-graph scope. An INSERT/DELETE has
 * its update dataset set to the graph the mapping returns for null, and then its WHERE part is
 * rewritten the same way. ReplaceNullContext wraps a mapping that fills in only missing contexts,
 * using a fixed IRI.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.function.UnaryOperator;

public class MapScanContext extends OptimizingVisitor {
  /**
   * Receives the scan's current context, which is null for default-graph patterns.
   */
  private final UnaryOperator<QueryTerm> mMapper;

  public MapScanContext(UnaryOperator<QueryTerm> mapper) {
    mMapper = mapper;
  }

  @Override
  protected PlanNode transform(final ScanNode theNode) {
    QueryTerm newCtx = mMapper.apply(theNode.getContext());
    return theNode.toBuilder()
      .context(newCtx)
      .scope(QueryDataset.Scope.of(newCtx))
      .build();
  }

  @Override
  protected PlanNode transform(final ModifyPlanNode theNode) {
    // The mapping is called with null here, so it must return a constant whose value is a
    // Resource; with ReplaceNullContext this is the replacement IRI.
    final Resource cacheGraph = (Resource) mMapper.apply(null).getValue().value();
    // The same graph is given as the default graph, the only graph in the set and the final
    // argument, so the update's active graph names that one graph alone.
    final UpdateQueryDataset updateQueryDataset = UpdateQueryDataset.create(QueryDataset.builder()
      .defaultGraphs(cacheGraph)
      .build(), ImmutableSet.of(cacheGraph), cacheGraph);

    return theNode.toBuilder()
      .activeGraph(updateQueryDataset)
      .where(transform(theNode.getWhere(), this))
      .build();
  }

  @Override
  protected ReuseDecisionFunction getReuseDecisionFunction() {
    // Plans rewritten with a mapping supplied per call are never reused from earlier
    // optimizations.
    return ReuseDecisionFunctions.NEVER_REUSE;
  }

  public static class ReplaceNullContext extends VisitingPlanNodeOptimizer {

    public static final IRI DEFAULT_GRAPH_CONTEXT = Values.iri("cache:defaultGraph");
    private final IRI mReplacement;

    public ReplaceNullContext(IRI replacement) {
      mReplacement = replacement;
    }

    public TransformingPlanNodeVisitor createTransformer() {
      // createOptimizingVisitor below ignores its context argument, so null is enough here.
      return this.createOptimizingVisitor(null);
    }

    @Override
    public String name() {
      return "replace.null.context";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
      // Null contexts become the replacement constant; any other context, constant or variable, is
      // returned unchanged.
      return new MapScanContext(qt -> {
        if (qt == null) {
          return Expressions.constant(mReplacement);
        }
        else {
          return qt;
        }
      });
    }
  }
}

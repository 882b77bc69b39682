/*
 * Fills and refreshes a cache graph in a remote store from data held in the local database.
 * loadCache streams the statements of the source named graph out of a local export, places them in
 * the cache graph and sends them to the remote connection. refreshCache turns each INSERT of a
 * refresh script into a SELECT whose default-graph patterns read the cached copy. It runs that
 * SELECT locally and adds each result row on the remote side as a statement in the cache graph.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cache.queryindex.CoalesceServiceQueries;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NamedGraphDataLoader extends GraphDataLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(NamedGraphDataLoader.class);

  protected NamedGraphDataLoader(IRI cacheName, IRI graphName) {
    super(cacheName, graphName);
  }

  @Override
  public void loadCache(
    DatabaseConnection localConn,
    Connection remoteConn) {
    // A local transaction is opened only when the caller has none, and only that transaction is
    // ended, by rollback in the finally block; a transaction the caller already had is left open.
    boolean inTx = localConn.isTransactionActive();
    if (!inTx) {
      localConn.begin();
    }
    // The export must exist, or IllegalArgumentException is thrown; usingContext reads every
    // exported statement back with getName() as its graph instead of its source graph.
    try (StatementSource export = localConn.export(Collections.singleton(getGraphName())).orElseThrow(() -> new IllegalArgumentException("Failed to export graph " + getGraphName()));
      StatementIterator statements = StatementSources.usingContext(export, getName()).statements()) {
      Adder adder = remoteConn.add();
      statements.forEachRemaining(adder::statement);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      if (!inTx) {
        localConn.rollback();
      }
    }
  }

  @Override
  public void refreshCache(
    DatabaseConnection localConn,
    Connection remoteConn,
    String refreshScript,
    Function<PlanNode,PlanNode> buildCacheQuery) {
    QueryParserImpl parser = new QueryParserImpl();
    Plan plan;
    try {
      plan = parser.parseUpdate(refreshScript, "tag:drasator:api:");
    }
    catch (PlanException e) {
      throw new DrasatorException("Cannot plan the refresh script: " + e.getMessage(), e);
    }
    ((UpdateSequencePlanNode) plan.getNode()).getUpdates().forEach(update -> {
      // The parsed script's root must be an update sequence; the checks run inside the loop, so if
      // a later update fails them, earlier updates have already added their triples.
      Preconditions.checkArgument(update instanceof ModifyPlanNode, "Only INSERT & DELETE are permitted in refresh scripts");
      ModifyPlanNode modify = (ModifyPlanNode) update;
      Preconditions.checkArgument(modify.getDelete() == null, "DELETE is not supported");
      Preconditions.checkArgument(modify.getInsert() != null);
      // Turns INSERT { template } WHERE { pattern } into a SELECT of the template's projection
      // over the same pattern, so only the bindings the insert needs are computed.
      PlanNode query = PlanNodes.projection(
        modify.getInsert().getProjection(),
        modify.getWhere());
      // Evaluate default-graph patterns over the cached graph.
      PlanNode overCacheAsDefaultGraph =
        TransformingPlanNodeVisitor.transform(
          query,
          new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(final ScanNode theNode) {
              // Only default-graph scans are redirected: the mapping ignores its argument and
              // moves the scan onto the cache graph, and buildCacheQuery wraps the result; scans
              // with an explicit graph keep reading local data.
              if (theNode.getContext() == null) {
                return buildCacheQuery
                  .apply(transform(theNode,
                   new MapScanContext(nullCtx -> Expressions.constant(NamedGraphDataLoader.this.getName()))));
              }
              return theNode;
            }
          });
      PlanNode hintedNoCache =
        TransformingPlanNodeVisitor.transform(overCacheAsDefaultGraph,
          new AddNoCacheHint());
      PlanNode optimized = TransformingPlanNodeVisitor.transform(hintedNoCache,
        new CoalesceServiceQueries.Visitor());
      String refreshQuery = SPARQLRenderer.render(Plan.copy(plan, optimized), SPARQLUtil.QueryType.SELECT);
      LOGGER.debug("Refreshing cached graph {} at {} with query:\n{}", getName(), remoteConn.toString(), refreshQuery);
      // The query runs on the local connection, and rows are read by the binding names subject,
      // predicate and object, so the projection must bind subject to a resource and predicate to
      // an IRI.
      try (SelectQueryResult newTriples = localConn.select(refreshQuery, "tag:drasator:api:")
        .timeout(0)
        .execute()) {
        newTriples.forEachRemaining(t -> {
          // Each row is added through a fresh adder from the remote connection, and is always
          // placed in the cache graph.
          remoteConn.add().statement(
            Values.statement(
              t.resource("subject").get(),
              t.iri("predicate").get(),
              t.get("object"),
              getName()));
        });
      }
    });
  }
}

/*
 * Fills and refreshes a cache graph by sending SPARQL updates to the remote store, which does the
 * copying itself, so the remote store must be able to read the source graph. loadCache builds a
 * COPY from the source graph into the cache graph. refreshCache rewrites the refresh script so
 * that its default-graph patterns and its update target become the cache graph, adds the no-cache
 * hint and sends the whole update to the remote connection. reportSelectResults renders an
 * update's WHERE part as a SELECT, runs it remotely and prints the result table to standard error.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VirtualGraphDataLoader extends GraphDataLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphDataLoader.class);

  protected VirtualGraphDataLoader(IRI cacheName, IRI graphName) {
    super(cacheName, graphName);
  }

  @Override
  public void loadCache(
    DatabaseConnection localConn,
    Connection remoteConn) {
    // The dataset is empty because COPY names both of its graphs explicitly.
    String copyStatement = SPARQLRenderer.render(
      Plan.create(
        UpdatePlanNodes.copy()
          .destination(getName())
          .source(getGraphName())
          .build(),
        QueryDataset.EMPTY),
      SPARQLUtil.QueryType.UPDATE);
    LOGGER.debug("Initializing cached graph {} at {} with statement:\n{}", getName(), remoteConn.toString(), copyStatement);
    remoteConn.update(copyStatement).timeout(0).execute();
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
      // The base IRI is the same one the named-graph loader uses, so relative IRIs in refresh
      // scripts resolve the same way in both loaders.
      plan = parser.parseUpdate(refreshScript, "tag:drasator:api:");
    }
    catch (PlanException e) {
      throw new DrasatorException("Cannot plan the refresh script: " + e.getMessage(), e);
    }
    // ReplaceNullContext maps null contexts to the cache graph and also sets each INSERT/DELETE
    // dataset to it, so the refresh both reads and writes the cached copy; scans that name a graph
    // keep that graph.
    PlanNode overCacheAsDefaultGraph =
      TransformingPlanNodeVisitor.transform(
        plan.getNode(),
        new MapScanContext.ReplaceNullContext(getName()).createTransformer());
    PlanNode hintedNoCache =
      TransformingPlanNodeVisitor.transform(
        overCacheAsDefaultGraph,
        new AddNoCacheHint());
    String refreshUpdate = SPARQLRenderer.render(Plan.copy(plan, hintedNoCache), SPARQLUtil.QueryType.UPDATE);
    LOGGER.debug("Refreshing cached graph {} at {} with statement:\n{}", getName(), remoteConn.toString(), refreshUpdate);
    remoteConn.update(refreshUpdate)
      .timeout(0)
      .execute();
  }

  private static void reportSelectResults(Plan plan, Connection remoteConn, UpdatePlanNode update) {
    // The update must be an INSERT/DELETE; any other kind of update fails this cast.
    ModifyPlanNode node = (ModifyPlanNode) update;
    PlanNode query = node.getWhere();
    String queryString = SPARQLRenderer.renderSelect(query, plan.getVarInfo(), true);
    LOGGER.debug("Executing\n{}", queryString);
    try (SelectQueryResult rs = remoteConn.select(queryString).execute()) {
      QueryResults.report(rs, new TextTableQueryResultWriter(System.err, WriterOptions.defaults()));
    }
  }
}

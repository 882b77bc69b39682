package com.selrobex.drasator.cache;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.drasator.stark.IRI;

import java.util.function.Function;

/**
 * Fills the cache graph named by the cache name from the source graph. The caller owns the remote
 * transaction: it begins the transaction before calling and commits it afterwards, and neither
 * method commits.
 */
public abstract class GraphDataLoader {

  private final IRI mCacheName;
  private final IRI mGraphName;

  protected GraphDataLoader(IRI cacheName, IRI graphName) {
    this.mCacheName = cacheName;
    this.mGraphName = graphName;
  }

  /**
   * @pre remoteConn has active transaction
   * @post remoteConn has active transaction
   */
  public abstract void loadCache(DatabaseConnection localConn, Connection remoteConn);

  /**
   * @pre remoteConn has active transaction
   * @post remoteConn has active transaction
   */
  public abstract void refreshCache(DatabaseConnection localConn, Connection remoteConn, String refreshScript, Function<PlanNode, PlanNode> buildCacheQuery);


  IRI getName() {
    return mCacheName;
  }

  IRI getGraphName() {
    return mGraphName;
  }

}

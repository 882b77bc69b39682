package com.selrobex.drasator.cache;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnectionWrapper;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Objects;
import java.util.function.Function;

/**
 * Cache target served by the in-process kernel instead of a network connection. Every instance
 * uses the database "drasator-cache", whatever its name, host or port.
 */
public class LocalCacheTarget extends CacheTargetImpl {
  /**
   * Kernel that supplies the connections, the security manager and database creation and dropping
   * for every operation here.
   */
  private final Kernel mKernel;

  public LocalCacheTarget(Kernel kernel, String name, String hostname, int port, String username, String password) {
    super(name, hostname, port, username, password);
    mKernel = kernel;
  }

  @Override
  public <T> T withConnection(Function<Connection,T> action) {
    return ShiroUtils.executeAs(ShiroUtils.createSuperUser(mKernel.getSecurityManager()), () -> {
      // The connection is closed as soon as the action returns, so the action must finish all its
      // work with the connection before it returns a result.
      try (DatabaseConnection conn = mKernel.getConnection("drasator-cache", Kernel.NO_TX, false, true)) {
        DatabaseConnectionWrapper wp =
          new DatabaseConnectionWrapper(conn) {
            // Closing the wrapper closes the kernel connection directly.
            protected void _close() throws DrasatorException {
              conn.close();
            }
          };
        return action.apply(wp);
      }
    });
  }

  @Override
  public void createCacheDb() {
    mKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "drasator-cache"));
  }

  @Override
  public void dropCacheDb() {
    ShiroUtils.executeAs(ShiroUtils.createSuperUser(mKernel.getSecurityManager()), () -> { mKernel.drop("drasator-cache"); });
  }

  @Override
  public PlanNode buildServiceQuery(ServiceRegistry serviceRegistry, PlanNode body) {
    IRI serviceIri = Values.iri(String.format("db://drasator-cache"));
    // Any registered service that can evaluate this IRI is accepted; if there is none, planning
    // fails with IllegalArgumentException.
    Service svc = serviceRegistry.canEvaluate(serviceIri, Objects::nonNull).orElseThrow(() -> new IllegalArgumentException("Cannot find service for " + serviceIri));
    return PlanNodes.serviceOf(new LogicalServiceQuery(svc, serviceIri, body));
  }

  public static CacheTargetImpl defaultLocalOptimized(Kernel kernel) {
    return new LocalCacheTarget(kernel,
      "localhost", "localhost", -1, "", "");
  }

  public static CacheTargetImpl localOptimized(Kernel kernel, CacheTargetImpl ct) {
    // The target is kept as is when it is already local or names a real endpoint: ("localhost",
    // 5820) stays remote, while ("localhost", -1) is rebuilt below.
    if (ct instanceof LocalCacheTarget || !ct.getHostname().equals("localhost") || ct.getPort() != -1) {
      return ct;
    }
    else {
      // Name, host, port and credentials are copied so the replacement describes the same target.
      return new LocalCacheTarget(kernel, ct.getName(), ct.getHostname(), ct.getPort(), ct.getUsername(), ct.getPassword());
    }
  }
}

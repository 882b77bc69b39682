/*
 * Describes one remote cache server and talks to it over HTTP, with URL-encoded credentials built
 * into the endpoint. connect returns a client for that endpoint, and the admin calls create or
 * drop the fixed drasator-cache database there. buildServiceQuery points a plan at the /query
 * endpoint through a registered service, and from turns any CacheTarget into this type.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public class CacheTargetImpl extends CacheTarget {

    public CacheTargetImpl(String name, String hostname, int port, String username, String password) {
        super(name, hostname, port, username, password);
    }

    private String getQueryEndpointURL() {
        return getEndpointURL() + "/query";
    }

    private String getEndpointURL() {
        return String.format("http://%s:%s@%s:%s/%s",
                encodeUserInfo(getUsername()), encodeUserInfo(getPassword()),
                getHostname(),
                getPort(),
                "drasator-cache");
    }

    private static String encodeUserInfo(String s) {
        // URLEncoder uses form encoding, which turns spaces into "+". A literal plus is already
        // encoded as %2B, so this replace rewrites only spaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public Connection connect() {
        return ConnectionConfiguration.at(getEndpointURL());
    }

    public <T> T withConnection(Function<Connection, T> action) {
        // The connection closes as soon as action returns or throws, so the result must not need
        // it to stay open.
        try (Connection conn = connect()) {
            return action.apply(conn);
        }
    }

    public void createCacheDb() {
        try (AdminConnection admin = connect().admin()) {
            admin.newDatabase("drasator-cache").create();
        }
    }

    public void dropCacheDb() {
        try (AdminConnection admin = connect().admin()) {
            admin.drop("drasator-cache");
        }
    }

    public PlanNode buildServiceQuery(ServiceRegistry serviceRegistry, PlanNode body) {
        IRI serviceIri = Values.iri(getQueryEndpointURL());
        // The predicate accepts any candidate, so this fails with IllegalArgumentException only
        // when no registered service can evaluate the endpoint IRI.
        Service svc = serviceRegistry.canEvaluate(serviceIri, x -> true)
                .orElseThrow(() ->
                        new IllegalArgumentException("Failed to create service query"));
        return PlanNodes.serviceOf(new LogicalServiceQuery(
                svc, serviceIri, body
        ));
    }

    public static CacheTargetImpl from(CacheTarget ct) {
        // An existing CacheTargetImpl is returned as it is; any other target has its five fields
        // copied into a new one.
        if (ct instanceof CacheTargetImpl)
            return (CacheTargetImpl) ct;
        return new CacheTargetImpl(ct.getName(), ct.getHostname(), ct.getPort(), ct.getUsername(), ct.getPassword());
    }
}

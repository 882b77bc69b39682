/*
 * Supplies the shared base for cluster HTTP endpoints. The constructor refuses to build unless the
 * context's kernel is a ReplicatedKernel, and kernel() narrows to that type so handlers can call
 * replication operations. One handler lists standby members as JSON. Another revokes the member
 * named by the required standbyid parameter. Each turns kernel failures into HTTP error responses
 * and logs them.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The base class for cluster-related endpoints.
 *
 */
public abstract class ClusterBaseHttpService extends KernelHttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterBaseHttpService.class);

    public ClusterBaseHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        // checkState throws IllegalStateException with "Cluster is not enabled", so no subclass
        // instance can exist over a non-replicated kernel.
        Preconditions.checkState(super.kernel() instanceof ReplicatedKernel, "Cluster is not enabled");
    }

    @Override
    protected ReplicatedKernel kernel() {
        // The cast relies on the constructor's instanceof check on the same kernel.
        return (ReplicatedKernel) super.kernel();
    }

    /**
     * Responds with a JSON object whose "standbynodes" key holds an array of member IDs; an empty
     * set gives an empty array. A DrasatorException becomes a 500 response and is logged.
     */
    public void getStandbyNodes(HttpServerExchange theExchange) {
        LOGGER.debug("Getting a list of all standby nodes");
        try {
            Set<String> aMembers = kernel().listStandbyMembers();
            JsonObject aTopJsonObject = new JsonObject();
            JsonArray aNodesArr = new JsonArray();
            // Example: members {"a","b"} give {"standbynodes":["a","b"]}, with the order taken
            // from the set's iteration.
            aMembers.stream().forEach(s -> aNodesArr.add(s));
            aTopJsonObject.add("standbynodes", aNodesArr);
            HttpServerExchanges.Responses.writeJSON(theExchange, aTopJsonObject);
        }
        catch (DrasatorException aEx) {
            LOGGER.error("Failed to get the membership list", aEx);
            HttpServerExchanges.Responses.sendServerError(theExchange, "Failed to get the membership list");
        }
    }

    public void standbyRevokeAccess(HttpServerExchange theExchange) {
        // Read outside the try, so whatever requiredParameter does when the parameter is absent is
        // not handled by the catches below.
        String aStandbyMemberId = ProtocolUtils.requiredParameter(theExchange, "standbyid");
        LOGGER.debug("Revoking access to the standby node {}", aStandbyMemberId);
        try {
            kernel().removeStandbyMember(aStandbyMemberId);
            HttpServerExchanges.Responses.sendOk(theExchange, String.format("The standby node %s was revoked", aStandbyMemberId));
        }
        catch (IllegalArgumentException aArgEx) {
            LOGGER.info("Failed to revoke access for {} because it did not exist", aStandbyMemberId, aArgEx.getMessage());
            HttpServerExchanges.Responses.sendBadRequest(theExchange, String.format("The standby node %s is not known", aStandbyMemberId));
        }
        catch (DrasatorException aEx) {
            LOGGER.error("An unexpected error occurred when revoking a standby node", aEx);
            HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Failed to revoke the standby node %s", aStandbyMemberId));

        }
    }
}

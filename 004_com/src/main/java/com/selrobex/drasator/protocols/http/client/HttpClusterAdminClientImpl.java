/*
 * Runs cluster admin calls over HTTP by resolving a relative path with the delegate's url() and
 * sending a GET or POST through the delegate's execute(). All other admin calls reach the same
 * delegate through DelegatingHttpAdminClient. getNodes and currentPackStatus read a "nodes" array
 * from the JSON object in the response body. shutdownAll sends a POST and returns nothing to the
 * caller.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.protocols.http.pack.HTTPPackAdminProtocolConsts;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public final class HttpClusterAdminClientImpl extends DelegatingHttpAdminClient implements HttpClusterAdminClient, HTTPPackAdminProtocolConsts {
    /**
     * Holds the same delegate that was passed to the superclass, so this class can call execute
     * and url on it directly.
     */
    private final HttpAdminClient mClient;

    public HttpClusterAdminClientImpl(HttpAdminClient theDelegate) {
        super(theDelegate);
        mClient = theDelegate;
    }

    @Override
    public List<String> getNodes() throws DrasatorException {
        HttpResponse aResp = mClient.execute(new HttpGet(mClient.url("cluster")));

        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("nodes");

        // The result is a new ArrayList, so the caller gets its own list rather than the
        // collection that convertToStringCollection returns.
        return Lists.newArrayList(BaseHttpClient.convertToStringCollection(aResult));
    }

    @Override
    public void shutdownAll() throws DrasatorException {
        // No result is read from the response; it is only passed to consumeResponse.
        BaseHttpClient.consumeResponse(mClient.execute(new HttpPost(mClient.url("shutdownAll"))));
    }

    @Override
    public List<ClusterNodeStatus> currentPackStatus() throws DrasatorException {
        HttpResponse aResponse = mClient.execute(new HttpGet(mClient.url("cluster/status")));
        // Any parse or shape failure is rethrown as DrasatorException. This covers a missing
        // "nodes" array, a non-object entry, or an absent "address" or "metadata".
        try {
            JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
            JsonArray aNodesList = aTopObject.getAsJsonArray("nodes");
            // Gets one ClusterNodeStatus per array element, kept in array order, and an empty
            // "nodes" array gives an empty list. For example,
            // {"nodes":[{"address":"n1","metadata":{}}]} gives one status with address "n1" and
            // the map that toMap builds from the empty object.
            List<ClusterNodeStatus> aNodesStatusList = new ArrayList<>();
            for (int i = 0; i < aNodesList.size(); i++) {
                JsonObject aJsonEnt = aNodesList.get(i).getAsJsonObject();
                String aAddr = aJsonEnt.getAsJsonPrimitive("address").getAsString();
                Map<String, Object> aMetadata = HttpAdminClientImpl.toMap(aJsonEnt.get("metadata").getAsJsonObject());
                ClusterNodeStatus aEnt = new ClusterNodeStatus(aAddr, aMetadata);
                aNodesStatusList.add(aEnt);
            }
            return aNodesStatusList;
        } catch (Exception ex) {
            throw new DrasatorException(ex);
        }
    }
}

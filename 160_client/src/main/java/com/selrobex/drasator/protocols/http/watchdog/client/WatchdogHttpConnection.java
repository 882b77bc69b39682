/*
 * Wraps an existing HTTP connection to fetch server status from a watchdog endpoint and return it
 * as a map. The nested view class turns a connection into this wrapper. getDBMS builds the
 * watchdog address from the wrapped client's base URL and sends a JSON GET. Each top-level JSON
 * field becomes a string value, except the database list, which becomes a list of per-database
 * string maps. The wrapped connection must be open before getDBMS is called.
 */
package com.selrobex.drasator.protocols.http.watchdog.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.watchdog.WatchdogConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * <p>HTTP Server Watchdog Connection</p>
 */
public final class WatchdogHttpConnection extends DelegatingConnection implements WatchdogConnection {

    public WatchdogHttpConnection(HttpConnection theConnection) {
        super(theConnection);
    }

    @Override
    protected HttpConnection getConnection() {
        return (HttpConnection) super.getConnection();
    }

    /**
     * A closed connection fails with IllegalStateException rather than DrasatorException; both
     * client calls in getDBMS go through this check.
     */
    protected HttpConnection getOpenConnection() throws DrasatorException {

        Preconditions.checkState(isOpen(), "connection must be open");

            return (HttpConnection) super.getConnection();

    }

    @Override
    public Map<String, Object> getDBMS() throws DrasatorException {
        URL aURL;
        try {
            // Only the protocol, host and port of the client's base URL are used; any path is
            // dropped.
            aURL = new URL(getOpenConnection().getClient().url(""));
        }
        catch (MalformedURLException e) {
            // A client URL that does not parse is treated as a programming error, not as a
            // DrasatorException.
            throw new AssertionError(e);
        }

        HttpGet aRequest = new HttpGet(String.format("%s://%s:%s/watchdog",
                                                     aURL.getProtocol(), aURL.getHost(),
                                                     aURL.getPort() == -1 ? aURL.getDefaultPort() : aURL.getPort()));
        aRequest.addHeader(HttpClient.ACCEPT_JSON_HEADER);

        HttpResponse aResponse = getOpenConnection().getClient().execute(aRequest);

        try {
            final String aContent = EntityUtils.toString(aResponse.getEntity());
           // The cast assumes the body's top-level JSON value is an object.
           final JsonObject aDbmsInfo = (JsonObject) (new JsonParser()).parse(aContent);
            final Map<String, Object> aInfo = Maps.newHashMap();
            for (Map.Entry<String, JsonElement> aEntry : aDbmsInfo.entrySet()) {
                if (aEntry.getKey().equals("dbms.databases")) {
                    // keep each database's properties as its own map
                    List<Map<String, Object>> aElements = Lists.newArrayList();
                    for (JsonElement anElem : aDbmsInfo.getAsJsonArray("dbms.databases")) {
                        final JsonObject aObj = anElem.getAsJsonObject();
                        Map<String, Object> data = Maps.newHashMap();
                        // Values are kept as JSON text via toString, so a string keeps its quotes
                        // (a becomes "a" with the quote marks included) and the number 5 becomes
                        // "5".
                        aObj.entrySet().stream().forEach(theEntry -> data.put(theEntry.getKey(), theEntry.getValue().toString()));
                        aElements.add(data);
                    }
                    aInfo.put("dbms.databases", aElements);
                }
                else {
                    // Other fields use the same JSON-text conversion as the database fields.
                    aInfo.put(aEntry.getKey(), aEntry.getValue().toString());
                }
            }
            return aInfo;
        }
        catch (IOException e) {
            // IO failures surface as DrasatorException; the finally block still consumes
            // the response.
            throw SPECClientUtil.toDrasatorException(e);
        }
        finally {
            // Runs on success and on failure, so the entity's stream is read to the end and closed
            // either way.
            EntityUtils.consumeQuietly(aResponse.getEntity());
        }
    }

    public static final class WatchdogHttpConnectionView implements ConnectionView<HttpConnection, WatchdogHttpConnection> {
        @Override
        public WatchdogHttpConnection as(HttpConnection theV) throws View.ViewException {
            return new WatchdogHttpConnection(theV);
        }

        @Override
        public boolean canView(HttpConnection theConnection, Class<WatchdogHttpConnection> theView) {
            // Accepts a requested view type that is WatchdogHttpConnection or one of its
            // supertypes.
            return HttpConnection.class.isInstance(theConnection)
                     && theView.isAssignableFrom(WatchdogHttpConnection.class);
        }
    }
}

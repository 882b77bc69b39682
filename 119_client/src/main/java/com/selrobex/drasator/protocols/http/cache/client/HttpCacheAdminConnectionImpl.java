/*
 * Client-side cache administration over HTTP. Generic admin calls go to the wrapped
 * AdminConnectionImpl through DelegatingAdminConnection. Each cache operation becomes an HTTP
 * request on a path under "cache", resolved by the connection's HttpAdminClientImpl. Depending on
 * the operation, the response is discarded, returned as raw body text, or parsed as a JSON array
 * and mapped through CacheMetadataSerializers. Every failure reaches the caller as a
 * DrasatorException, either rethrown, wrapped once in the catch blocks, or converted by
 * toDrasatorException.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.cache.CacheMetadataSerializers;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.message.BasicHeader;

import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consume;
import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consumeQuietly;
import static com.selrobex.drasator.protocols.http.client.Client.toDrasatorException;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.stark.Value.lex;

/**
 * Cache operations are implemented here and sent over HTTP, while all other admin behaviour comes
 * from the delegate passed to the constructor.
 */
public class HttpCacheAdminConnectionImpl
        extends DelegatingAdminConnection
        implements CacheAdminConnection
{
    /**
     * Shared by every method to build URLs and execute requests, so all calls go to the same
     * server and session as the wrapped connection.
     */
    protected final HttpAdminClientImpl mClient;

    protected HttpCacheAdminConnectionImpl(AdminConnectionImpl theConnection) {
        super(theConnection);
        // The cast requires the connection's client to be an HttpAdminClientImpl, otherwise
        // construction fails with a ClassCastException.
        mClient = (HttpAdminClientImpl) theConnection.getClient();
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdminConnection#addTarget(CacheTarget)
     */
    @Override
    public void addTarget(CacheTarget ct) {
        // Defaults useExistingDatabase to false.
        addTarget(ct, false);
    }

    @Override
    public void addTarget(CacheTarget ct, boolean useExistingDatabase) {

        // The target's serialized fields and the useExistingDb flag travel together in one JSON
        // object, so the server receives both in a single POST body.
        JsonObject ctAsJson = CacheMetadataSerializers.cacheTargetToJson(ct, false);

        ctAsJson.add("useExistingDb", new JsonPrimitive(useExistingDatabase));

        String bodyString = new Gson().toJson(ctAsJson);

        final HttpPost req = new HttpPost(mClient.url("cache/target"));
        req.setEntity(ApacheHttp.Entities.create(bodyString, ContentType.APPLICATION_JSON));

        try {
            // The response body is discarded and nothing is returned, so success is known only
            // from the absence of an exception.
            consume(mClient.execute(req));
        }
        catch (Exception e) {
            // DrasatorExceptions raised by the client pass through unchanged. Any other exception
            // is wrapped exactly once.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdminConnection#removeTarget(String)
     */
    @Override
    public void removeTarget(String name) {
        // A null name fails with NullPointerException and an empty one with
        // IllegalArgumentException, both before any request is sent.
        checkNotNull(name);
        checkArgument(name.length() > 0, "Target name cannot be empty");

        // The name goes into the path as given, without URL encoding, so target "t1" maps to
        // cache/target/t1.
        final String url = "cache/target/" + name;

        HttpDelete req = new HttpDelete(mClient.url(url));

        try {
            consume(mClient.execute(req));
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cache.api.CacheAdminConnection#orphanTarget(java.lang.String)
     */
    @Override
    public void orphanTarget(String name) {
        checkNotNull(name);
        checkArgument(name.length() > 0, "Target name cannot be empty");

        // Orphaning is a DELETE on a sub-resource of the target, so "t1" maps to
        // cache/target/t1/orphan.
        final String url = "cache/target/" + name + "/orphan";

        HttpDelete req = new HttpDelete(mClient.url(url));

        try {
            consume(mClient.execute(req));
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see CacheAdminConnection#getTargets()
     */
    @Override
    public Collection<? extends CacheTarget> getTargets() {

        HttpGet req = new HttpGet(mClient.url("cache/target"));
        req.addHeader(new BasicHeader("Accept", "application/json"));

        try {
            CloseableHttpResponse resp = mClient.execute(req);
            JsonArray jsonTargets;
            try {
                // getAsJsonArray throws IllegalStateException if the body is not a JSON array, and
                // the outer catch wraps that in a DrasatorException.
                jsonTargets = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            }
            finally {
                // The response is closed as soon as the body has been read, even when parsing
                // fails, so the mapping below works only on the parsed array.
                resp.close();
            }

            // Collecting into a Set drops equal targets and loses the server's ordering.
            return Streams.stream(jsonTargets).map(el -> CacheMetadataSerializers.cacheTargetFromJson(el)).collect(Collectors.toSet());
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cache.api.CacheAdminConnection#cacheGraph
     */
    @Override
    public String cacheGraph(IRI cachedDatasetName,
                             @Nullable String database,
                             @Nullable String refreshScript,
                             String targetName,
                             IRI graphName,
                             boolean registerOnly,
                             @Nullable String computeSource,
                             @Nullable String partitionColumn) {
        // Only the graph-specific fields are set here, and cacheDataset then adds the fields
        // shared by every cache request.
        JsonObject args = new JsonObject();

        // lex gives the IRI's lexical form, which is sent as a plain JSON string.
        args.add("graph", new JsonPrimitive(lex(graphName)));
        args.add("registerOnly", new JsonPrimitive(registerOnly));

        return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName, computeSource, partitionColumn);
    }

    /**
     * Posts a cache request built from the given arguments and returns the server's response body
     *
     * @param args the json args for the post operation
     * @param cacheName name of the dataset to be cached
     * @param refreshCron the refresh script, if any
     * @param targetName the name of the cache target
     * @return the response body
     */
    private String cacheDataset(JsonObject args, IRI cacheName, @Nullable String database, @Nullable String refreshCron, String targetName, String computeSource, String partitionColumn) {
        args.add("name", new JsonPrimitive(lex(cacheName)));
        // A null database or refresh script is left out of the body, but an empty string is still
        // sent.
        if (database != null) {
            args.add("database", new JsonPrimitive(database));
        }
        if (refreshCron != null) {
            args.add("refreshScript", new JsonPrimitive(refreshCron));
        }
        // computeSource and partitionColumn are left out when null or empty, so "" is never sent
        // for them.
        if (computeSource != null && !computeSource.isEmpty()) {
            args.add("computeSource", new JsonPrimitive(computeSource));
        }
        if( partitionColumn != null && !partitionColumn.isEmpty()) {
            args.add("partitionColumn", new JsonPrimitive(partitionColumn));
        }

        args.add("target", new JsonPrimitive(targetName));

        // For example, a register-only graph sent to target "t1" produces a body like
        // {"graph":"…","registerOnly":true,"name":"…","target":"t1"}.
        String bodyString = new Gson().toJson(args);

        final HttpPost req = new HttpPost(mClient.url("cache"));
        req.setEntity(ApacheHttp.Entities.create(bodyString, ContentType.APPLICATION_JSON));

        CloseableHttpResponse resp = null;
        try {
            resp = mClient.execute(req);

            // The body is read before the finally block runs, so the returned string is complete
            // before the response is released.
            return ApacheHttp.Entities.toString(resp.getEntity());
        }
        catch (Exception e) {
            // Checked and unchecked failures alike are converted by toDrasatorException rather
            // than by the rethrow-or-wrap pattern used elsewhere.
            throw toDrasatorException(e);
        }
        finally {
            if (resp != null) {
                // Releasing the response quietly keeps a cleanup problem from replacing the
                // returned value or the exception already being thrown.
                consumeQuietly(resp);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cache.api.CacheAdminConnection#dropCache(IRI)
     */
    @Override
    public void dropCache(IRI cachedDatasetName) {
        checkNotNull(cachedDatasetName);

        try {
            // The name is percent-encoded as UTF-8, so an IRI such as "urn:x" becomes "urn%3Ax"
            // and forms one path segment. Building the URL inside the try also wraps the checked
            // encoding exception.
            final HttpDelete req = new HttpDelete(mClient.url("cache/" + URLEncoder.encode(lex(cachedDatasetName), StandardCharsets.UTF_8.name())));

            consume(mClient.execute(req));
        }
        catch ( Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cache.api.CacheAdminConnection#getCachedGraphs()
     */
    @Override
    public Collection<? extends CachedGraph> getCachedGraphs() {

        // Follows the same request, parse, close, map sequence as getTargets, but against
        // cache/graphs and with cachedGraphFromJson.
        HttpGet req = new HttpGet(mClient.url("cache/graphs"));
        req.addHeader(new BasicHeader("Accept", "application/json"));

        try {
            CloseableHttpResponse resp = mClient.execute(req);
            JsonArray jsonDatasets;
            try {
                jsonDatasets = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            }
            finally {
                resp.close();
            }

            // As with targets, the result is a Set, so equal cached graphs collapse and the order
            // is lost.
            return Streams.stream(jsonDatasets).map(el -> CacheMetadataSerializers.cachedGraphFromJson(el)).collect(Collectors.toSet());
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public String refreshCache(IRI cachedDatasetName) {
        checkNotNull(cachedDatasetName);

        final HttpPost req;
        try {
            // URL construction has its own try because UnsupportedEncodingException is checked and
            // must be handled before a request object exists.
            req = new HttpPost(mClient.url("cache/refresh/" + URLEncoder.encode(lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
        }
        catch (UnsupportedEncodingException e) {
            throw toDrasatorException(e);
        }

        CloseableHttpResponse resp = null;
        try {
            // The server's response body is returned unparsed to the caller.
            resp = mClient.execute(req);
            
            return ApacheHttp.Entities.toString(resp.getEntity());
        }
        catch (Exception e) {
            throw toDrasatorException(e);
        }
        finally {
            if (resp != null) {
                consumeQuietly(resp);
            }
        }
    }

    @Override
    public List<CachedDatasetStatus> cacheStatus(@Nullable Iterable<IRI> cachedDatasetNames) {
        // A null argument leaves the array empty, so the request body is exactly "[]".
        JsonArray jsonCachedDatasetNames = new JsonArray();

        if (cachedDatasetNames != null) {
            cachedDatasetNames.forEach(n -> {
                // Each name is sent in its toString() form, not through lex as in the other
                // methods.
                jsonCachedDatasetNames.add(new JsonPrimitive(n.toString()));
            });
        }

        String bodyString = new Gson().toJson(jsonCachedDatasetNames);

        final HttpPost req = new HttpPost(mClient.url("cache/status"));
        // This POST both sends a JSON array of names and asks for a JSON array of statuses in
        // return.
        req.addHeader(new BasicHeader("Accept", "application/json"));
        req.setEntity(ApacheHttp.Entities.create(bodyString, ContentType.APPLICATION_JSON));

        try {
            CloseableHttpResponse resp = mClient.execute(req);
            JsonArray jsonStatuses;
            try {
                jsonStatuses = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            }
            finally {
                resp.close();
            }

            // Statuses are collected into a List, so the server's order and any repeated entries
            // are kept, unlike the Sets returned for targets and graphs.
            return Streams.stream(jsonStatuses).map(el -> CacheMetadataSerializers.cachedDatasetStatusFromJson(el)).collect(Collectors.toList());
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}

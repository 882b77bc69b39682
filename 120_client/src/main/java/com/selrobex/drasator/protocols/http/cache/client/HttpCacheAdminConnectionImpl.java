/*
 * Client side of cache administration over HTTP: each cache operation becomes a request to a path
 * such as cache/target or cache/status under the admin client's base URL. Requests go through the
 * HttpAdminClientImpl taken from the wrapped connection. JSON responses are mapped back to cache
 * model objects through CacheMetadataSerializers. Admin calls not defined here go to the wrapped
 * connection through the delegating base class. No state is kept besides the client. Each request
 * is sent, and its response read and released, within a single method call.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.common.base.Streams;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.cache.CacheMetadataSerializers;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class HttpCacheAdminConnectionImpl extends DelegatingAdminConnection implements CacheAdminConnection {

  /**
   * Shared with the wrapped connection and used for building every URL and executing every request
   * below.
   */
  protected final HttpAdminClientImpl mClient;

  protected HttpCacheAdminConnectionImpl(AdminConnectionImpl theConnection) {
    super(theConnection);

    // The cast requires the wrapped connection's client to be an HttpAdminClientImpl; any other
    // client type fails here with a ClassCastException when the object is built.
    mClient = (HttpAdminClientImpl) theConnection.getClient();
  }

  @Override
  public void addTarget(final CacheTarget ct) {
    // Delegates with useExistingDatabase set to false.
    addTarget(ct, false);
  }

  public void addTarget(final CacheTarget ct, final boolean useExistingDatabase) {
    // Serializes the target, then adds the useExistingDb flag alongside its fields in the same
    // JSON object that is POSTed as the body.
    JsonObject ctAsJson = CacheMetadataSerializers.cacheTargetToJson(ct, false);
    ctAsJson.add("useExistingDb", new JsonPrimitive(useExistingDatabase));

    String bodyString = new Gson().toJson(ctAsJson);
    final HttpPost req = new HttpPost(mClient.url("cache/target"));
    req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

    try {
      // The response body carries nothing this method needs, so it is only consumed to release the
      // connection.
      ApacheHttp.HttpResponses.consume(mClient.execute(req));
    }
    catch (Exception e) {
      // A DrasatorException is rethrown unchanged; any other exception is wrapped, so callers only
      // ever see DrasatorException.
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }

  }

  @Override
  public void removeTarget(final String name) {
    // A null name fails with NullPointerException and an empty one with IllegalArgumentException,
    // both before any request is built.
    Preconditions.checkNotNull(name);
    Preconditions.checkArgument(name.length() > 0, "Target name cannot be empty");

    String url;
    try {
      // Encoding keeps the name as one path segment: for example "a/b c" becomes "a%2Fb+c", so the
      // slash cannot split the path.
      url = "cache/target/" + URLEncoder.encode(name, StandardCharsets.UTF_8.name());
    }
    catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support, so this branch only satisfies the
      // checked exception.
      throw Client.toDrasatorException(e);
    }
    final HttpDelete req = new HttpDelete(mClient.url(url));

    try {
      ApacheHttp.HttpResponses.consume(mClient.execute(req));
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public void orphanTarget(final String name) {
    Preconditions.checkNotNull(name);
    Preconditions.checkArgument(name.length() > 0, "Target name cannot be empty");

    String url;
    try {
      // Same encoding as removeTarget, with "/orphan" appended, and it is still sent as a DELETE.
      url = "cache/target/" + URLEncoder.encode(name, StandardCharsets.UTF_8.name()) + "/orphan";
    }
    catch (UnsupportedEncodingException e) {
      throw Client.toDrasatorException(e);
    }
    final HttpDelete req = new HttpDelete(mClient.url(url));

    try {
      ApacheHttp.HttpResponses.consume(mClient.execute(req));
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public Collection<? extends CacheTarget> getTargets() {
    final HttpGet req = new HttpGet(mClient.url("cache/target"));
    // The body is parsed below as a JSON array, so JSON is requested explicitly.
    req.addHeader(new BasicHeader("Accept", "application/json"));

    try {
      final CloseableHttpResponse resp = mClient.execute(req);
      JsonArray jsonTargets;
      try {
        // Parsing happens inside the inner try so the response is closed even when the body is not
        // valid JSON or not an array. Such failures then reach the outer catch and are wrapped.
        jsonTargets = new JsonParser().parse(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
      }
      finally {
        resp.close();
      }

      // Collecting into a Set drops targets that compare equal and does not keep the server's
      // order.
      return Streams.stream(jsonTargets)
              .map(CacheMetadataSerializers::cacheTargetFromJson)
              .collect(Collectors.toSet());
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public String cacheGraph(IRI cachedDatasetName, @Nullable String database, @Nullable String refreshScript, String targetName,
                           IRI graphName) {
    JsonObject args = new JsonObject();
    // The graph is sent by its lexical IRI form under "graph"; cacheDataset adds the remaining
    // fields.
    args.add("graph", new JsonPrimitive(Value.lex(graphName)));

    return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName);
  }

  @Override
  public String cacheQuery(IRI cachedDatasetName, String database, @Nullable String refreshScript, String targetName,
                         String query) {
    JsonObject args = new JsonObject();
    // The query text is sent as is, under "query" instead of "graph", and everything else is
    // shared with cacheGraph.
    args.add("query", new JsonPrimitive(query));

    return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName);
  }

  /**
   * The caller's args already hold either "graph" or "query"; this method adds the name, target
   * and any optional fields. It then POSTs to "cache" and returns the raw response body unparsed.
   */
  private String cacheDataset(JsonObject args, IRI cacheName, @Nullable String database, @Nullable String refreshScript,
                              String targetName) {
    args.add("name", new JsonPrimitive(Value.lex(cacheName)));
    // A null database or refresh script leaves its key out of the JSON entirely instead of sending
    // a JSON null.
    if (database != null) {
     args.add("database", new JsonPrimitive(database));
    }
    if (refreshScript != null) {
      args.add("refreshScript", new JsonPrimitive(refreshScript));
    }
    args.add("target", new JsonPrimitive(targetName));

    String bodyString = new Gson().toJson(args);
    final HttpPost req = new HttpPost(mClient.url("cache"));
    req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

    CloseableHttpResponse resp = null;
    try {
      final CloseableHttpResponse response = mClient.execute(req);
      // resp is set only after execute returns, so the finally block never touches a response that
      // was not obtained. The body string is read before finally consumes what is left.
      resp = response;

      return ApacheHttp.Entities.toString(response.getEntity());
    }
    catch (Exception e) {
      // Unlike most methods here, every exception, including a DrasatorException, goes through
      // Client.toDrasatorException.
      throw Client.toDrasatorException(e);
    }
    finally {
      if (resp != null) {
        ApacheHttp.HttpResponses.consumeQuietly(resp);
      }
    }
  }

  @Override
  public void dropCache(IRI cachedDatasetName) {
    Preconditions.checkNotNull(cachedDatasetName);

    try {
      // Building the URL sits inside the same try as the request, so an encoding failure is
      // wrapped by the generic catch below.
      final HttpDelete req = new HttpDelete(mClient.url("cache/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
      ApacheHttp.HttpResponses.consume(mClient.execute(req));
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public Collection<? extends CachedGraph> getCachedGraphs() {
    // Follows the same request, parse and close sequence as getTargets, but maps each element with
    // cachedGraphFromJson.
    final HttpGet req = new HttpGet(mClient.url("cache/graphs"));
    req.addHeader(new BasicHeader("Accept", "application/json"));

    try {
      final CloseableHttpResponse resp = mClient.execute(req);

      JsonArray jsonDatasets;
      try {
        jsonDatasets = new JsonParser().parse(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
      }
      finally {
        resp.close();
      }

      return Streams.stream(jsonDatasets)
              .map(CacheMetadataSerializers::cachedGraphFromJson)
              .collect(Collectors.toSet());
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public Collection<? extends CachedQuery> getCachedQueries() {
    // Same sequence as getCachedGraphs, using the cache/queries path and cachedQueryFromJson.
    final HttpGet req = new HttpGet(mClient.url("cache/queries"));
    req.addHeader(new BasicHeader("Accept", "application/json"));

    try {
      final CloseableHttpResponse resp = mClient.execute(req);

      JsonArray jsonDatasets;
      try {
        jsonDatasets = new JsonParser().parse(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
      }
      finally {
        resp.close();
      }

      return Streams.stream(jsonDatasets)
              .map(CacheMetadataSerializers::cachedQueryFromJson)
              .collect(Collectors.toSet());
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }

  @Override
  public String refreshCache(IRI cachedDatasetName) {
    Preconditions.checkNotNull(cachedDatasetName);

    final HttpPost req;
    try {
      // Refresh is a POST with no body to cache/refresh/ followed by the encoded lexical name. The
      // response text is returned like in cacheDataset.
      req = new HttpPost(mClient.url("cache/refresh/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
    }
    catch (UnsupportedEncodingException e) {
      throw Client.toDrasatorException(e);
    }

    CloseableHttpResponse resp = null;
    try {
      final CloseableHttpResponse response = mClient.execute(req);
      resp = response;

      return ApacheHttp.Entities.toString(response.getEntity());
    }
    catch (Exception e) {
      throw Client.toDrasatorException(e);
    }
    finally {
      if (resp != null) {
        ApacheHttp.HttpResponses.consumeQuietly(resp);
      }
    }
  }

  @Override
  public List<CachedDatasetStatus> cacheStatus(@Nullable Iterable<IRI> cachedDatasetNames) {
    JsonArray jsonCachedDatasetNames = new JsonArray();
    // A null argument sends an empty JSON array "[]"; each given IRI is sent as its toString()
    // form.
    if (cachedDatasetNames != null) {
      cachedDatasetNames.forEach(n -> jsonCachedDatasetNames.add(new JsonPrimitive(n.toString())));
    }
    String bodyString = new Gson().toJson(jsonCachedDatasetNames);

    final HttpPost req = new HttpPost(mClient.url("cache/status"));
    // This POST both sends a JSON body and asks for JSON back, since the reply is parsed as an
    // array of statuses.
    req.addHeader(new BasicHeader("Accept", "application/json"));
    req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

    try {
      final CloseableHttpResponse resp = mClient.execute(req);

      JsonArray jsonStatuses;
      try {
        jsonStatuses = new JsonParser().parse(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
      }
      finally {
        resp.close();
      }

      return Streams.stream(jsonStatuses)
              .map(CacheMetadataSerializers::cachedDatasetStatusFromJson)
              .collect(Collectors.toList());
    }
    catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, DrasatorException.class);
      throw new DrasatorException(e);
    }
  }
}

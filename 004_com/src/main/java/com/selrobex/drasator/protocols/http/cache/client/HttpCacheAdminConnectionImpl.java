/*
 * Gives the cache administration calls an HTTP form: each method builds a request on a path under
 * "cache" through the wrapped admin client, sends JSON bodies and Accept headers as needed, and
 * turns JSON array responses into sets or lists through CacheMetadataSerializers. The wrapped
 * connection is also passed to DelegatingAdminConnection. cacheGraph and cacheQuery each put their
 * own key into a JSON object and then share cacheDataset, which adds the common fields and posts
 * it. Failures are rethrown as DrasatorException, wrapped in one, or replaced by the result of
 * Client.toDrasatorException.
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
import com.selrobex.drasator.protocols.http.client.ApacheHttp.Entities;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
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

import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consume;
import static com.selrobex.drasator.protocols.http.client.ApacheHttp.HttpResponses.consumeQuietly;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfInstanceOf;

/**
 * HTTP implementation to support {@link CacheAdminConnection}.
 */
public class HttpCacheAdminConnectionImpl extends DelegatingAdminConnection implements CacheAdminConnection {

	/**
	 * Taken from the wrapped connection once at construction and used by every method here to
	 * build URLs and execute requests.
	 */
	protected final HttpAdminClientImpl mClient;

	protected HttpCacheAdminConnectionImpl(final AdminConnectionImpl theConnection) {
		super(theConnection);
		// The cast requires the connection's client to be an HttpAdminClientImpl; any other client
		// type makes this constructor throw ClassCastException.
		mClient = (HttpAdminClientImpl) theConnection.getClient();
	}

	/** {@inheritDoc} */
	@Override
	public void addTarget(final CacheTarget ct) {
		JsonObject ctAsJson = CacheMetadataSerializers.cacheTargetToJson(ct);

		String bodyString = new Gson().toJson(ctAsJson);
		// The target is serialized to JSON and posted to cache/target; the response body is not
		// read here, only handed to consume.
		HttpPost req = new HttpPost(mClient.url("cache/target"));
		req.setEntity(Entities.create(bodyString, MediaTypes.JSON.toString()));

		try {
			consume(mClient.execute(req));
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged and anything else is wrapped, so callers
			// only ever see DrasatorException.
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeTarget(final String name) {
		checkNotNull(name);
		// An empty name would give the path "cache/target/", so it is rejected before any request
		// is built.
		checkArgument(name.length() > 0, "Target name cannot be empty");
		// The name is appended without URL encoding, e.g. target "t1" gives DELETE
		// cache/target/t1.
		final String url = "cache/target/" + name;
		final HttpDelete req = new HttpDelete(mClient.url(url));

		try {
			consume(mClient.execute(req));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void orphanTarget(final String name) {
		checkNotNull(name);
		checkArgument(name.length() > 0, "Target name cannot be empty");
		// E.g. "t1" gives DELETE cache/target/t1/orphan, the same verb as removeTarget on a longer
		// path.
		final String url = "cache/target/" + name + "/orphan";
		final HttpDelete req = new HttpDelete(mClient.url(url));

		try {
			consume(mClient.execute(req));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<? extends CacheTarget> getTargets() {
		HttpGet req = new HttpGet(mClient.url("cache/target"));
		req.addHeader(new BasicHeader("Accept", "application/json"));

		// try-with-resources closes the response even when reading or parsing the body throws.
		try (final CloseableHttpResponse resp = mClient.execute(req)) {
			// The body must be a JSON array; any other shape throws on getAsJsonArray and reaches
			// the caller as a DrasatorException.
			final JsonArray jsonTargets = new JsonParser().parse(Entities.toString(resp.getEntity())).getAsJsonArray();
			// Collecting into a Set drops targets that are equal to one already collected and
			// keeps no server order.
			return Streams.stream(jsonTargets)
					.map(CacheMetadataSerializers::cacheTargetFromJson)
					.collect(Collectors.toSet());
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String cacheGraph(IRI cachedDatasetName, @Nullable final String database, @Nullable final String refreshScript,
	                       final String targetName, final IRI graphName) {
		// Only the graph key is set here; with database "db", no refresh script and target "t1",
		// cacheDataset then adds "name", "database" and "target" but no "refreshScript".
		JsonObject args = new JsonObject();
		args.add("graph", new JsonPrimitive(Value.lex(graphName)));
		return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName);
	}

	/** {@inheritDoc} */
	@Override
	public String cacheQuery(IRI cachedDatasetName, final String database, @Nullable final String refreshScript,
	                       final String targetName, final String query) {
		// The query text is sent as a plain JSON string under "query", in place of the "graph" key
		// cacheGraph uses.
		JsonObject args = new JsonObject();
		args.add("query", new JsonPrimitive(query));
		return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName);
	}

	/**
	 * Adds the fields shared by graphs and queries to args, which the caller builds and this
	 * method mutates, then POSTs it to cache and returns the response body as a raw string without
	 * parsing it.
	 */
	private String cacheDataset(JsonObject args, IRI cacheName, @Nullable final String database, @Nullable final String refreshScript,
	                            final String targetName) {
		args.add("name", new JsonPrimitive(Value.lex(cacheName)));
		// Null optional fields are left out of the JSON entirely rather than sent as JSON null.
		if (database != null) {
			args.add("database", new JsonPrimitive(database));
		}
		if (refreshScript != null) {
			args.add("refreshScript", new JsonPrimitive(refreshScript));
		}
		args.add("target", new JsonPrimitive(targetName));

		String bodyString = new Gson().toJson(args);
		HttpPost req = new HttpPost(mClient.url("cache"));
		req.setEntity(Entities.create(bodyString, MediaTypes.JSON.toString()));
		// Declared outside the try so the finally block can tell whether execute returned a
		// response.
		CloseableHttpResponse resp = null;

		try {
			resp = mClient.execute(req);
			final String response = Entities.toString(resp.getEntity());
			return response;
		}
		catch (Exception e) {
			// Unlike the methods using propagateIfInstanceOf, every failure here goes through
			// Client.toDrasatorException.
			throw Client.toDrasatorException(e);
		}
		finally {
			// If execute threw, resp is still null and there is nothing to release.
			if (resp != null) {
				consumeQuietly(resp);
			}
		}
	}

	/**
	 * Drop a cached-dataset.
	 * @param cachedDatasetName the name of the cached-dataset to drop
	 */
	@Override
	public void dropCache(IRI cachedDatasetName) {
		checkNotNull(cachedDatasetName);

		try {
			// The lexical IRI is URL-encoded so it stays one path segment, e.g. "urn:x" becomes
			// cache/urn%3Ax; the checked UnsupportedEncodingException from encode falls into the
			// catch below.
			final HttpDelete req = new HttpDelete(mClient.url("cache/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
			consume(mClient.execute(req));
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<? extends CachedGraph> getCachedGraphs() {
		// cache/graphs and, below, cache/queries are read the same way as targets, each array
		// element going to its own CacheMetadataSerializers reader.
		HttpGet req = new HttpGet(mClient.url("cache/graphs"));
		req.addHeader(new BasicHeader("Accept", "application/json"));

		try (final CloseableHttpResponse resp = mClient.execute(req)) {
			final JsonArray jsonDatasets = new JsonParser().parse(Entities.toString(resp.getEntity())).getAsJsonArray();
			return Streams.stream(jsonDatasets)
					.map(CacheMetadataSerializers::cachedGraphFromJson)
					.collect(Collectors.toSet());
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<? extends CachedQuery> getCachedQueries() {
		HttpGet req = new HttpGet(mClient.url("cache/queries"));
		req.addHeader(new BasicHeader("Accept", "application/json"));

		try (final CloseableHttpResponse resp = mClient.execute(req)) {
			final JsonArray jsonDatasets = new JsonParser().parse(Entities.toString(resp.getEntity())).getAsJsonArray();
			return Streams.stream(jsonDatasets)
					.map(CacheMetadataSerializers::cachedQueryFromJson)
					.collect(Collectors.toSet());
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String refreshCache(IRI cachedDatasetName) {
		checkNotNull(cachedDatasetName);

		// Setting resp to null inside the first try makes it definitely assigned for the finally
		// check below, since the catch always throws.
		HttpPost req;
		CloseableHttpResponse resp;
		try {
			req = new HttpPost(mClient.url("cache/refresh/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
			resp = null;
		}
		catch (UnsupportedEncodingException e) {
			// Only the encoding step can fail here, so the error is converted before any request
			// is sent.
			throw Client.toDrasatorException(e);
		}

		// POSTs to cache/refresh/ plus the encoded name with no body and returns the response text
		// unparsed.
		try {
			resp = mClient.execute(req);
			final String response = Entities.toString(resp.getEntity());
			return response;
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
		finally {
			if (resp != null) {
				consumeQuietly(resp);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<CachedDatasetStatus> cacheStatus(@Nullable Iterable<IRI> cachedDatasetNames) {
		// A null argument sends an empty JSON array "[]" rather than omitting the body.
		JsonArray jsonCachedDatasetNames = new JsonArray();
		if (cachedDatasetNames != null) {
			// Names are written with toString, whereas the other methods here use Value.lex.
			cachedDatasetNames.forEach(n -> jsonCachedDatasetNames.add(new JsonPrimitive(n.toString())));
		}

		String bodyString = new Gson().toJson(jsonCachedDatasetNames);
		HttpPost req = new HttpPost(mClient.url("cache/status"));
		req.addHeader(new BasicHeader("Accept", "application/json"));
		req.setEntity(Entities.create(bodyString, MediaTypes.JSON.toString()));

		try (final CloseableHttpResponse resp = mClient.execute(req)) {
			final JsonArray jsonStatuses = new JsonParser().parse(Entities.toString(resp.getEntity())).getAsJsonArray();
			// A List keeps the statuses in the order of the response array, unlike the Set
			// returned by the getters above.
			return Streams.stream(jsonStatuses)
					.map(CacheMetadataSerializers::cachedDatasetStatusFromJson)
					.collect(Collectors.toList());
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
}

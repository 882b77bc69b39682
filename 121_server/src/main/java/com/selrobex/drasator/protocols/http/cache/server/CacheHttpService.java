/*
 * Exposes admin HTTP endpoints under admin/cache for managing cache targets and cached datasets.
 * Every handler first calls ShiroUtils.requireSuperuser. It then reads a path parameter or a JSON
 * body and passes the work to the CachedDatasetRegistry or to the accessor methods cacheGraph,
 * cacheQuery, refresh and status. Results go back as JSON arrays built with
 * CacheMetadataSerializers, or as plain text. The registry, resolved once at construction, is the
 * only state the handlers share.
 */
package com.selrobex.drasator.protocols.http.cache.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.cache.CacheMetadataSerializers;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CacheTargetImpl;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.CachedDatasetRegistryAccessor;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * HTTP service to manage the Drasator cache.
 */
@Path("admin/cache")
@Tag(name = "Data Caching", description = "Operations for working with cached data", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database")))
public class CacheHttpService extends KernelHttpService implements CachedDatasetRegistryAccessor {
    // Registry shared by all requests, so targets and datasets added by one call are visible to
    // the list, drop and status calls that follow.
    private final CachedDatasetRegistry mRegistry;

    public CacheHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        // Looked up from the injector stored in the server context under KEY_INJECTOR; every
        // handler then works with this one instance.
        mRegistry = theContext.get(KEY_INJECTOR).get().getInstance(CachedDatasetRegistry.class);
    }

    // Opens a connection to the named database with Kernel.NO_TX and hands it to the action. The
    // try-with-resources closes it when the action returns or throws, so the result must not
    // depend on the connection staying open.
    public <T> T withConn(String databaseName, Function<DatabaseConnection, T> action) {
        try (DatabaseConnection conn = mKernel.get().getConnection(databaseName, Kernel.NO_TX, false, true)) {
            return action.apply(conn);
        }
    }

    // Supplies the registry that CachedDatasetRegistryAccessor requires.
    @Override
    public CachedDatasetRegistry getRegistry() {
        return mRegistry;
    }

    @Override
    public Kernel getKernel() {
        // Reads the kernel from mKernel on each call rather than keeping a copy.
        return mKernel.get();
    }

    @Nonnull
    @Override
    public String name() {
        return "Cache Service";
    }

    @POST
    @Path("target")
    @Consumes("application/json")
    @Operation(summary = "Add cache target",
               requestBody = @RequestBody(required = true, content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_TARGET"))),
               responses = @ApiResponse(responseCode = "201", description = "Cache target added"))
    public void addTarget(final HttpServerExchange theExchange) {
        // The superuser check runs before the body is read, so unauthorised callers never get
        // their JSON parsed.
        ShiroUtils.requireSuperuser();
        JsonObject args = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        CacheTarget ct = CacheMetadataSerializers.cacheTargetFromJson(args);
        // A target counts as a duplicate when its hostname matches ignoring case and its port
        // matches exactly. For example, "HOST-A" on 5820 clashes with a registered "host-a" on
        // 5820, but "host-a" on 5821 does not. Names are not compared here.
        CacheTarget existingTarget = mRegistry.getTargets().stream().filter(e -> e.getHostname().equalsIgnoreCase(ct.getHostname()) && e.getPort() == ct.getPort()).findFirst().orElse(null);
        if (null == existingTarget) {
            // Parses the body again, converts it to a CacheTargetImpl, registers it and then
            // replies 201 Created.
            mRegistry.addTarget(CacheTargetImpl.from(CacheMetadataSerializers.cacheTargetFromJson(args)));
            HttpServerExchanges.Responses.sendCreated(theExchange);
        }
        else {
            // Nothing is registered on a clash; the message names the existing target so the
            // caller can see which entry owns that host and port.
            throw new IllegalArgumentException(String.format("Host %s:%s is already registered with target %s.", ct.getHostname(), ct.getPort(), existingTarget.getName()));
        }
    }

    @DELETE
    @Path("target/{name}/orphan")
    @Operation(summary = "Orphan cache target",
               description = "Orphan a cache target but do not destroy the contents",
               parameters = @Parameter(in = ParameterIn.QUERY, required = true, name = "name", description = "The name of the target"),
               responses = @ApiResponse(responseCode = "200", description = "Target orphaned"))
    public void orphanTarget(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        // The name comes from the path segment declared in @Path.
        String name = ProtocolUtils.requiredParameter(theExchange, "name");
        // The false flag orphans the target: it leaves the registry, but its cached contents are
        // not destroyed.
        mRegistry.removeTarget(name, false);
        HttpServerExchanges.Responses.sendOk(theExchange);
    }

    @DELETE
    @Path("target/{name}")
    @Operation(summary = "Remove cache target",
               description = "Remove a cache target and destroy its contents",
               parameters = @Parameter(in = ParameterIn.QUERY, required = true, name = "name", description = "The name of the target"),
               responses = @ApiResponse(responseCode = "200", description = "Target removed"))
    public void removeTarget(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        String name = ProtocolUtils.requiredParameter(theExchange, "name");
        // The true flag removes the target and also destroys its contents, unlike orphanTarget.
        mRegistry.removeTarget(name, true);
        HttpServerExchanges.Responses.sendOk(theExchange);
    }

    @GET
    @Path("target")
    @Produces("application/json")
    @Operation(summary = "List cache targets",
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_TARGET_LIST"))))
    public void listTargets(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        Collection<CacheTargetImpl> targets = mRegistry.getTargets();
        // The collector's combiner keeps only the left array. That is enough because the stream is
        // sequential, so partial results are never merged.
        JsonArray jsonTargets = targets.stream().map(CacheMetadataSerializers::cacheTargetToJson).collect(Collector.of(JsonArray::new, JsonArray::add, (x, y) -> x));
        HttpServerExchanges.Responses.writeJSON(theExchange, jsonTargets);
    }

    @POST
    @Produces("text/plain")
    @Operation(summary = "Create cache",
               description = "Create a new cached dataset from a query or named/virtual graph\n\nNOTE: Either \"query\" or \"graph\" must be provided",
               requestBody = @RequestBody(required = true, content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_OBJ"))),
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "text/plain", examples = @ExampleObject("Cached query with 42 solutions"))))
    public void createCache(final HttpServerExchange theExchange) {
        // Caching a dataset is restricted to superusers, like every other endpoint here.
        ShiroUtils.requireSuperuser();
        final JsonObject args = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        // "name" and "target" are required. If either is absent, args.get returns null and the
        // call on it throws before any caching work starts.
        IRI cachedDatasetName = Values.iri(args.get("name").getAsString());
        // "database" and "refreshScript" are optional and become null when missing; they are
        // passed through unchanged to cacheGraph or cacheQuery.
        String database = Optional.ofNullable(args.get("database")).map(JsonElement::getAsString).orElse(null);
        String refreshScript = Optional.ofNullable(args.get("refreshScript")).map(JsonElement::getAsString).orElse(null);
        String location = args.get("target").getAsString();
        final String responseMessage;
        // "graph" takes precedence in the branch, but supplying both "graph" and "query" is
        // rejected with IllegalArgumentException rather than silently ignoring one.
        if (args.has("graph")) {
            Preconditions.checkArgument(!args.has("query"), "Query and graph are mutually exclusive");
            IRI graphName = Values.iri(args.get("graph").getAsString());
            responseMessage = cacheGraph(cachedDatasetName, database, refreshScript, location, graphName);
        }
        else {
            // Reached only without "graph". If "query" is also missing, the request fails here, so
            // exactly one of the two must be given.
            Preconditions.checkArgument(args.has("query"), "Query or graph must be provided");
            String query = args.get("query").getAsString();
            responseMessage = cacheQuery(cachedDatasetName, database, refreshScript, location, query);
        }
        // The text from the caching call, such as a solution count, is sent as text/plain with the
        // default 200 status.
        HttpServerExchanges.Responses.contentType(theExchange, "text/plain").getResponseSender().send(responseMessage);
    }

    @DELETE
    @Path("{name}")
    @Operation(summary = "Drop cache",
               parameters = @Parameter(in = ParameterIn.QUERY, required = true, name = "name", description = "The name of the cache"),
               responses = @ApiResponse(responseCode = "200", description = "Cache dropped"))
    public void dropCache(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        try {
            // The path value is URL-decoded as UTF-8 before it becomes an IRI, so an encoded ":"
            // written as "%3A" turns back into ":".
            IRI cachedDatasetName = Values.iri(URLDecoder.decode(ProtocolUtils.requiredParameter(theExchange, "name"), StandardCharsets.UTF_8.name()));
            mRegistry.dropCachedDataset(cachedDatasetName);
            HttpServerExchanges.Responses.sendOk(theExchange);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this checked exception is never expected;
            // it is wrapped only to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("graphs")
    @Produces("application/json")
    @Operation(summary = "Get cached graphs",
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_GRAPH_LIST"))))
    public void getCachedGraphs(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        // Graph-based cached datasets only; cached queries are listed separately by
        // getCachedQueries.
        Collection<? extends CachedGraph> cachedDatasets = mRegistry.getCachedGraphs();
        JsonArray jsonDatasets = cachedDatasets.stream().map(CacheMetadataSerializers::cachedGraphToJson).collect(Collector.of(JsonArray::new, JsonArray::add, (x, y) -> x));
        HttpServerExchanges.Responses.writeJSON(theExchange, jsonDatasets);
    }

    @GET
    @Path("queries")
    @Produces("application/json")
    @Operation(summary = "Get cached queries",
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_QUERY_LIST"))))
    public void getCachedQueries(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        Collection<? extends CachedQuery> cachedDatasets = mRegistry.getCachedQueries();
        // Same sequential collection into a JsonArray as for targets and graphs, using the query
        // serializer.
        JsonArray jsonDatasets = cachedDatasets.stream().map(CacheMetadataSerializers::cachedQueryToJson).collect(Collector.of(JsonArray::new, JsonArray::add, (x, y) -> x));
        HttpServerExchanges.Responses.writeJSON(theExchange, jsonDatasets);
    }

    @POST
    @Path("refresh/{name}")
    @Produces("text/plain")
    @Operation(summary = "Refresh cache",
               parameters = @Parameter(in = ParameterIn.QUERY, required = true, name = "name", description = "The name of the cache"),
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "text/plain", examples = @ExampleObject("Refreshed query with 42 solutions"))))
    public void refreshCache(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        try {
            // Decodes the name the same way as dropCache, then returns the refresh summary text to
            // the caller as text/plain.
            IRI cachedDatasetName = Values.iri(URLDecoder.decode(ProtocolUtils.requiredParameter(theExchange, "name"), StandardCharsets.UTF_8.name()));
            String msg = refresh(cachedDatasetName);
            HttpServerExchanges.Responses.contentType(theExchange, "text/plain").getResponseSender().send(msg);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @POST
    @Path("status")
    @Consumes("application/json")
    @Produces("application/json")
    @Operation(summary = "Get cache status",
               description = "Retrieve the status of one or more cached graphs or queries",
               requestBody = @RequestBody(required = true, content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(ref = "URI")))),
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "CACHE_STATUS_LIST"))))
    public void cachedDatasetStatus(final HttpServerExchange theExchange) {
        ShiroUtils.requireSuperuser();
        // The body must be a JSON array. Each element is read as a string and turned into an IRI
        // in order, and an object or non-string element fails the request.
        JsonArray args = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonArray();
        List<IRI> cachedDatasetNames = new ArrayList<>();
        args.forEach(n -> cachedDatasetNames.add(Values.iri(n.getAsString())));
        // Statuses are serialised in the order status returns them. An empty input array yields an
        // empty JSON array.
        JsonArray jsonStatuses = status(cachedDatasetNames).stream().map(CacheMetadataSerializers::cachedDatasetStatusToJson).collect(Collector.of(JsonArray::new, JsonArray::add, (x, y) -> x));
        HttpServerExchanges.Responses.writeJSON(theExchange, jsonStatuses);
    }
}

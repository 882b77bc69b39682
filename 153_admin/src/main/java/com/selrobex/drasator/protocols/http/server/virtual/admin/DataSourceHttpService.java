/*
 * Serves the admin routes for data sources used by virtual graphs: listing, creating, updating,
 * deleting, sharing, onlining and testing them, reading their options and tables, running queries
 * against them, and reading or replacing their RDF metadata. Each handler takes path parameters
 * and a JSON, RDF or text body from the Undertow exchange, delegates to the VirtualGraphRegistry,
 * and writes JSON, RDF, plain text or a bare status. The registry, the query service and the
 * permission grant/revoke component are fetched from the Guice injector once, in the constructor.
 * Creation goes through readOptions and then addDataSource, which registers the source and then
 * grants permissions; delete and the connection test revoke them. Every metadata replacement
 * funnels through one private replaceMetadata that takes a MetadataReplacement strategy, and both
 * the source and table metadata routes write RDF through writeMetadata.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.virtual.DataSourcesDescriptor;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceQueryService;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.OptionsFilter;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcSourceMetadataCache;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.calcite.schema.Schema.TableType;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Data Source Service
 */
@Path("admin/data_sources")
@Tag(name = "Data Sources", description = "Operations for managing data sources, which are used by virtual graphs",
    extensions = {
        @Extension(name = "x-tagGroup", properties = {
            @ExtensionProperty(name = "name", value = "Data Unification")
        })
    })
public final class DataSourceHttpService extends KernelHttpService {

    // fields
    private final VirtualGraphRegistry mRegistry;

    // Used only by the query route, which hands it the resolved DataSource together with the query
    // text, owner, timeout and options.
    private final DataSourceQueryService mQueryService;

    // Grants a source's permissions in addDataSource after the registry accepts it, and revokes
    // them in delete and in the new-connection test's cleanup.
    private final DataSourcePermissionGrantRevoke mDataSourcePermissionGrantRevoke;

    // Each of the three dependencies is resolved through getInjector, so a context without an
    // injector fails construction before the service can serve any route.
    public DataSourceHttpService(final HttpServiceLoader.ServerContext theServerContext) {
        super(theServerContext);
        this.mRegistry = getInjector(theServerContext).getInstance(VirtualGraphRegistry.class);
        this.mQueryService = getInjector(theServerContext).getInstance(DataSourceQueryService.class);
        this.mDataSourcePermissionGrantRevoke = getInjector(theServerContext).getInstance(DataSourcePermissionGrantRevoke.class);
    }

    // Called once per dependency, so the context is looked up three times during construction.
    private Injector getInjector(final HttpServiceLoader.ServerContext theServerContext) {
        // A context without an injector fails construction of the service with a DrasatorException.
        return theServerContext.get(KEY_INJECTOR).orElseThrow(() -> new DrasatorException("Key injector not found"));
    }

    @Nonnull
    @Override
    public String name() {
        return "Data Source Service";
    }

    @GET
    @Path("data_source_type_description")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Describe the supported data source types and their options.",
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(ref = "DATA_SOURCE_TYPE_DESCRIPTION")) }) })
    public void getDbTypeOptionsDescription(final HttpServerExchange theExchange) {
        // A new descriptor is built on every request, and its description is nested under the
        // "data_source_type_description" key of the response.
        final JsonObject description = new DataSourcesDescriptor().getDbTypeOptionsDescription();
        final JsonObject aResult = new JsonObject();
        aResult.add("data_source_type_description", description);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List data sources",
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(ref = "DATA_SOURCE_NAME_LIST")) }) })
    public void listDataSources(final HttpServerExchange theExchange) {
        // Only the names are sent here, e.g. {"data_sources": ["db1", "db2"]}; the "list" route
        // sends the fuller per-source objects instead. An empty registry gives an empty array.
        final JsonArray aNames = new JsonArray();
        Streams.stream(mRegistry.getDataSourceInfos())
            .map(DataSourceInfo::getName)
            .map(JsonPrimitive::new)
            .forEach(aNames::add);

        final JsonObject aResult = new JsonObject();
        aResult.add("data_sources", aNames);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List data sources' info",
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(ref = "DATA_SOURCE_LIST")) }) })
    public void dataSourceInfos(final HttpServerExchange theExchange) {
        final JsonArray infos = new JsonArray();
        // Each registry info is converted by dsInfoToJsonObject, in the order the registry yields
        // them.
        Streams.stream(mRegistry.getDataSourceInfos())
            .map(this::dsInfoToJsonObject)
            .forEach(infos::add);

        final JsonObject aResult = new JsonObject();
        aResult.add("data_sources", infos);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("{name}/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get data source info",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(ref = "SINGLE_DATA_SOURCE_INFO")) }),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void dataSourceInfo(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // A null info is this route's only not-found signal; an exception from the registry is not
        // caught here.
        final DataSourceInfo info = mRegistry.getDataSourceInfo(DataSource.term(aName));

        if (info == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source %s Not Found!", aName));
            return;
        }

        final JsonObject aResult = new JsonObject();
        aResult.add("info", dsInfoToJsonObject(info));

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    // Builds four fields per source: entityName as the IRI's string form, the sharable and
    // available flags, and the type, e.g. {"entityName": "...", "sharable": true, "available":
    // false, "type": "..."}. The plain name is not included.
    private JsonObject dsInfoToJsonObject(DataSourceInfo info) {
        final JsonObject jso = new JsonObject();
        jso.add("entityName", new JsonPrimitive(info.getEntityName().toString()));
        jso.add("sharable", new JsonPrimitive(info.isSharable()));
        jso.add("available", new JsonPrimitive(info.isAvailable()));
        jso.add("type", new JsonPrimitive(info.getType()));
        return jso;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Add data source",
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_CREATE"),
        responses = { @ApiResponse(responseCode = "201", description = "Data source created") })
    public void addDataSource(final HttpServerExchange theExchange) {
        // With no name given, the body itself must carry "name", or readOptions throws
        // IllegalArgumentException before anything is registered.
        final JsonObject aOptions = readOptions(theExchange, null);
        // No metadata, no overwrite, no force, and sharable always true, so a "sharable" or
        // "force" field in a create body has no effect on this route.
        addDataSource(null, aOptions, false, false, true);

        final JsonObject aResponse = new JsonObject();
        // The status is set to 201 before the empty JSON object is written as the body.
        HttpServerExchanges.Responses.contentType(theExchange, MediaType.APPLICATION_JSON).setStatusCode(StatusCodes.CREATED);
        HttpServerExchanges.Responses.writeJSON(theExchange, aResponse);
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update data source",
        parameters = { @Parameter(ref = "name_ds") },
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_UPDATE"),
        responses = { @ApiResponse(responseCode = "201", description = "Virtual graph updated") })
    public void updateDataSource(final HttpServerExchange theExchange) {
        // The path's {name} replaces any "name" in the body; the body's name is used only when the
        // path parameter is absent.
        final JsonObject aOptions = readOptions(theExchange, HttpServerExchanges.Requests.optionalParameter(theExchange, "name").orElse(null));
        // Any metadata carried in the body is parsed by the virtual graph service's helper and
        // passed to the registry with the options.
        final Set<Statement> aMetadata = VirtualGraphHttpService.parseMetadata(aOptions);

        JsonElement aJsonElement = aOptions.get("force");
        // Force defaults to false when the field is absent; {"force": true} turns it on.
        boolean aForce = aJsonElement != null && aJsonElement.getAsBoolean();

        aJsonElement = aOptions.get("sharable");
        // Sharable defaults to true when the field is absent, so only an explicit {"sharable":
        // false} makes the updated source unsharable.
        boolean aShareable = aJsonElement == null || aJsonElement.getAsBoolean();

        // Overwrite is true, which is what separates this update from the create route's call of
        // the same helper.
        addDataSource(aMetadata, aOptions, true, aForce, aShareable);

        final JsonObject aResponse = new JsonObject();
        // Answers 200 with an empty JSON object once the registry has accepted the update.
        HttpServerExchanges.Responses.contentType(theExchange, MediaType.APPLICATION_JSON).setStatusCode(StatusCodes.OK);
        HttpServerExchanges.Responses.writeJSON(theExchange, aResponse);
    }

    @DELETE
    @Path("{name}")
    @Operation(summary = "Delete data source",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Data source deleted"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void deleteDataSource(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // A missing force parameter reaches Boolean.parseBoolean as null, which yields false; only
        // a case-insensitive "true" enables force.
        final boolean aForce = Boolean.parseBoolean(HttpServerExchanges.Requests.optionalParameter(theExchange, "force").orElse(null));
        // Existence is taken before removal because afterwards the source would no longer be
        // found.
        boolean exists = dataSourceExists(aName);

        // Removal is attempted whether or not the source existed; the 404 or 204 choice is made
        // only after it returns.
        mRegistry.removeDataSource(aName, aForce);

        if (!exists) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", aName));
            return;
        }

        // Permissions are revoked only for a source that existed, then 204 is sent.
        mDataSourcePermissionGrantRevoke.revoke(aName);
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    // Returns false only when getDataSourceInfo throws IllegalArgumentException; a normal return,
    // including null, counts as existing, and any other exception propagates to the caller.
    protected boolean dataSourceExists(String aName) {
        try {
            mRegistry.getDataSourceInfo(DataSource.term(aName));
            return true;
        } catch (IllegalArgumentException ignore) {
            return false;
        }
    }

    @POST
    @Path("{name}/share")
    @Operation(summary = "Share data source",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Data source shared"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void shareDataSource(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        try {
            // An IllegalArgumentException from the registry is the not-found signal here and is
            // mapped to 404.
            mRegistry.shareDataSource(aName);
        } catch (IllegalArgumentException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", aName));
            return;
        }
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @POST
    @Path("{name}/online")
    @Operation(summary = "Online data source",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Data source onlined"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void onlineDataSource(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // Existence is read from a null info before onlining; onlineDataSource is still called
        // when the source is absent, and the 404 is sent afterwards.
        boolean exists = mRegistry.getDataSourceInfo(DataSource.term(aName)) != null;
        mRegistry.onlineDataSource(aName);
        if (!exists) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", aName));
            return;
        }
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @POST
    @Path("{name}/test_data_source")
    @Operation(summary = "Test an existing data source connection",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Data source test successful"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404"),
            @ApiResponse(responseCode = "503", description = "Data source test failed") })
    public void testDataSource(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final IRI dsIri = DataSource.term(aName);
        boolean exists = mRegistry.getDataSourceInfo(dsIri) != null;
        // The source is fetched and tested before the existence check, so any exception from
        // getDataSource or test leaves the handler before the 404 or 204 decision.
        mRegistry.getDataSource(dsIri).test();
        if (!exists) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", aName));
            return;
        }
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @POST
    @Path("test_new_connection")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Test the connection for a new data source",
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_OPTIONS"),
        responses = { @ApiResponse(responseCode = "204", description = "Data source test successful"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404"),
            @ApiResponse(responseCode = "503", description = "Data source test failed") })
    public void testNewConnection(final HttpServerExchange theExchange) {
        // A random UUID name gives the temporary source a name that will not match an existing one
        // in practice; readOptions puts it over any "name" in the body.
        String aName = UUID.randomUUID().toString();
        JsonObject aOptions = readOptions(theExchange, aName);
        // Registers and grants exactly as the create route does, so the test exercises the same
        // option handling as a real creation.
        addDataSource(null, aOptions, false, false, true);

        try {
            // An exception from the test propagates to the caller after the finally block has
            // cleaned up, and no 204 is sent.
            mRegistry.getDataSource(DataSource.term(aName)).test();
        } finally {
            // Forced removal and revocation run whether the test passes or throws, so the
            // temporary source never stays registered or granted; they are reached only if the
            // registration above succeeded.
            mRegistry.removeDataSource(aName, true);
            mDataSourcePermissionGrantRevoke.revoke(aName);
        }
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @GET
    @Path("{name}/available")
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    @Operation(summary = "Available",
        description = "Returns whether or not the data source is available",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(mediaType = MediaType.TEXT_PLAIN),
                @Content(mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(ref = "DATA_SOURCE_AVAILABLE")) }),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void availableDataSource(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final DataSourceInfo aInfo = mRegistry.getDataSourceInfo(DataSource.term(aName));

        if (aInfo == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", aName));
            return;
        }

        final boolean aResult = aInfo.isAvailable();
        final MediaType aAccept = Iterables.getFirst(theExchange.getAttachment(Router.RoutingResult.ACCEPTS), MediaType.APPLICATION_JSON_TYPE);

        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(aAccept)) {
            final JsonObject aObj = new JsonObject();
            aObj.addProperty("available", aResult);

            HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
        } else {
            HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
            // Any non-JSON Accept gets the bare text "true" or "false".
            theExchange.getResponseSender().send(Boolean.toString(aResult));
        }
    }

    @GET
    @Path("{name}/options")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get data source options",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful",
            content = { @Content(schema = @Schema(ref = "DATA_SOURCE_OPTIONS")) }),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void getDataSourceOptions(final HttpServerExchange theExchange) {
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // A null result from the registry is answered with 404.
        final Properties aProps = mRegistry.getDataSourceOptions(DataSource.term(aName));

        if (aProps == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' options Not Found!", aName));
            return;
        }

        final JsonObject aObj = new JsonObject();
        aProps.forEach((key, value) -> {
            // Every value is passed through OptionsFilter.maskPasswordOption together with its key
            // before it is written, and every value leaves as a JSON string.
            String optValue = OptionsFilter.maskPasswordOption(key.toString(), value.toString());
            aObj.add(key.toString(), new JsonPrimitive(optValue));
        });

        final JsonObject aResult = new JsonObject();
        aResult.add("options", aObj);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @POST
    @Path("{dataSourceName}/refresh_metadata_cluster")
    public void refreshMetadataCluster(final HttpServerExchange theExchange) {
        // The body carries four fields: binary-RDF added and removed statements, a CRC integer,
        // and a map of virtual graph name to availability.
        String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "dataSourceName");
        try {
            // Parsing sits inside the try, so a malformed body or a missing field ends in a 500
            // with the exception message rather than escaping the handler.
            final JsonObject arguments = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

            // Both statement sets are read in the binary RDF format from the body's string fields.
            final Set<Statement> added = RDFParsers.read(arguments.get("refresh_metadata_added").getAsString(), RDFFormats.BINARY);
            final Set<Statement> removed = RDFParsers.read(arguments.get("refresh_metadata_removed").getAsString(), RDFFormats.BINARY);
            final int crc = arguments.get("refresh_metadata_crc").getAsInt();
            // e.g. {"vg1": true, "vg2": false} becomes a Map of vg1 to true and vg2 to false,
            // handed to the registry together with the diff.
            final Map<String, Boolean> vgAvailability = arguments.get("refresh_metadata_vg_availability").getAsJsonObject().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAsBoolean()));

            // The registry applies the added and removed statements to the named source; 204
            // follows only if no exception is thrown.
            mRegistry.applyMetadataDiff(DataSource.term(dsName), added, removed, crc, vgAvailability);

            HttpServerExchanges.Responses.sendNoContent(theExchange);
        }
        catch (RuntimeException e) {
            // Security exceptions are rethrown unchanged so they are not reported as a generic
            // server error; every other runtime failure becomes a 500 naming the source.
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);

            HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Error refreshing metadata for %s: %s", dsName, e.getMessage()));
        }
    }

    @POST
    @Path("{name}/refresh_metadata")
    @Operation(summary = "Refresh metadata",
        parameters = { @Parameter(ref = "name_ds") },
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_REFRESH_TABLE"),
        responses = { @ApiResponse(responseCode = "204", description = "Data source metadata refreshed"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void refreshMetadata(final HttpServerExchange theExchange) {
        // The source name comes from the path and the table name from the body; both routes below
        // share this parsing and the existence handling of withDataSource.
        final Pair<String, String> refreshArgs = parseRefreshArgs(theExchange);
        // The refresh runs even when the source does not exist; withDataSource chooses between 404
        // and 204 afterwards.
        withDataSource(theExchange, refreshArgs.first(),
            () -> mRegistry.refreshMetadata(DataSource.term(refreshArgs.first()), refreshArgs.second()));
    }

    @POST
    @Path("{name}/refresh_counts")
    @Operation(summary = "Refresh table row-count estimates",
        parameters = { @Parameter(ref = "name_ds") },
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_REFRESH_TABLE"),
        responses = { @ApiResponse(responseCode = "204", description = "Data source counts refreshed"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void refreshCounts(final HttpServerExchange theExchange) {
        final Pair<String, String> refreshArgs = parseRefreshArgs(theExchange);
        withDataSource(theExchange, refreshArgs.first(),
            () -> mRegistry.refreshCounts(DataSource.term(refreshArgs.first()), refreshArgs.second()));
    }

    // The path's {name} is the data source and the body's "name" is the table, e.g. POST
    // admin/data_sources/db1/refresh_metadata with {"name": "T"} gives the pair (db1, T).
    private Pair<String, String> parseRefreshArgs(HttpServerExchange theExchange) {
        String aDataSourceName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        String aTableName = VirtualGraphHttpService.getJsonElementAsString(aObj, "name");

        return Pair.create(aDataSourceName, aTableName);
    }

    @GET
    @Path("{name}/metadata")
    @Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain",
        "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/n-quads",
        "text/x-nquads"})
    public void getMetadata(final HttpServerExchange theExchange) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");

        final Set<Statement> dataSourceMetadata;
        try {
            // An IllegalArgumentException means an unknown source and gives a 404; any other
            // runtime failure while loading metadata also answers 404, carrying the exception
            // message.
            dataSourceMetadata = mRegistry.getDataSourceMetadata(DataSource.term(dsName));
        } catch (IllegalArgumentException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", dsName));
            return;
        }
        catch (RuntimeException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Unable to retrieve metadata for Data Source '%s': %s", dsName, e.getMessage()));
            return;
        }

        writeMetadata(theExchange, dataSourceMetadata);
    }

    /**
     * Writes metadata statements in the RDF format of the first accepted media type.
     */
    private static void writeMetadata(final HttpServerExchange theExchange, final Set<Statement> theMetadata) {
        // Takes the first accepted media type, or N-Quads when none is listed, and looks up its
        // RDF format; a type with no matching format also falls back to N-Quads. For example,
        // Accept text/turtle yields Turtle, while application/foo yields N-Quads.
        RDFFormat format = RDFFormats.forMime(Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS)).findFirst().orElse(ProtocolUtils.NQUADS_TYPE).toString()).orElse(RDFFormats.NQUADS);

        // Undertow's exchange output stream can only be used in blocking mode, so blocking is
        // started before the stream is fetched for the writer.
        theExchange.startBlocking();
        // The writer declares JdbcDataSource's namespaces; a format with no available writer ends
        // the request with a DrasatorException before any header is set.
        RDFWriter writer = RDFWriters.to(theExchange.getOutputStream(), format, WriterOptions.namespaces(JdbcDataSource.Vocab.NAMESPACES)).orElseThrow(() -> new DrasatorException("No RDFWriter for format " + format.name()));

        // The content type is the chosen format's default MIME type, not the Accept string, so a
        // fallback to N-Quads is labelled as N-Quads.
        theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, format.defaultMimeType());
        // Status and headers are set before the first statement is written, since the body is
        // streamed chunked straight from the writer.
        HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked").setStatusCode(StatusCodes.OK);

        RDFWriters.write(writer, theMetadata);
        // Ending the exchange completes the chunked response once every statement has been
        // written.
        theExchange.endExchange();
    }

    @PUT
    @Path("{name}/metadata")
    @Consumes({"application/sparql-query", "text/turtle", "application/x-turtle", "application/rdf+xml",
        "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig",
        "application/x-trig", "application/n-quads", "text/x-nquads"})
    public void replaceMetadata(final HttpServerExchange theExchange) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        try {
            // Only an exception counts as absent here; a null info passes the check and the
            // request goes on to parse the body.
            mRegistry.getDataSourceInfo(DataSource.term(dsName));
        } catch (IllegalArgumentException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", dsName));
            return;
        } catch (RuntimeException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Unable to retrieve metadata for Data Source '%s': %s", dsName, e.getMessage()));
            return;
        }

        try {
            // A request without a content type is parsed as N-Quads; otherwise ProtocolUtils maps
            // the media type to an RDF format.
            MediaType mediaType = HttpServerExchanges.Requests.contentType(theExchange).orElse(ProtocolUtils.NQUADS_TYPE);
            RDFFormat format = ProtocolUtils.getRDFFormat(mediaType);
            theExchange.startBlocking();
            // The whole body is parsed into a set before the registry is touched, so a parse
            // failure leaves the stored metadata unchanged.
            Set<Statement> metadata = RDFParsers.read(theExchange.getInputStream(), format);

            mRegistry.replaceDataSourceMetadata(DataSource.term(dsName), metadata);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from parsing or from the replacement is also answered as
            // not found.
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", dsName));
            return;
        }
        catch (IOException | RuntimeException e) {
            // Security exceptions propagate; I/O and other runtime failures become a 500 with
            // their message, and no 204 is sent.
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);

            HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Error replacing metadata for %s: %s", dsName, e.getMessage()));
            return;

        }

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @GET
    @Path("{name}/tables")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List the tables of a data source",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void getTables(final HttpServerExchange theExchange) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final JsonArray aTables = new JsonArray();
        try {
            // the tables of the source's schemas as its metadata holds them (read from the database the first time)
            final JdbcDataSource aSource = mRegistry.getDataSource(DataSource.term(dsName)).as(JdbcDataSource.class);
            // Lists the tables of each schema in the source's own catalog, converted by
            // tableToJson. A lookup that throws IllegalArgumentException is answered with 404
            // carrying that exception's message.
            aSource.getSchemas().stream()
                   .flatMap(schema -> aSource.getTables(aSource.getCatalog(), schema).stream())
                   .map(DataSourceHttpService::tableToJson)
                   .forEach(aTables::add);
        } catch (IllegalArgumentException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, e.getMessage());
            return;
        }

        // The response body is a bare JSON array of table objects, with no wrapping key.
        HttpServerExchanges.Responses.writeJSON(theExchange, aTables);
    }

    @POST
    @Path("{name}/table_metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain",
        "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/n-quads",
        "text/x-nquads", MediaType.APPLICATION_JSON})
    @Operation(summary = "Get the metadata of a table",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void getTableMetadata(final HttpServerExchange theExchange) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // The body names the table with the same fields tableToJson writes: table_type, catalog,
        // schema and table_name.
        final JsonObject aArguments = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

        final JdbcTableMetadata aTableMetadata;
        try {
            // An unknown table_type makes TableType.valueOf throw IllegalArgumentException, so a
            // bad type is answered with 404 just like an unknown source.
            aTableMetadata = mRegistry.getDataSource(DataSource.term(dsName)).as(JdbcDataSource.class).getTableMetadata(parseTable(aArguments));
        } catch (IllegalArgumentException e) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, e.getMessage());
            return;
        }

        final MediaType aAccept = Iterables.getFirst(theExchange.getAttachment(Router.RoutingResult.ACCEPTS), ProtocolUtils.NQUADS_TYPE);
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(aAccept)) {
            HttpServerExchanges.Responses.writeJSON(theExchange, tableMetadataToJson(aTableMetadata));
            return;
        }

        // RDF as the metadata route writes it (the statements the source's metadata holds for the table)
        writeMetadata(theExchange, aTableMetadata.toRdf(aTableMetadata.getEntityName()));
    }

    @POST
    @Path("{name}/replace_table_metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Replace the metadata of a table",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Table metadata replaced"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void replaceTableMetadata(final HttpServerExchange theExchange) {
        // The table strategy derives the table's metadata IRI from the source's local name and the
        // body's table, loads that table's metadata from the posted statements, and passes it with
        // the source's current metadata to JdbcSourceMetadataCache.withTableMetadata. Its result
        // becomes the source's whole new metadata.
        replaceMetadata(theExchange, (theDataSource, theArguments, theMetadata) -> {
            final IRI aTableMetadataIri = QualifiedTableName.Vocab.iriForName(JdbcTableMetadata.Vocab.NS, theDataSource.localName(), parseTable(theArguments));
            return JdbcSourceMetadataCache.withTableMetadata(theDataSource, mRegistry.getDataSourceMetadata(theDataSource),
                JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(aTableMetadataIri, StatementsIndex.of(theMetadata)));
        });
    }

    @POST
    @Path("{name}/replace_all_metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Replace all the metadata of a data source",
        parameters = { @Parameter(ref = "name_ds") },
        responses = { @ApiResponse(responseCode = "204", description = "Data source metadata replaced"),
            @ApiResponse(responseCode = "404", ref = "NAME_DS_404") })
    public void replaceAllMetadata(final HttpServerExchange theExchange) {
        // The identity strategy: the posted statements become the source's metadata exactly as
        // sent.
        replaceMetadata(theExchange, (theDataSource, theArguments, theMetadata) -> theMetadata);
    }

    // The body's "metadata" (binary RDF, Base64) made into the source's new metadata, stored as the PUT of the metadata
    // stores it; each virtual graph of "vg_availability" is then added again over it, available or offline as its flag
    // says (as applyMetadataDiff does).
    private void replaceMetadata(final HttpServerExchange theExchange, final MetadataReplacement theReplacement) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // The existence check runs before the body is read, so an unknown source gets 404 without
        // any parsing.
        if (!dataSourceExists(dsName)) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", dsName));
            return;
        }

        try {
            final JsonObject aArguments = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
            // "metadata" is Base64-decoded and then read as binary RDF. Invalid Base64 makes the
            // decoder throw IllegalArgumentException, which the single catch below reports as a
            // 500 rather than a 404.
            final Set<Statement> aMetadata = RDFParsers.read(new ByteArrayInputStream(Base64.getDecoder().decode(aArguments.get("metadata").getAsString())), RDFFormats.BINARY);
            final IRI aDataSource = DataSource.term(dsName);

            // The new metadata is stored before any virtual graph is re-added, so the graphs are
            // rebuilt over it.
            mRegistry.replaceDataSourceMetadata(aDataSource, theReplacement.apply(aDataSource, aArguments, aMetadata));

            // Without a "vg_availability" object this lookup yields null, and the resulting
            // NullPointerException is reported as a 500 after the metadata has already been
            // replaced.
            for (Map.Entry<String, JsonElement> aEntry : aArguments.getAsJsonObject("vg_availability").entrySet()) {
                final IRI aVgIri = VirtualGraph.term(aEntry.getKey());
                // Starts from the graph's current options so that only the unavailability flags
                // change.
                final PropertiesBuilder aOptions = PropertiesBuilder.create(mRegistry.getVirtualGraphOptions(aVgIri));
                if (aEntry.getValue().getAsBoolean()) {
                    // An available graph has both unavailable.allow and unavailable.force cleared;
                    // an unavailable one only gets unavailable.force set. For example, {"vg1":
                    // false} re-adds vg1 with unavailable.force=true.
                    aOptions.setFalse("unavailable.allow").setFalse("unavailable.force");
                } else {
                    aOptions.setTrue("unavailable.force");
                }
                // Each graph is added again on this source with its current database, the adjusted
                // options and the mappings string the registry returns for it; a failure part-way
                // leaves the earlier graphs already re-added.
                mRegistry.addGraph(aEntry.getKey(), dsName, mRegistry.getVirtualGraphInfo(aVgIri).getDatabase(), aOptions.toString(),
                                   mRegistry.getOriginalMappingsString(aEntry.getKey()), true);
            }
        } catch (IOException | RuntimeException e) {
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);

            HttpServerExchanges.Responses.sendServerError(theExchange, String.format("Error replacing metadata for %s: %s", dsName, e.getMessage()));
            return;
        }

        // 204 is sent only after the metadata and every listed graph have been processed without
        // error.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    // The source's new metadata from its given metadata (or a table's)
    private interface MetadataReplacement {
        /**
         * Receives the source IRI, the parsed JSON body and the decoded statements, and returns
         * the full statement set to store for the source.
         */
        Set<Statement> apply(IRI theDataSource, JsonObject theArguments, Set<Statement> theMetadata);
    }

    // A table as the tables route lists it and the table metadata routes take it
    private static JsonObject tableToJson(final QualifiedTableName theTable) {
        // table_type is written as the enum's name, which is exactly what parseTable's valueOf
        // reads back, so a listed table object can be posted unchanged to the table metadata
        // routes.
        final JsonObject aTable = new JsonObject();
        aTable.addProperty("catalog", theTable.getCatalogName());
        aTable.addProperty("schema", theTable.getSchemaName());
        aTable.addProperty("table_name", theTable.getTableName());
        aTable.addProperty("table_type", theTable.getTableType().name());
        return aTable;
    }

    // The table's metadata in JSON: the table as the tables route lists it, its row count, its columns, and its keys by
    // column names
    private static JsonObject tableMetadataToJson(final JdbcTableMetadata theMetadata) {
        // Starts from the same four table fields as the tables listing and adds the row count,
        // columns and keys to them.
        final JsonObject aJson = tableToJson(theMetadata.getTable());
        aJson.addProperty("row_count", theMetadata.getRowCount());

        final JsonArray aColumns = new JsonArray();
        // Maps bit indexes to column names so that the key bitsets below can be turned into names;
        // column ordinal 1 becomes bit 0.
        final Map<Integer, String> aNames = new HashMap<>();
        for (ColumnMetadata aColumn : theMetadata.getColumns().values()) {
            final JsonObject aObj = new JsonObject();
            aObj.addProperty("name", aColumn.getColumnName());
            aObj.addProperty("type", aColumn.getTypeString());
            aObj.addProperty("data_type", aColumn.getDataType());
            aObj.addProperty("size", aColumn.getColSize());
            aObj.addProperty("decimal_digits", aColumn.getDecimalDigits());
            aObj.addProperty("nullable", aColumn.getNullability());
            aObj.addProperty("ordinal_position", aColumn.getOrdinalPosition());
            aColumns.add(aObj);
            // the keys' bits are the columns' ordinal positions less one
            aNames.put(aColumn.getOrdinalPosition() - 1, aColumn.getColumnName());
        }
        aJson.add("columns", aColumns);

        // A bit with no matching column yields a null name, which Gson's JsonArray.add stores as
        // JSON null.
        final Function<ImmutableBitSet, JsonArray> aKey = theKey -> {
            final JsonArray aArray = new JsonArray();
            theKey.forEach(i -> aArray.add(aNames.get(i)));
            return aArray;
        };
        // The primary key becomes an array of names, e.g. bits {0, 2} over columns ID, NAME, CODE
        // give ["ID", "CODE"].
        aJson.add("primary_key", aKey.apply(theMetadata.getPrimaryKey()));
        final JsonArray aUniqueKeys = new JsonArray();
        // Each unique key becomes its own array, giving an array of arrays.
        theMetadata.getUniqueColBitSets().forEach(theKey -> aUniqueKeys.add(aKey.apply(theKey)));
        aJson.add("unique_keys", aUniqueKeys);

        final JsonArray aForeignKeys = new JsonArray();
        for (ForeignKey aForeignKey : theMetadata.getForeignKeys()) {
            final JsonObject aObj = new JsonObject();
            // parentTable's first element is written as the parent schema and its second as the
            // parent table.
            aObj.addProperty("parent_schema", aForeignKey.parentTable.first());
            aObj.addProperty("parent_table", aForeignKey.parentTable.second());
            final JsonObject aRefs = new JsonObject();
            // Each ref pair becomes one property keyed by the pair's first element; a repeated
            // first element keeps only the last pair's value.
            aForeignKey.refs.forEach(ref -> aRefs.addProperty(ref.first(), ref.second()));
            aObj.add("columns", aRefs);
            aForeignKeys.add(aObj);
        }
        aJson.add("foreign_keys", aForeignKeys);
        return aJson;
    }

    private static QualifiedTableName parseTable(final JsonObject theArguments) {
        // table_type and table_name are read directly and must be present, while catalog and
        // schema go through the virtual graph service's string helper.
        return new QualifiedTableName(TableType.valueOf(theArguments.get("table_type").getAsString()),
                                      VirtualGraphHttpService.getJsonElementAsString(theArguments, "catalog"),
                                      VirtualGraphHttpService.getJsonElementAsString(theArguments, "schema"),
                                      theArguments.get("table_name").getAsString());
    }

    @POST
    @Path("{name}/query")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    @Operation(summary = "Query data source",
        parameters = { @Parameter(ref = "name_ds") },
        requestBody = @RequestBody(required = true, ref = "DATA_SOURCE_QUERY"),
        responses = { @ApiResponse(responseCode = "200", description = "Query executed") })
    public void queryDataSource(final HttpServerExchange theExchange) {
        final String dsName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        String dsQuery;
        Properties options;

        final Optional<String> aContentType = HttpServerExchanges.Requests.header(theExchange, "Content-Type");
        // Only an exact "application/json" header takes the JSON branch; a value such as
        // "application/json; charset=UTF-8" is treated as plain text and the whole body is sent as
        // the query.
        if ("application/json".equals(aContentType.orElse(null))) {
            // options can be provided along with the query as JSON string
            final JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
            dsQuery = aObj.get("query").getAsString();
            // Query options come from the body's "options" object, read the same way as when a
            // source is created.
            options = getOptionsOptions(aObj);
        } else {
            dsQuery = HttpServerExchanges.Requests.toString(theExchange);
            options = new Properties();
        }
        // The request's host name is passed to the query service as the query's owner.
        String owner = theExchange.getHostName();
        // The timeout stays a string: "0" unless the request has a "timeout" header, whose first
        // value is passed through unparsed.
        String timeout = "0";
        if (theExchange.getRequestHeaders().contains("timeout")) {
            timeout = theExchange.getRequestHeaders().get("timeout", 0);
        }


        DataSourceQueryResult results = null;
        try {
            // Both the JSON and the plain-text query are run as sent, so '+' and '%' reach the
            // data source unchanged.
            DataSource ds = mRegistry.getDataSource(DataSource.term(dsName));
            // Both IllegalArgumentException and other runtime failures thrown by the lookup or the
            // query are sorted by the two catches below.
            results = mQueryService.runQuery(ds, dsQuery, owner, timeout, options);

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is answered with 404; any other runtime failure becomes a
            // 400 carrying the full chain of cause messages.
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source name '%s' not found or invalid.", dsName));
            return;

        } catch (RuntimeException e) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, String.format("Data Source query failed: '%s': %s", dsName, getExceptionDetails(e)));
            return;
        }

        // shouldn't; exception should have been thrown in case of errors
        if (results == null) {
            // A null result ends the handler without writing any body from here.
            return;
        }

        // The result is serialized reflectively by Gson with pretty printing and sent as the JSON
        // body.
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();

        HttpServerExchanges.Responses.writeJSON(theExchange, gson.toJson(results));
    }

    // Joins the message of the exception and of each cause in turn, separated by spaces; for
    // example "A" caused by "B" gives "A B", and a cause without a message adds the text "null".
    private String getExceptionDetails(RuntimeException e) {
        StringBuilder result = new StringBuilder();
        result.append(e.getMessage());
        Throwable rootException = e;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
            result.append(" ");
            result.append(rootException.getMessage());
        }
        return result.toString();
    }

    // The options must carry "name", which readOptions guarantees. Permissions are granted only
    // after the registry accepts the source, so a rejected add grants nothing.
    private void addDataSource(@Nullable Set<Statement> theMetadata, JsonObject theOptions, boolean theOverwrite, boolean theForce, boolean theShareable) {
        String name = theOptions.get("name").getAsString();
        Properties options = getOptionsOptions(theOptions);

        mRegistry.addDataSource(name, theMetadata, options, theOverwrite, theForce, theShareable);
        mDataSourcePermissionGrantRevoke.grant(name);
    }

    // Copies each entry of the "options" object into Properties using the value's string form;
    // when there is no "options" member the result is empty Properties, never null.
    private Properties getOptionsOptions(final JsonObject theOptions) {
        final Properties properties = new Properties();
        if (theOptions.has("options")) {
            theOptions.get("options")
                .getAsJsonObject()
                .entrySet()
                .forEach(e -> properties.put(e.getKey(),
                    e.getValue().getAsString()));
        }
        return properties;
    }

    // A non-null name overwrites any "name" in the body; if neither supplies one,
    // IllegalArgumentException is thrown before any registry call.
    private JsonObject readOptions(final HttpServerExchange theExchange, String theName) {
        final JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

        if(theName != null){
            aObj.addProperty("name", theName);
        }

        if (!aObj.has("name")) {
            throw new IllegalArgumentException("Missing required parameter 'name'");
        }

        return aObj;
    }

    // A null info or an IllegalArgumentException both count as absent, yet the action runs in
    // either case. An exception thrown by the action propagates from here with no 404 or 204 sent.
    private void withDataSource(HttpServerExchange theExchange, String theDataSourceName, Runnable theAction) {
        boolean exists;

        try {
            exists = mRegistry.getDataSourceInfo(DataSource.term(theDataSourceName)) != null;
        }
        catch (IllegalArgumentException e) {
            exists = false;
        }

        theAction.run();

        if (!exists) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Data Source '%s' Not Found!", theDataSourceName));
            return;
        }

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }
}

/*
 * Exposes virtual-graph administration over HTTP. It lists and inspects graphs; creates, updates,
 * deletes and onlines them; serves their options and mappings; materializes a graph into a
 * database; and imports CSV or JSON files as statements. Each handler reads path parameters or a
 * JSON or multipart body from the Undertow exchange, delegates to the injected
 * VirtualGraphRegistry and writes the JSON, plain-text or RDF response itself. Creation and
 * deletion keep permissions in step: addVG grants virtual-graph permission, plus data-source
 * permission when the graph has no named data source, and deleteVG revokes the same pair. The
 * registry and both permission helpers are final fields resolved once from the Guice injector in
 * the constructor and shared by all requests.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.virtual.GetMappingsUtil;
import com.selrobex.drasator.virtual.VirtualGraphImportDb;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevoke;
import com.selrobex.drasator.virtual.vega.OptionsFilter;
import com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource;
import com.selrobex.drasator.virtual.vega.json.JsonToStatementSource;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.util.MultiPartStreamingParserDefinition;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations to create virtual graphs through the http service
 *
 *
 * @URI admin/virtual_graphs
 */
@Path("admin/virtual_graphs")
@Tag(name="Virtual Graphs",
     description="Operations for virtualizing structured data",
     extensions = @Extension(
              name="x-tagGroup",
              properties = @ExtensionProperty(name="name", value="Data Unification")))
public final class VirtualGraphHttpService extends KernelHttpService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphHttpService.class);

    /**
     * An injected reference to the registry
     */
    private final VirtualGraphRegistry mRegistry;
    // Grants and revokes data-source permissions keyed by virtual graph name. It is used when a
    // graph is created without a named data source, and when a graph whose data source is absent
    // or not sharable is deleted.
    private final DataSourcePermissionGrantRevoke mDataSourcePermissionGrantRevoke;
    // Grants and revokes permissions on the virtual graph itself. Each addVG that registers a
    // graph grants one, and each deleteVG of an existing graph revokes it.
    private final VirtualPermissionGrantRevoke mVirtualPermissionGrantRevoke;

    // Checks the license before resolving any other dependency. On a community license,
    // construction fails with IllegalStateException and no service instance is created.
    public VirtualGraphHttpService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);

        DrasatorLicense drasatorLicense = getInjector(theContext).getInstance(DrasatorLicense.class);
        if(drasatorLicense.isCommunity()) {
            throw new IllegalStateException("Virtual Graphs are not available in " +
                                            "Drasator Community Edition.");
        }

        // The three dependencies are looked up once here and shared by every request this service
        // handles.
        mRegistry = getInjector(theContext).getInstance(VirtualGraphRegistry.class);
        mDataSourcePermissionGrantRevoke = getInjector(theContext).getInstance(DataSourcePermissionGrantRevoke.class);
        mVirtualPermissionGrantRevoke = getInjector(theContext).getInstance(VirtualPermissionGrantRevoke.class);
    }

    // Every injected dependency resolves through this method, so a context without an injector
    // fails with DrasatorException.
    private Injector getInjector(HttpServiceLoader.ServerContext theContext) {
        return theContext.get(KEY_INJECTOR)
            .orElseThrow(() -> new DrasatorException("Key injector not found"));
    }

    @Nonnull
    @Override
    public String name() {
        return "Virtual Graph Service";
    }


    // Writes only the graph names, e.g. {"virtual_graphs":["a","b"]}. The list endpoint below uses
    // the same key but fills it with info objects.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List virtual graphs", responses = @ApiResponse(
        responseCode = "200",
        description = "Operation successful",
        content = @Content(mediaType = MediaType.APPLICATION_JSON,
                           schema = @Schema(ref = "VIRTUAL_GRAPH_NAME_LIST"))
    ))
    public void listVGs(final HttpServerExchange theExchange) {
        JsonArray aNames = new JsonArray();

        Streams.stream(mRegistry.getGraphNames())
               .map(JsonPrimitive::new)
               .forEach(aNames::add);

        JsonObject aResult = new JsonObject();
        aResult.add("virtual_graphs", aNames);
        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    // Same shape as listVGs, but each entry is built by vgInfoToJsonObject, so it carries the
    // graph's data source, database and availability rather than just its name.
    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List virtual graphs' info", responses = @ApiResponse(
        responseCode = "200",
        description = "Operation successful",
        content = @Content(mediaType = MediaType.APPLICATION_JSON,
                           schema = @Schema(ref = "VIRTUAL_GRAPH_LIST"))
    ))
    public void virtualGraphInfos(final HttpServerExchange theExchange) {
        JsonArray infos = new JsonArray();

        Streams.stream(mRegistry.getVirtualGraphInfos())
               .map(this::vgInfoToJsonObject)
               .forEach(infos::add);

        JsonObject aResult = new JsonObject();
        aResult.add("virtual_graphs", infos);
        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("{name}/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get virtual graph info",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Operation successful",
                content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                   schema = @Schema(ref = "SINGLE_VIRTUAL_GRAPH_INFO"))),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void virtualGraphInfo(final HttpServerExchange theExchange) {
        // The name path parameter is required, and a graph the registry does not know yields a 404
        // rather than an empty info object.
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");

        // VirtualGraph.term turns the plain name into the key the registry lookups take; every
        // per-graph endpoint here goes through it before querying the registry.
        final VirtualGraphInfo info = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        if (info == null) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
           return;
        }

        JsonObject aResult = new JsonObject();
        aResult.add("info", vgInfoToJsonObject(info));
        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    // Serializes one info record. data_source is omitted, not written as null, when the graph has
    // no named data source, e.g. {"name":"g","database":"db1","available":true}.
    private JsonObject vgInfoToJsonObject(VirtualGraphInfo info) {
        JsonObject jso = new JsonObject();

        jso.add("name", new JsonPrimitive(info.getName()));
        if (info.getDataSourceName() != null) {
          jso.add("data_source", new JsonPrimitive(info.getDataSourceName()));
        }
        jso.add("database", new JsonPrimitive(info.getDatabase()));
        jso.add("available", new JsonPrimitive(info.isAvailable()));

        return jso;
    }

    // Answers a create or update by echoing the graph's mappings in the requested syntax. The
    // syntax defaults to SMS2 and is overridden by options.mappings.syntax. A failure to render
    // the mappings does not change the status code. The body then holds a message field instead of
    // mappingsString, because the graph was already stored by addVG before this runs.
    private void writeResponseWithMappings(HttpServerExchange theExchange, JsonObject theOptions, final int theStatusCode) {
        String aName = getJsonElementAsString(theOptions, "name");
        String aSyntax = VirtualGraphMappingSyntax.SMS2.toString();
        if (theOptions.has("options")) {
            JsonObject aOptionsObj = theOptions.get("options").getAsJsonObject();
            if (aOptionsObj.has("mappings.syntax")) {
                aSyntax = aOptionsObj.get("mappings.syntax").getAsString();
            }
        }
        JsonObject aResponse = new JsonObject();
        try {
            String aMappingsString = GetMappingsUtil.getMappings(mRegistry, aName, aSyntax);
            aResponse.addProperty("mappingsString", aMappingsString);
        } catch (RuntimeException e) {
            String aErrorMessage = String.format("Error reading mappings for %s: %s", aName, e.getMessage());
            LOGGER.error(aErrorMessage);
            aResponse.addProperty("message", aErrorMessage);
        }
        // Content type and status are set before writeJSON sends the body, since they cannot
        // change once the response has started.
        HttpServerExchanges.Responses.contentType(theExchange, "application/json").setStatusCode(theStatusCode);
        HttpServerExchanges.Responses.writeJSON(theExchange, aResponse);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Add virtual graph",
        requestBody = @RequestBody(required = true, ref = "VIRTUAL_GRAPH_CREATE"),
        responses = @ApiResponse(responseCode = "201", description = "Virtual graph created")
    )
    public void addVG(final HttpServerExchange theExchange) {
        // readOptions rejects a body without name or mappings before anything is registered.
        // Create passes false for overwrite, while updateVG passes true.
        final JsonObject aOptions = readOptions(theExchange, null);
        addVG(aOptions, false);
        writeResponseWithMappings(theExchange, aOptions, 201);
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update virtual graph",
        parameters = @Parameter(ref = "name_vg"),
        requestBody = @RequestBody(required = true, ref = "VIRTUAL_GRAPH_UPDATE"),
        responses = @ApiResponse(responseCode = "201", description = "Virtual graph updated"))
    public void updateVG(final HttpServerExchange theExchange) {
        // The name from the path replaces any name in the body, so PUT .../foo with
        // {"name":"bar",...} updates foo. Overwrite is true here, and the response status is 200.
        final JsonObject aOptions = readOptions(theExchange, HttpServerExchanges.Requests.optionalParameter(theExchange, "name").orElse(null));
        addVG(aOptions, true);
        writeResponseWithMappings(theExchange, aOptions, 200);
    }


    // Removes the graph. For a graph that existed, it also revokes its virtual-graph permission
    // and, when its data source is absent or not sharable, its data-source permission, mirroring
    // the grants made by addVG.
    @DELETE
    @Path("{name}")
    @Operation(summary = "Delete virtual graph",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(responseCode = "204", description = "Virtual graph deleted"),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void deleteVG(final HttpServerExchange theExchange) {
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // Existence and sharability are captured before removeGraph runs, so the branch below does
        // not depend on what the registry holds after removal.
        VirtualGraphInfo virtualGraphInfo = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        boolean exists = virtualGraphInfo != null;
        // Example: a graph bound to data source ds whose info reports isSharable() true keeps the
        // data-source permissions. A graph with no data source counts as not sharable and loses
        // them.
        boolean sharable = virtualGraphInfo != null && virtualGraphInfo.getDataSourceName() != null
                           && mRegistry.getDataSourceInfo(Values.iri(virtualGraphInfo.getDataSourceName())).isSharable();

        // removeGraph is called whether or not the graph was found; the 404 for an unknown name is
        // sent only afterwards.
        mRegistry.removeGraph(aName);
        if (!exists) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
           mVirtualPermissionGrantRevoke.revoke(aName);
           // if the data source is not sharable, we have to drop the selected user permissions for it
           if (!sharable) mDataSourcePermissionGrantRevoke.revoke(aName);
           HttpServerExchanges.Responses.sendNoContent(theExchange);
        }

    }

    @POST
    @Path("{name}/online")
    @Operation(summary = "Online virtual graph",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(responseCode = "204", description = "Virtual graph onlined"),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void onlineVG(final HttpServerExchange theExchange) {
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        // The existence check runs before online, and online is invoked even for an unknown name.
        // The response reflects only whether info existed beforehand.
        boolean exists = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName)) != null;
        mRegistry.online(aName);
        if (!exists) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
           HttpServerExchanges.Responses.sendNoContent(theExchange);
        }
    }

    @GET
    @Path("{name}/database")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get database",
        description = "Get the database associated with a virtual graph",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(responseCode = "200",
                         description = "Operation successful",
                         content = @Content(mediaType = MediaType.TEXT_PLAIN,
                                            schema = @Schema(type="string",
                                                             description = "The database name, or * if one was not specified"))),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void getVGDatabase(final HttpServerExchange theExchange) {
        // Sends the database name from the graph's info as plain text; an unknown graph gives a
        // 404.
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        VirtualGraphInfo aInfo = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        if (aInfo == null) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
           HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
           theExchange.getResponseSender().send(aInfo.getDatabase());
        }
    }

    @GET
    @Path("{name}/available")
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Available",
        description = "Returns whether or not the virtual graph is available",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(responseCode = "200",
                         description = "Operation successful",
                         content = {
                            @Content(mediaType = MediaType.TEXT_PLAIN),
                            @Content(mediaType = MediaType.APPLICATION_JSON,
                                     schema = @Schema(ref = "VIRTUAL_GRAPH_AVAILABLE"))
                         }),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void vgAvailable(final HttpServerExchange theExchange) {
        // Answers in JSON unless the first accepted type from routing is incompatible with
        // application/json. When no accepted types are attached, JSON is the default.
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        VirtualGraphInfo aInfo = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        if (aInfo == null) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
           final boolean aResult = aInfo.isAvailable();
            final MediaType aAccept = Iterables.getFirst(theExchange.getAttachment(Router.RoutingResult.ACCEPTS), MediaType.APPLICATION_JSON_TYPE);
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(aAccept)) {
                JsonObject aObj = new JsonObject();
                aObj.addProperty("available", aResult);
                HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
            }
            else {
                HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
                theExchange.getResponseSender().send(Boolean.toString(aResult));
            }
        }
    }

    @GET
    @Path("{name}/options")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get virtual graph options",
        parameters = @Parameter(ref = "name_vg"),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Operation successful",
                content = @Content(schema = @Schema(ref = "VIRTUAL_GRAPH_OPTIONS"))),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        })
    public void getVGOptions(final HttpServerExchange theExchange) {
        // Options come back as strings keyed by option name under an options object. Each value is
        // replaced by what OptionsFilter.maskPasswordOption returns for its key, so the response
        // holds the filter's result rather than the stored value.
        String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        Properties aProps = mRegistry.getVirtualGraphOptions(VirtualGraph.term(aName));
        // A null Properties from the registry is the not-found signal for this endpoint.
        if (aProps == null) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
           JsonObject aObj = new JsonObject();
           aProps.forEach((key, value) -> {
               final String optValue = OptionsFilter.maskPasswordOption(key.toString(), value.toString());
               aObj.add(key.toString(), new JsonPrimitive(optValue));
           });
           final JsonObject aResult = new JsonObject();
           aResult.add("options", aObj);
           HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
        }
    }

    @GET
    @Path("{name}/mappings")
    @Produces({
              "text/turtle",
              "application/x-turtle",
              "application/rdf+xml",
              "application/n-triples",
              MediaType.TEXT_PLAIN,
              "application/ld+json",
              "text/n3",
              "application/trig",
              "application/x-trig",
              "application/n-quads",
              "text/x-nquads"
    })
    public void getVGMappings(final HttpServerExchange theExchange) {
        // Writes the mappings as RDF statements in a format negotiated from Accept, falling back
        // to TriG. This handler and getMappingsString share the same GET path and differ only in
        // their Produces lists.
        final String aName = HttpServerExchanges.Requests.requiredParameter(theExchange, "name");
        final Set<Statement> aModel = mRegistry.getMappings(VirtualGraph.term(aName));
        // A null statement set from the registry means the graph is unknown.
        if (aModel == null) {
           HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        }
        else {
            // Undertow requires blocking mode before getOutputStream can be written from this
            // thread, which RDFWriters.write below does.
            theExchange.startBlocking();

            MediaType aResultType = ProtocolUtils.selectResultType(theExchange, SPARQLUtil.QueryType.GRAPH)
                                                 .orElse(ProtocolUtils.TRIG_TYPE);
            final RDFFormat aFormat = ProtocolUtils.getRDFFormat(aResultType);
            // Chunked encoding is used because the serialized length is not known before writing.
            // The content type is the chosen format's default MIME type, which may differ from the
            // exact Accept value.
            theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());
            theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.defaultMimeType());

            RDFWriters.write(theExchange.getOutputStream(), aFormat, aModel);
            // Ending the exchange flushes the writer's output and completes the chunked response.
            theExchange.endExchange();
        }
    }

    @GET
    @Path("{name}/mappings")
    @Produces(MediaType.TEXT_PLAIN)
    public void getMappingsString(final HttpServerExchange theExchange) {
        // Plain-text variant of the mappings endpoint, always rendered in SMS2 syntax.
        getMappingsForSyntax(theExchange, HttpServerExchanges.Requests.requiredParameter(theExchange, "name"), VirtualGraphMappingSyntax.SMS2.toString());
    }

    @GET
    @Path("{name}/mappingsString/{syntax}")
    @Produces({
                  "text/turtle",
                  "application/x-turtle",
                  "application/rdf+xml",
                  "application/n-triples",
                  "application/ld+json",
                  "text/n3",
                  "application/trig",
                  "application/x-trig",
                  "application/n-quads",
                  "text/x-nquads",
                  MediaType.TEXT_PLAIN
              })
    @Operation(
        summary = "Get mappings",
        parameters = {
            @Parameter(ref = "name_vg"),
            @Parameter(in = ParameterIn.PATH, name = "syntax", description = "The desired RDF syntax of the mappings (DRASATOR, R2RML, or SMS2)")
        },
        responses = {
            @ApiResponse(responseCode = "200",
                         description = "Virtual graph mappings as RDF",
                         content = {
                             @Content(mediaType = "text/turtle", examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")),
                             @Content(mediaType = "application/trig", examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")),
                             @Content(mediaType = "application/rdf+xml", examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")),
                             @Content(mediaType = "application/n-triples", examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")),
                             @Content(mediaType = "application/n-quads", examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")),
                             @Content(mediaType = "application/ld+json", schema = @Schema(ref = "GENERIC_JSONLD")),
                         }),
            @ApiResponse(responseCode = "404", ref = "NAME_VG_404")
        }
    )
    public void getVGMappingsForSyntax(final HttpServerExchange theExchange) {
        // Renders the mappings in the syntax named by the path, passed through as given. The text
        // is sent as text/plain regardless of the RDF types listed in Produces.
        getMappingsForSyntax(theExchange,
                             HttpServerExchanges.Requests.requiredParameter(theExchange, "name"),
                             HttpServerExchanges.Requests.optionalParameter(theExchange, "syntax").orElse(null));
    }

    // Shared by both text endpoints. Security exceptions propagate unchanged, so access failures
    // are not turned into a 404. Any other runtime failure becomes a 404 carrying the error
    // message, and a null result also means the graph is unknown.
    private void getMappingsForSyntax(HttpServerExchange theExchange, String aName, String aSyntax) {
        String aMappingsString;
        try {
            aMappingsString = GetMappingsUtil.getMappings(mRegistry, aName, aSyntax);
        } catch (RuntimeException e) {
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
            String aErrorMessage = String.format("Error reading mappings for %s: %s", aName, e.getMessage());
            HttpServerExchanges.Responses.sendNotFound(theExchange, aErrorMessage);
            return;
        }
        if (aMappingsString == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
        } else {
            HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN)
                                         .getResponseSender()
                                         .send(aMappingsString);
            theExchange.endExchange();
        }
    }

    private void addVG(final JsonObject theOptions, final boolean theOverwrite) {
        // name and mappings are read with get(...).getAsString(), which relies on readOptions
        // having checked their presence. data_source, db and metadata may be missing or JSON null,
        // and options are flattened to a properties string, empty when absent.
        final String name = theOptions.get("name").getAsString();
        final String dataSource = getJsonElementAsString(theOptions, "data_source");
        final Set<Statement> metadata = parseMetadata(theOptions);
        final String db = getJsonElementAsString(theOptions, "db");
        final String options = getOptionsOptions(theOptions);
        final String mappings = theOptions.get("mappings").getAsString();

        // The overload without a data source is used when data_source is absent or null. That same
        // case receives a data-source permission grant below, matching the revoke in deleteVG.
        if (dataSource == null) {
            mRegistry.addGraph(name, metadata, db, options, mappings, theOverwrite);
        } else {
            mRegistry.addGraph(name, dataSource, metadata, db, options, mappings, theOverwrite);
        }

        // Grants run only after addGraph returns, so if registration throws, no permission is
        // granted.
        mVirtualPermissionGrantRevoke.grant(name);
        if (dataSource == null) {
            mDataSourcePermissionGrantRevoke.grant(name);
        }
    }

    // Returns null when "metadata" is absent or JSON null. Otherwise the value is parsed as
    // Turtle, and parse errors are wrapped in a DrasatorException.
    public static Set<Statement> parseMetadata(final JsonObject theOptions) {
        final String turtle = getJsonElementAsString(theOptions, "metadata");
        final Set<Statement> metadata;
        if (turtle == null) {
            metadata = null;
        } else {
            try {
                metadata = RDFParsers.read(turtle, RDFFormats.TURTLE);
            } catch (RuntimeException e) {
                throw new DrasatorException(e);
            }
        }
        return metadata;
    }

    // Serializes the options object into java.util.Properties text, or returns an empty string
    // when options is absent. Each value is taken with getAsString, so numbers and booleans are
    // stored as text, e.g. {"a":1} gives the line a=1. A nested object value makes getAsString
    // throw. Properties.store also writes an empty comment line and a timestamp comment ahead of
    // the entries.
    private String getOptionsOptions(final JsonObject theOptions) {
        String aOptions = "";
        if (theOptions.has("options")) {
            Properties p = new Properties();
            theOptions.get("options")
                    .getAsJsonObject()
                    .entrySet()
                    .forEach(entry -> p.put(entry.getKey(),
                                            entry.getValue().getAsString()));
            final StringWriter aWriter = new StringWriter();

            try {
                p.store(aWriter, "");
            } catch (final IOException e) {
                // cannot happen with a StringWriter
                throw new AssertionError(e);
            }

            aOptions = aWriter.toString();
        }
        return aOptions;
    }

    // Returns null for a missing key or JSON null, and the element's string form otherwise, e.g.
    // {"db":"x"} gives x and {"db":5} gives 5. The other helpers use it so that optional fields
    // can be tested with a plain null check.
    public static String getJsonElementAsString(final JsonObject object, final String key) {
        final JsonElement jsonElement = object.get(key);

        return (jsonElement == null || jsonElement.equals(JsonNull.INSTANCE))
               ? null
               : jsonElement.getAsString();
    }

    private JsonObject readOptions(final HttpServerExchange theExchange, final String theName) {
        // Parses the whole request body as one JSON object; a body that is not a JSON object fails
        // here before any field is read.
        JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

        // A non-null path name overwrites the body's name before the checks run, so a path name
        // alone satisfies the name requirement.
        if (theName != null) {
            aObj.addProperty("name", theName);
        }

        // A missing name or mappings field fails with IllegalArgumentException before the caller
        // registers anything.
        if (!aObj.has("name")) {
            throw new IllegalArgumentException("Missing required parameter 'name'");
        }

        if (!aObj.has("mappings")) {
            throw new IllegalArgumentException("Missing required parameter 'mappings'");
        }

        return aObj;
    }

    @POST
    @Path("import_db")
    @Operation(summary = "Import virtual graph", description = "Import (materialize) a virtual graph directly into the local knowledge graph",
            requestBody = @RequestBody(required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "VIRTUAL_GRAPH_IMPORT"))),
            responses = @ApiResponse(responseCode = "204", description = "Virtual graph imported"))
    public void importDb(final HttpServerExchange theExchange) {
        // Materializes a graph directly into a database without registering it in the registry.
        // mappings, named_graph and remove_all must be present in the body, while db, data_source
        // and options may be missing.
        JsonObject aOptions = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

        final String db = getJsonElementAsString(aOptions, "db");
        final String dataSource = getJsonElementAsString(aOptions, "data_source");
        final String options = getOptionsOptions(aOptions);
        final String mappings = aOptions.get("mappings").getAsString();
        final String namedGraph = aOptions.get("named_graph").getAsString();
        final boolean removeAll = aOptions.get("remove_all").getAsBoolean();

        // Runnable::run makes each task handed to VirtualGraphImportDb run directly on the calling
        // request thread instead of a separate pool.
        VirtualGraphImportDb virtualGraphImportDb = new VirtualGraphImportDb(mKernel, Runnable::run, mRegistry);
        virtualGraphImportDb.importDb(db, dataSource, options, mappings, namedGraph, removeAll);
        // 204 is sent only after importDb returns; an exception from the import skips it.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    /**
     * Catches import requests without a matching Consumes type: multipart
     * requests are passed on to the file import, all others are rejected.
     */
    @POST
    @Path("import")
    public void importFileDeprecated(final HttpServerExchange theExchange) throws IOException{
        // Content-Type may carry parameters, so a case-insensitive prefix check is used:
        // multipart/form-data; boundary=xyz matches. Every value of the header is tried in turn.
        final HeaderValues types = theExchange.getRequestHeaders().get("Content-Type");
        if (types != null) {
            for (String type : types) {
                if (type.toLowerCase().startsWith(MediaType.MULTIPART_FORM_DATA.toLowerCase())) {
                    importFileVG(theExchange);
                    return;
                }
            }
        }

        // Any other content type, or none at all, is rejected before the body is read.
        throw new DrasatorException("Virtual Import requires \"multipart/form-data\" Content-Type");
    }

    /**
     * Imports a CSV/JSON file as a (virtual) named graph inside of a db.
     */
    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Operation(summary = "Import file", description = "Import a CSV or JSON file as a virtual graph into the knowledge graph",
            requestBody = @RequestBody(content=@Content(mediaType = MediaType.MULTIPART_FORM_DATA,
                    schema = @Schema(ref = "VIRTUAL_GRAPH_IMPORT_FILE"))),
            responses = @ApiResponse(responseCode = "200", description = "File imported successfully"))
    public void importFileVG(final HttpServerExchange theExchange) throws IOException {
        // The multipart parser is opened for the part named input_file and closed by
        // try-with-resources on every exit. Blocking mode is needed because the parts are read as
        // streams on this thread.
        try (MultiPartStreamingParserDefinition.MultiPartStreamingUploadHandler aParser = ProtocolUtils.multiPartStreamingParserFor(theExchange, "input_file")) {
            theExchange.startBlocking();
            String aDb = null;
            Optional<String> aMappings = Optional.empty();
            Properties aProperties = new Properties();
            IRI aGraph = Contexts.DEFAULT;
            String aInputFileTypeString = null;
            InputStream aInputStream = null;

            // read the parts until the input file itself is reached
            while (aInputStream == null) {
                // Parts are consumed in the order the client sends them until input_file is
                // reached. database, mappings, options, named_graph and input_file_type must
                // therefore precede the file, and anything after it is not read. Part names match
                // case-insensitively, a repeated part overwrites the earlier value, and running
                // out of parts without the file fails.
                final String name = aParser.parseNextName();
                if(name == null) {
                    throw new DrasatorException("Multi-Part form data missing part named input_file");
                }
                switch (name.toLowerCase()) {
                    case "database":
                        aDb = aParser.getStringValue(name);
                        break;
                    case "mappings":
                        aMappings = Optional.of(aParser.getStringValue(name));
                        break;
                    case "options":
                        // Options arrive as properties text, the same format getOptionsOptions
                        // produces, and replace the empty defaults.
                        aProperties = toProperties(aParser.getStream(name), name);
                        break;
                    case "named_graph":
                        // The target graph stays Contexts.DEFAULT when no named_graph part is
                        // sent.
                        aGraph = Values.iri(aParser.getStringValue(name));
                        break;
                    case "input_file_type":
                        aInputFileTypeString = aParser.getStringValue(name);
                        break;
                    case "input_file_name":
                    case "input_file_iri":
                        // the client's name and IRI of the file, which this import does not use
                        aParser.getStringValue(name);
                        break;
                    case "input_file":
                        aInputStream = aParser.getStream(name);
                        break;
                    default:
                        // An unknown part name fails the whole import instead of being skipped.
                        throw new DrasatorException("Multi-Part form data has unsupported part named " + name);
                }
            }

            // Produces only a warning, and the legacy syntax is still imported. Without a
            // mappings.syntax option, the lookup is made with the string DEFAULT.
            if (VirtualGraphMappingSyntax.get(aProperties.getProperty("mappings.syntax", "DEFAULT"))
                    == VirtualGraphMappingSyntax.DRASATOR) {
                LOGGER.warn("Import uses legacy Drasator Mapping Syntax, which is deprecated and will be removed in Drasator 9");
            }

            // valueOf needs the exact constant name, e.g. JSON or DELIMITED. A missing
            // input_file_type part leaves the string null and valueOf throws NullPointerException;
            // an unknown name throws IllegalArgumentException.
            final VirtualGraphAdminConnection.InputFileType aInputFileType = VirtualGraphAdminConnection.InputFileType.valueOf(aInputFileTypeString);

            // The form's database is published as the db path parameter before readWriteConnection
            // is called with this same exchange.
            theExchange.addPathParam("db", aDb);

            final ConnectionOptions connectionOptions = readWriteConnection(theExchange);
            try(DatabaseConnection aConn = connectionOptions.connect()) {
                // The whole file is added in one transaction, committed only after the spooled
                // source has been handed to the connection.
                aConn.begin();
                try {
                    final StatementSource source;
                    // JSON input requires mappings. Delimited input passes null mappings when none
                    // were sent, together with the options properties.
                    switch (aInputFileType) {
                        case JSON:
                            final String aMappingsString = aMappings.orElseThrow(() -> new DrasatorException("Mappings required for JSON import"));
                            source = JsonToStatementSource.from(aMappingsString, aInputStream);
                            break;
                        case DELIMITED:
                            final String aMappingsString1 = aMappings.orElse(null);
                            source = DelimitedToStatementSource.from(aMappingsString1, aInputStream, aProperties);
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported delimited file type: " + aInputFileType);
                    }

                    // Progress is written through a print stream built on this class's log4j
                    // logger, at a fixed interval of 1,000,000 triples.
                    final ProgressMonitor monitor = ProgressMonitor.fixedIntervalMonitor("Mapping from " + aInputFileType.name().toLowerCase(), "triples", 1_000_000, IoBuilder.forLogger(VirtualGraphHttpService.class).buildPrintStream());

                    final Options parserOptions = ParserConfigs.create(ProtocolUtils.parserOptions(mKernel.get(), aDb));
                    // Each statement is checked against the transaction as it passes through. A
                    // transaction killed elsewhere stops the import at the next statement with
                    // DrasatorException instead of mapping the rest of the file.
                    final StatementIterator progressIterator = StatementIterators.transform(source.statements(), stmt -> {
                        if(!aConn.isTransactionActive()) {
                            throw new DrasatorException("Transaction has been killed, cancelling import file");
                        }
                        monitor.increment(1);
                        return stmt;
                    });
                    // Statements go through a reusable source in binary RDF format, using parser
                    // options derived from the kernel and the target database, and the source is
                    // created for the target graph.
                    final StreamStatementSources.StatementSourceCreator aCreator = StreamStatementSources.reusable(RDFFormats.BINARY, parserOptions);
                    final StatementSource aSpooledSource = aCreator.create(progressIterator, aGraph);
                    // The monitor is stopped after the source is created and before the statements
                    // are added to the connection.
                    monitor.stop();
                    aConn.add(aSpooledSource);
                    aConn.commit();
                } catch (Exception ex) {
                    // A transaction that is no longer active, e.g. one killed during mapping, is
                    // not rolled back a second time. The original exception is rethrown either
                    // way.
                    if(aConn.isTransactionActive()) {
                        aConn.rollback();
                    }
                    throw ex;
                }
                // A 200 with an empty body is sent only after the commit succeeds.
                theExchange.setStatusCode(200);
                theExchange.endExchange();
            }
        }
        catch(IOException | RuntimeException e) {
          // Failures are logged with their stack trace and then rethrown unchanged to the caller.
          LOGGER.warn("Error importing", e);
          throw e;
        }
    }

    // Loads properties text from a part stream; Properties.load(InputStream) reads it as ISO
    // 8859-1. An IOException is wrapped in a DrasatorException that names the part.
    private static Properties toProperties(final InputStream stream, final String name) {
        final Properties aProperties = new Properties();
        try {
            aProperties.load(stream);
            return aProperties;
        } catch (IOException e) {
            throw new DrasatorException("Error reading properties: " + name, e);
        }
    }
}

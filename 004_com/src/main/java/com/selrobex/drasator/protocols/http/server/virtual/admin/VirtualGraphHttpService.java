/*
 * Serves the admin/virtual_graphs HTTP endpoints for listing, inspecting, creating, updating and
 * deleting virtual graphs and for reading their mappings, with every handler going through one
 * VirtualGraphRegistry taken from the injector at construction. Most read handlers take the "name"
 * path parameter, look the graph up with VirtualGraph.term, answer 404 when the registry returns
 * null, and otherwise write JSON, plain text or RDF. Create and update share addVG, which
 * validates the JSON body through readOptions, turns its "options" object into properties-file
 * text and calls the registry's add with an overwrite flag. The two mapping-string endpoints share
 * a private getMappingsForSyntax that reports most lookup errors as 404.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.virtual.GetMappingsUtil;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriters;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.StringWriter;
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

/**
 * Web service implementation for Drasator Virtual Graph protocols.
 */
@Path("admin/virtual_graphs")
public final class VirtualGraphHttpService extends KernelHttpService {

    /**
     * Set once in the constructor and shared by every handler; all reads and writes of virtual
     * graphs go through it.
     */
    private final VirtualGraphRegistry mRegistry;

    public VirtualGraphHttpService(HttpServiceLoader.ServerContext context) {
        super(context);

        // The license is checked before the registry is fetched, so on a community license the
        // constructor throws IllegalStateException and the service is never built.
        final DrasatorLicense aLicense = ((Injector) context.get(KernelHttpService.KEY_INJECTOR).get()).getInstance(DrasatorLicense.class);
        if (aLicense.isCommunity()) {
            throw new IllegalStateException("Virtual Graphs are not available in Drasator Community Edition.");
        }
        mRegistry = ((Injector) context.get(KernelHttpService.KEY_INJECTOR).get()).getInstance(VirtualGraphRegistry.class);
    }

    @Nonnull
    @Override
    public String name() {
        return "Virtual Graph Service";
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public void list(final HttpServerExchange theExchange) {

        final JsonArray aNames = new JsonArray();

        // Each registered name becomes a JSON string; an empty registry yields
        // {"virtual_graphs":[]}.
        Streams.stream(mRegistry.getGraphNames()).map(JsonPrimitive::new).forEach(aNames::add);

        JsonObject aResult = new JsonObject();
        aResult.add("virtual_graphs", aNames);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    public void virtualGraphInfos(final HttpServerExchange theExchange) {
        final JsonArray infos = new JsonArray();

        // Unlike list(), each entry is a full object built by vgInfoToJsonObject rather than a
        // bare name.
        Streams.stream(mRegistry.getVirtualGraphInfos()).map(this::vgInfoToJsonObject).forEach(infos::add);

        JsonObject aResult = new JsonObject();
        aResult.add("virtual_graphs", infos);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("{name}/info")
    @Produces(MediaType.APPLICATION_JSON)
    public void virtualGraphInfo(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        // A null info is the registry's signal that no graph has this name, which the handler
        // turns into a 404.
        final VirtualGraphInfo info = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        if (info == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        JsonObject aResult = new JsonObject();
        aResult.add("info", vgInfoToJsonObject(info));

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    /**
     * Builds the shared per-graph shape {"name":..., "database":..., "available":...} used by both
     * the list and the single-graph info endpoints.
     */
    private JsonObject vgInfoToJsonObject(final VirtualGraphInfo info) {
        JsonObject jso = new JsonObject();
        jso.add("name", new JsonPrimitive(info.getName()));
        jso.add("database", new JsonPrimitive(info.getDatabase()));
        jso.add("available", new JsonPrimitive(info.isAvailable()));
        return jso;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void add(final HttpServerExchange theExchange) {
        // A null name means the name must come from the request body, and overwrite is false. 201
        // Created is sent only if addVG returns without throwing.
        addVG(theExchange, null, false);

        HttpServerExchanges.Responses.sendCreated(theExchange);
    }

    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void update(final HttpServerExchange theExchange) {
        // The path name replaces any "name" in the body, and overwrite is true. If the path
        // parameter is absent, orElse(null) falls back to the body's name.
        addVG(theExchange, HttpServerExchanges.Requests.parameter(theExchange, "name").orElse(null), true);

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @DELETE
    @Path("{name}")
    public void delete(final HttpServerExchange theExchange) {
        String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        // Existence is recorded before removal because afterwards the lookup can no longer tell
        // whether the graph was there. remove still runs for an unknown name, and the response
        // becomes 404.
        final boolean exists = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName)) != null;

        mRegistry.remove(aName);

        if (!exists) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @GET
    @Path("{name}/database")
    @Produces(MediaType.APPLICATION_JSON)
    public void getDatabase(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "name");
        final VirtualGraphInfo aInfo = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));

        if (aInfo == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
        // The database value is sent as the raw text/plain body with no JSON wrapping.
        theExchange.getResponseSender().send(aInfo.getDatabase());
    }

    @GET
    @Path("{name}/available")
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    public void available(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        final VirtualGraphInfo aInfo = mRegistry.getVirtualGraphInfo(VirtualGraph.term(aName));
        if (aInfo == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        final boolean aResult = aInfo.isAvailable();

        // The first type from the routing result's accepted list drives the format, defaulting to
        // JSON when the list is empty. For example, an Accept of text/plain yields the body
        // "true", while application/json yields {"available":true}.
        final MediaType aAccept = (MediaType) Iterables.getFirst((Iterable) theExchange.getAttachment(Router.RoutingResult.ACCEPTS), MediaType.APPLICATION_JSON_TYPE);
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

    @GET
    @Path("{name}/options")
    @Produces(MediaType.APPLICATION_JSON)
    public void getOptions(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        // A null Properties means the graph is unknown, which is distinct from a graph with no
        // options, which returns an empty object.
        final Properties aProps = mRegistry.getOptions(VirtualGraph.term(aName));
        if (aProps == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        final JsonObject aObj = new JsonObject();
        // Keys and values are stringified, so a property timeout=30 becomes
        // {"options":{"timeout":"30"}}.
        aProps.forEach((key, value) -> aObj.add(key.toString(), new JsonPrimitive(value.toString())));

        JsonObject aResult = new JsonObject();
        aResult.add("options", aObj);

        HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
    }

    @GET
    @Path("{name}/mappings")
    @Produces({"text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "application/ld+json",
               "text/n3",
               "application/trig",
               "application/x-trig",
               "application/trix",
               "application/n-quads",
               "text/x-nquads"})
    public void getMappings(final HttpServerExchange theExchange) {
        final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        final Set<Statement> aModel = mRegistry.getMappings(VirtualGraph.term(aName));
        if (aModel == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }

        // Blocking mode must be entered before getOutputStream is used for the synchronous
        // RDFWriters call below.
        theExchange.startBlocking();

        // Negotiates the serialization allowed for graph results from the request, falling back to
        // TriG when nothing matches.
        final MediaType aResultType = (MediaType) ProtocolUtils.selectResultType(theExchange, SPARQLUtil.QueryType.GRAPH).orElse(ProtocolUtils.TRIG_TYPE);

        final RDFFormat aFormat = ProtocolUtils.getRDFFormat(aResultType);

        // Chunked encoding is set because the body length is not known until the writer finishes.
        theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());
        theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.defaultMimeType());

        RDFWriters.write(theExchange.getOutputStream(), aFormat, aModel);

        // Ends the exchange explicitly once the whole model has been written to the stream.
        theExchange.endExchange();
    }

    @GET
    @Path("{name}/mappings")
    @Produces(MediaType.TEXT_PLAIN)
    public void getMappingsString(final HttpServerExchange theExchange) {
        // Shares the {name}/mappings path with getMappings and is chosen when text/plain is
        // requested; it always uses the "SMS2" syntax.
        getMappingsForSyntax(theExchange, ProtocolUtils.requiredParameter(theExchange, "name"), "SMS2");
    }

    @GET
    @Path("{name}/mappingsString/{syntax}")
    @Produces({"text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "application/ld+json",
               "text/n3",
               "application/trig",
               "application/x-trig",
               "application/trix",
               "application/n-quads",
               "text/x-nquads",
               MediaType.TEXT_PLAIN})
    public void getMappingsForSyntax(final HttpServerExchange theExchange) {
        // The syntax is optional and may be passed on as null to GetMappingsUtil.
        getMappingsForSyntax(theExchange, ProtocolUtils.requiredParameter(theExchange, "name"), ProtocolUtils.optionalParameter(theExchange, "syntax"));
    }

    private void getMappingsForSyntax(final HttpServerExchange theExchange, final String aName, final String aSyntax) {
        final String aMappingsString;
        try {
            aMappingsString = GetMappingsUtil.getMappings(mRegistry, aName, aSyntax);
        }
        catch (RuntimeException e) {
            // Security exceptions are rethrown so they propagate as such. Any other runtime
            // failure is reported as a 404 carrying the exception message.
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Error reading mappings for %s: %s", aName, e.getMessage()));
            return;
        }
        // A null result with no exception means the named graph does not exist.
        if (aMappingsString == null) {
            HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
            return;
        }
        HttpServerExchanges.Responses.contentType(theExchange, "text/plain").getResponseSender().send(aMappingsString);
        // Ends the exchange after the mapping text has been sent.
        theExchange.endExchange();
    }

    private void addVG(final HttpServerExchange theExchange, final String theName, final boolean theOverwrite) {
        final JsonObject aObj = readOptions(theExchange, theName);

        // db is null when the body has no "db" key and is passed to the registry as null.
        final String db = getJsonElementAsString(aObj, "db");

        final Properties p = new Properties();
        // Stays empty when the body has no "options", so the registry receives an empty options
        // string.
        String aOptions = "";
        if (aObj.has("options")) {
            // Each entry of the "options" object is copied into the Properties with its value read
            // as a string.
            aObj.get("options").getAsJsonObject().entrySet().stream().forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));
            final StringWriter aWriter = new StringWriter();
            try {
                // Properties.store writes properties-file text, including a comment line and a
                // timestamp line, which is what the registry receives as its options.
                p.store(aWriter, "");
            } catch (IOException e) {
                // Writing to a StringWriter does not raise IOException, so this branch is treated
                // as unreachable.
                throw new AssertionError(e);
            }
            aOptions = aWriter.toString();
        }

        String name = aObj.get("name").getAsString();
        // readOptions has already guaranteed that "name" and "mappings" are present. The mappings
        // are passed as their string form, and the overwrite flag separates create (false) from
        // update (true).
        mRegistry.add(name, db, aOptions, aObj.get("mappings").getAsString(), theOverwrite);
    }

    private static String getJsonElementAsString(final JsonObject object, final String key) {
        final JsonElement jsonElement = object.get(key);
        // Returns null for an absent key instead of throwing, which lets "db" be optional.
        return jsonElement == null ? null : jsonElement.getAsString();
    }

    private JsonObject readOptions(final HttpServerExchange theExchange, final String theName) {
        // The whole request body is read and must parse as a JSON object, otherwise the parse or
        // getAsJsonObject call fails.
        final JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
        // A name taken from the URL replaces any body value, so a PUT cannot rename a graph
        // through the body.
        if (theName != null) {
            aObj.addProperty("name", theName);
        }
        // Both checks run after the name merge, so a POST must carry "name" in the body while a
        // PUT may omit it. A missing field raises IllegalArgumentException before the registry is
        // touched.
        if (!aObj.has("name")) {
            throw new IllegalArgumentException("Missing required parameter 'name'");
        }
        if (!aObj.has("mappings")) {
            throw new IllegalArgumentException("Missing required parameter 'mappings'");
        }
        return aObj;
    }
}

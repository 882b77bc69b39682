/*
 * Exposes a POST endpoint, matcher/suggestions, that reads an RDF graph from the request body and
 * aligns source and target data source schemas. The graph's statements, the kernel from
 * KernelHttpService and the virtual graph registry go to TransformationUtils.createAlignments, and
 * the statements it returns are written back as RDF. The constructor resolves the registry once
 * from the injector held in the server context, and every request then shares it. The Swagger
 * annotations only document the endpoint for OpenAPI and do not affect how a request is handled.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.matcher.utils.TransformationUtils;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.inject.Injector;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class path "matcher" is joined with the method's "suggestions" path. The x-tagGroup
 * extension files this tag under a "Database" group in the generated API docs.
 */
@Path("matcher")
@Tag(
        name = "Matcher, aligning schemas from various data sources",
        extensions = {@Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database"))})
public class MatcherHttpService extends KernelHttpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MatcherHttpService.class);

    // Resolved once at construction and shared by every request, so each alignment runs against
    // the same registry instance.
    private final VirtualGraphRegistry mRegistry;

    // super must run first because the registry lookup below goes through the context that the
    // base class is built with.
    public MatcherHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        mRegistry = getInjector(theContext).getInstance(VirtualGraphRegistry.class);
    }

    private Injector getInjector(final HttpServiceLoader.ServerContext theContext) {
        // A context without an injector makes construction fail with a DrasatorException, so the
        // service never registers.
        return theContext.get(KEY_INJECTOR).orElseThrow(() -> new DrasatorException("Key injector not found"));
    }

    @Nonnull
    @Override
    public String name() {
        // Name under which this service is reported by the HTTP server.
        return "Matcher";
    }

    // The @Produces list declares the RDF media types the endpoint advertises. The @Operation
    // block lists the subset that is documented with examples.
    @POST
    @Path("suggestions")
    @Produces({"text/turtle",
            "application/x-turtle",
            "application/rdf+xml",
            "application/n-triples",
            "text/plain",
            "application/ld+json",
            "application/json",
            "text/n3",
            "application/trig",
            "application/x-trig",
            "application/n-quads",
            "text/x-nquads",
            "application/x-binary-rdf"})
    @Operation(summary = "Aligns the source and target data source schemas",
            requestBody = @RequestBody(ref = ""),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "aligned data source schemas",
                            content = {
                                    @Content(
                                            mediaType = "text/turtle",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),
                                    @Content(
                                            mediaType = "application/trig",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),

                                    @Content(
                                            mediaType = "application/rdf+xml",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),
                                    @Content(
                                            mediaType = "application/n-triples",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),

                                    @Content(
                                            mediaType = "application/n-quads",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),

                                    @Content(
                                            mediaType = "application/ld+json",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    ),

                                    @Content(
                                            mediaType = "application/json",
                                            examples = {@ExampleObject(name = "", ref = "")}
                                    )
                            }
                    )
            }
    )
    public void createTypeAlignments(final HttpServerExchange theExchange) throws IOException {

        // Undertow only hands out the request and response streams in blocking mode. Without this
        // call, the graph read and the RDF write below would fail.
        theExchange.startBlocking();

        // The whole body is parsed into a Set, so repeated statements in the input collapse to one
        // before alignment.
        final Set<Statement> aStatementSet = ProtocolUtils.readGraph(theExchange);

        // The alignment statements are computed from the input graph with the kernel and the
        // registry. This set is the entire response body.
        final Set<Statement> aResult = TransformationUtils.createAlignments(aStatementSet, kernel(), mRegistry);

        // The result is serialised with the default namespace prefixes.
        HttpServerExchanges.Responses.writeRDF(theExchange, Namespaces.DEFAULT, aResult);
    }
}

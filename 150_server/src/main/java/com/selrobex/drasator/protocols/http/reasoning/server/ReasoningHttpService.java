/*
 * Serves a database's reasoning endpoints over HTTP: SPARQL queries forced to run with reasoning,
 * explanations of an inferred axiom or of inconsistency, a consistency check, and export of the
 * reasoning schema. Each connection-based handler opens its own connection through
 * openReasoningConnection, which fills in a default reasoning schema when the request names none,
 * and closes it with try-with-resources before the exchange ends. The explain routes share one
 * path through explain, which turns request query parameters into explainer options via the static
 * OPTIONS table and streams proofs as JSON through the shared writer. Every transaction these
 * handlers begin themselves is rolled back in a finally block.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.protocols.http.server.SPARQLProtocol;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.inject.util.Providers;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * <p>Http service for reasoning operations</p>
 */
@Path("{db}")
@Tag(name = "Reasoning", description = "Operations for interacting with the inference engine", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database")))
public final class ReasoningHttpService extends KernelHttpService {

    // One writer instance is reused by every explain request this service object handles,
    // whichever route it came in on; it turns a ProofList into JSON on the character stream it is
    // given.
    private final JsonProofWriter mWriter = new JsonProofWriter();

    /**
     * Create a new HTTP Service using the context.
     */
    public ReasoningHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
    }

    @Nonnull
    @Override
    public String name() {
        return "Reasoning";
    }

    @Nonnull
    @Override
    public Iterable<Route> routes(@Nonnull final HttpPath thePath) {
        // The route list comes from ExtractRoutes.process run over this instance and the mount
        // path, so the endpoints follow the annotated handler methods below rather than being
        // listed by hand here.
        return ExtractRoutes.process(this, thePath);
    }

    @GET
    @Path("query/reasoning")
    @Produces({"application/sparql-results+xml",
               "application/sparql-results+json",
               "application/x-binary-rdf-results-table",
               "text/boolean",
               "text/csv",
               "text/tsv",
               "text/tab-separated-values",
               "text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "text/plain",
               "text/n3",
               "application/ld+json",
               "application/trig",
               "application/x-trig",
               "application/n-quads",
               "text/x-nquads",
               "application/x-binary-rdf"})
    @Operation(
        summary = "Perform SPARQL query with reasoning enabled",
        parameters = @Parameter(name = "query", ref = "query"),
        responses = {
            @ApiResponse(responseCode = "200", description = "Query results", content = {
                @Content (mediaType = "application/sparql-results+xml", examples = @ExampleObject(name = "SPARQL_RESULTS_XML", ref = "SPARQL_RESULTS_XML")),
                @Content (mediaType = "application/sparql-results+json", schema = @Schema(ref = "SPARQL_RESULTS_JSON")),
                @Content (mediaType = "text/csv", examples = @ExampleObject(name = "SPARQL_RESULTS_CSV", ref = "SPARQL_RESULTS_CSV")),
                @Content (mediaType = "text/tsv", examples = @ExampleObject(name = "SPARQL_RESULTS_TSV", ref = "SPARQL_RESULTS_TSV")),
                @Content (mediaType = "text/turtle", examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")),
                @Content (mediaType = "application/trig", examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")),
                @Content (mediaType = "application/rdf+xml", examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")),
                @Content (mediaType = "application/n-triples", examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")),
                @Content (mediaType = "application/n-quads", examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")),
                @Content (mediaType = "application/ld+json", schema = @Schema(ref = "GENERIC_JSONLD"))
            }),
            @ApiResponse(responseCode = "400", ref = "INVALID_QUERY"),
            @ApiResponse(responseCode = "406", description = "Accept header invalid for type of query sent"),
        }
    )
    public void queryGetWithReasoning(final HttpServerExchange theExchange) {
        // GET and POST both end in queryWithReasoning, so any change to how reasoning queries
        // behave belongs there.
        queryWithReasoning(theExchange);
    }

    @POST
    @Path("query/reasoning")
    @Produces({"application/sparql-results+xml",
               "application/sparql-results+json",
               "application/x-binary-rdf-results-table",
               "text/boolean",
               "text/csv",
               "text/tsv",
               "text/tab-separated-values",
               "text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "text/plain",
               "text/n3",
               "application/ld+json",
               "application/trig",
               "application/x-trig",
               "application/n-quads",
               "text/x-nquads",
               "application/x-binary-rdf"})
    @Operation(
        summary = "Perform SPARQL query with reasoning enabled",
        parameters = @Parameter(name = "query", ref = "query"),
        requestBody = @RequestBody(
            content = {
                @Content(mediaType = "application/sparql-query", examples = @ExampleObject(name = "SPARQL_QUERY", ref = "SPARQL_QUERY")),
                @Content(mediaType = MediaType.MULTIPART_FORM_DATA, schema = @Schema(ref = "SPARQL_QUERY"))
            }
        ),
        responses = {
            @ApiResponse(responseCode = "200", description = "Query results", content = {
                @Content (mediaType = "application/sparql-results+xml", examples = @ExampleObject(name = "SPARQL_RESULTS_XML", ref = "SPARQL_RESULTS_XML")),
                @Content (mediaType = "application/sparql-results+json", schema = @Schema(ref = "SPARQL_RESULTS_JSON")),
                @Content (mediaType = "text/csv", examples = @ExampleObject(name = "SPARQL_RESULTS_CSV", ref = "SPARQL_RESULTS_CSV")),
                @Content (mediaType = "text/tsv", examples = @ExampleObject(name = "SPARQL_RESULTS_TSV", ref = "SPARQL_RESULTS_TSV")),
                @Content (mediaType = "text/turtle", examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")),
                @Content (mediaType = "application/trig", examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")),
                @Content (mediaType = "application/rdf+xml", examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")),
                @Content (mediaType = "application/n-triples", examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")),
                @Content (mediaType = "application/n-quads", examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")),
                @Content (mediaType = "application/ld+json", schema = @Schema(ref = "GENERIC_JSONLD"))
            }),
            @ApiResponse(responseCode = "400", ref = "INVALID_QUERY"),
            @ApiResponse(responseCode = "406", description = "Accept header invalid for type of query sent"),
        }
    )
    public void queryPostWithReasoning(final HttpServerExchange theExchange) {
        // Nothing in this class reads the POST body; the whole exchange is passed on to
        // queryWithReasoning unchanged.
        queryWithReasoning(theExchange);
    }

    // Forces reasoning on by writing reasoning=true into the exchange's query parameters, then
    // hands the exchange to a fresh SPARQLProtocol built around this service's kernel. Because put
    // replaces the whole value deque, a client that sent reasoning=false still gets reasoning. The
    // parameter must be in place before executeQuery is called.
    private void queryWithReasoning(final HttpServerExchange theExchange) {
        final Deque<String> aValue = new ArrayDeque<>(1);
        aValue.add("true");
        theExchange.getQueryParameters().put("reasoning", aValue);
        new SPARQLProtocol(Providers.of(kernel()), Collections.emptySet()).executeQuery(theExchange);
    }

    @POST
    @Path("reasoning/explain")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Explain inference",
        description = "Explain how the inference engine inferred a specific piece of data",
        requestBody = @RequestBody(
            required = true,
            description = "The axiom to explain",
            content = {
                @Content(mediaType = "text/turtle", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/trig", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/rdf+xml", examples = @ExampleObject(name = "REASONING_AXIOM_RDFXML", ref = "REASONING_AXIOM_RDFXML")),
                @Content(mediaType = "application/n-triples", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/n-quads", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/ld+json", examples = @ExampleObject(name = "REASONING_AXIOM_JSONLD", ref = "REASONING_AXIOM_JSONLD")),
            }
        ),
        responses = {
            @ApiResponse(responseCode = "200", ref = "REASONING_PROOF_LIST")
        }
    )
    public void explainInference(final HttpServerExchange theExchange) throws IOException {

        // The body is parsed into an axiom first, so a malformed body is answered with 400 and a
        // JSON message before any connection is opened.
        final Axiom aExpr;
        try {
            aExpr = getExpression(theExchange);
        } catch (IOException e) {
            theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
            JsonObject aObj = new JsonObject();
            // When the IOException carries no message, a fixed fallback text is sent, so the
            // message property is never null; an exception with message x yields {"message":"x"}.
            aObj.addProperty("message", Optional.ofNullable(e.getMessage()).orElse("There was a error reading the expression."));

            HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
            // Returning here skips explain, so a bad body never opens a database connection.
            return;
        }

        explain(theExchange, aExpr);
    }

    // Order matters: the connection is opened, a transaction ensured, the reasoner view checked,
    // options built, blocking mode entered, and only then are proofs computed and written. If any
    // step throws, the exception leaves this method after the rollback and the connection close,
    // and endExchange below is not reached.
    private void explain(@Nonnull final HttpServerExchange theExchange, @Nonnull final Axiom theAxiom) throws IOException {
        try (final DatabaseConnection aConn = openReasoningConnection(theExchange)) {

            // The transaction is only opened so the explainer has one to work in. The finally
            // block always rolls it back, so nothing done here is ever committed. A request in a
            // transaction ({txid} routes) explains in that one, left as it is.
            final boolean aOwnTx = aConn.getTxId() == null;
            if (aOwnTx) {
                aConn.begin();
            }

            try {

                // as yields an empty Optional when the connection does not offer the reasoner
                // view; that case becomes a DrasatorException rather than a 200 with an empty
                // proof list.
                Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

                if (!aReasonerConn.isPresent()) {
                    throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
                }

                Options aOptions = Options.create();

                // Each OPTIONS entry copies matching query parameters, converted to the option's
                // type, into aOptions; an option whose parameter names are all absent stays unset.
                // A value that fails conversion, such as non-numeric text for the COUNT_LIMIT
                // option, throws NumberFormatException here, before any output is written.
                for (OptionMapping aMapping : OPTIONS) {
                    aMapping.map(theExchange.getQueryParameters(), aOptions);
                }

                // startBlocking must precede the getOutputStream call below, since Undertow only
                // allows stream-based writing from a handler in blocking mode.
                theExchange.startBlocking();
                HttpServerExchanges.Responses.contentType(theExchange, "application/json");

                // pass the connection's graph filter on to the explainer
                aOptions.set(Plans.GRAPH_FILTER, aConn.getConnectionProperties().get(Plans.GRAPH_FILTER));

                // For the inconsistency routes the axiom passed in is the INCONSISTENCY constant,
                // so the same explainer call serves both kinds of request.
                final Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer()
                                                                   .explain(theAxiom, aOptions);

                // The proofs are encoded with the exchange's response charset, so the charset
                // chosen for the response is the one applied to the JSON text.
                mWriter.write(new ProofList(aExplanations),
                              new OutputStreamWriter(theExchange.getOutputStream(), HttpServerExchanges.Responses.charset(theExchange)));

            }
            finally {
                if (aOwnTx) {
                    aConn.rollback();
                }
            }
        }

        // Reached only when nothing threw, and only after the try-with-resources has closed the
        // connection.
        theExchange.endExchange();
    }

    // Connection settings come from readConnection on the request; when they carry no
    // REASONING_SCHEMA, the schema named default is set, while an explicit schema is left as
    // given. The caller owns the returned connection and must close it, as every handler here
    // does. Being protected, it can be overridden by a subclass, and every handler in this class
    // then picks up the change.
    protected DatabaseConnection openReasoningConnection(final HttpServerExchange theExchange) {
        final KernelHttpService.ConnectionOptions aOptions = readConnection(theExchange);
        if (!aOptions.contains(ConnectionContext.REASONING_SCHEMA)) {
            aOptions.set(ConnectionContext.REASONING_SCHEMA, "default");
        }
        return aOptions.connect();
    }

    @POST
    @Path("reasoning/{txid}/explain")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Explain inference in transaction",
        description = "Explain how the inference engine inferred a specific piece of data",
        requestBody = @RequestBody(
            required = true,
            description = "The axiom to explain",
            content = {
                @Content(mediaType = "text/turtle", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/trig", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/rdf+xml", examples = @ExampleObject(name = "REASONING_AXIOM_RDFXML", ref = "REASONING_AXIOM_RDFXML")),
                @Content(mediaType = "application/n-triples", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/n-quads", examples = @ExampleObject(name = "REASONING_AXIOM_TTL", ref = "REASONING_AXIOM_TTL")),
                @Content(mediaType = "application/ld+json", examples = @ExampleObject(name = "REASONING_AXIOM_JSONLD", ref = "REASONING_AXIOM_JSONLD")),
            }
        ),
        responses = {
            @ApiResponse(responseCode = "200", ref = "REASONING_PROOF_LIST")
        }
    )
    public void explainInferenceInTx(final HttpServerExchange theExchange) throws IOException {
        // Delegates unchanged; the {txid} path segment is not read in this method, so whether an
        // existing transaction is used depends on the connection that explain opens and its
        // getTxId.
        explainInference(theExchange);
    }

    @GET
    @Path("reasoning/consistency")
    @Produces({"text/boolean", MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Check consistency",
        description = "Returns whether or not the data in the database are consistent with respect to the ontology",
        responses = {
            @ApiResponse(responseCode = "200", description = "Operation successful", content = {
                @Content(mediaType = "text/boolean"),
                @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "CONSISTENT"))
            }),
        }
    )
    public void isConsistent(final HttpServerExchange theExchange) throws ReasoningException {
        // Unlike explain, this handler always begins its own transaction and always rolls it back
        // in the finally block, whatever getTxId reports.
        try (final DatabaseConnection aConn = openReasoningConnection(theExchange)) {

            aConn.begin();

            try {

                final Collection<String> aList = HttpServerExchanges.Requests.parameters(theExchange, "graph-uri");

                // With no graph-uri parameter only Contexts.LOCAL is checked; otherwise each value
                // becomes an IRI and only those graphs are checked. Example: graph-uri=urn:a and
                // graph-uri=urn:b give a list of two IRIs, and LOCAL is not included unless named.
                final Collection<IRI> aGraphs = (aList.isEmpty())
                                                ? Collections.singletonList(Contexts.LOCAL)
                                                : aList.stream().map(Values::iri).collect(Collectors.toList());

                final Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

                // Starts at true, so a connection without the reasoner view reports the data as
                // consistent instead of failing as explain does.
                boolean isConsistent = true;

                if (aReasonerConn.isPresent()) {
                    isConsistent = aReasonerConn.get().isConsistent(aGraphs);
                }

                // The first media type the router accepted for this request decides the format;
                // when the attachment yields none, JSON is used.
                final MediaType aOutput = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
                                                 .findFirst()
                                                 .orElse(MediaType.APPLICATION_JSON_TYPE);

                // The JSON is built by hand: a false result gives the body { "consistent" : false
                // }, while text/boolean gets just false.
                final String aText = aOutput.isCompatible(MediaType.APPLICATION_JSON_TYPE)
                                     ? String.format("{ \"consistent\" : %s }", isConsistent)
                                     : String.valueOf(isConsistent);

                HttpServerExchanges.Responses.contentType(theExchange, aOutput);

                // The text is encoded with the response charset and sent in one call through the
                // response sender, whose default callback ends the exchange, so this handler needs
                // neither startBlocking nor endExchange.
                final byte[] resultBytes = aText.getBytes(HttpServerExchanges.Responses.charset(theExchange));
                theExchange.getResponseSender()
                           .send(ByteBuffers.wrap(resultBytes, ByteOrder.BIG_ENDIAN));
            }
            finally {
                aConn.rollback();
            }
        }
        catch (ClassCastException e) {
            // A ClassCastException from anywhere in the block is reported as a malformed message,
            // raised after the rollback and the connection close.
            throw new DrasatorException("Malformed incoming message");
        }
    }

    @GET
    @Path("reasoning/schema")
    @Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/n-quads", "text/x-nquads", "application/x-binary-rdf"})
    @Operation(
        summary = "Get reasoning schema",
        description = "Retrieve the reasoning schema in RDF of the given database",
        responses = {
            @ApiResponse(responseCode = "200", description = "Reasoning schema in RDF", content = {
                @Content(mediaType = "text/turtle", examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")),
                @Content(mediaType = "application/trig", examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")),
                @Content(mediaType = "application/rdf+xml", examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")),
                @Content(mediaType = "application/n-triples", examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")),
                @Content(mediaType = "application/n-quads", examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")),
                @Content(mediaType = "application/ld+json", schema = @Schema(ref = "GENERIC_JSONLD"))
            }),
        }
    )
    public void getReasoningSchema(final HttpServerExchange theExchange) {
        // The connection must offer the reasoner view, since get() is called on the Optional
        // directly. No transaction is begun here, so getSchema runs in whatever transaction state
        // the connection was opened with.
        try (final DatabaseConnection aConn = openReasoningConnection(theExchange)) {
            final ConnectableReasonerConnection aReasonerConn = aConn.as(ConnectableReasonerConnection.class).get();
            final Iterable<Statement> aSchema = aReasonerConn.getSchema();

            final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
            // The first accepted media type picks the format, or the N-Quads type when the router
            // recorded none; a type that RDFFormats.forMime cannot map also falls back to N-Quads.
            final RDFFormat aFormat = RDFFormats.forMime(Streams.stream(aProducesList).findFirst().orElse(ProtocolUtils.NQUADS_TYPE).toString())
                                                .orElse(RDFFormats.NQUADS);

            // Blocking mode is required before the output stream is handed to the RDF writer.
            theExchange.startBlocking();

            // The writer is bound straight to the response stream and given the connection's
            // namespaces, so prefixes defined in the database can appear in the output.
            final RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(), aFormat, WriterOptions.namespaces(aConn.getNamespaces())).get();

            // The Content-Type is the chosen format's default MIME type, not the raw Accept value,
            // so when several accepted types map to one format the response always names that
            // format's default type.
            theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.defaultMimeType());
            // Headers and status are set before any statement is written, while the response can
            // still carry them.
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked").setStatusCode(200);

            RDFWriters.write(aWriter, aSchema);
        }
        catch (ClassCastException e) {
            // Same mapping as in isConsistent: a ClassCastException becomes a malformed-message
            // error after the connection is closed.
            throw new DrasatorException("Malformed incoming message");
        }

        // Ends the exchange once the connection is closed; skipped when the block threw.
        theExchange.endExchange();
    }

    @GET
    @POST
    @Path("reasoning/explain/inconsistency")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Explain inconsistency",
        description = "Explain how, if at all, the data are inconsistent with respect to the ontology",
        responses = {
            @ApiResponse(responseCode = "200", ref = "REASONING_PROOF_LIST"),
        }
    )
    public void explainInconsistency(final HttpServerExchange theExchange) throws IOException {
        // No request body is read; the INCONSISTENCY constant is passed as the axiom, and query
        // parameters such as graph-uri still shape the explanation through OPTIONS.
        explain(theExchange, DrasatorExplainer.INCONSISTENCY);
    }

    @GET
    @POST
    @Path("reasoning/{txid}/explain/inconsistency")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(
        summary = "Explain inconsistency in transaction",
        description = "Explain how, if at all, the data are inconsistent with respect to the ontology",
        responses = {
            @ApiResponse(responseCode = "200", ref = "REASONING_PROOF_LIST"),
        }
    )
    public void explainInconsistencyInTx(final HttpServerExchange theExchange) throws IOException {
        // Same as explainInconsistency; the {txid} segment is not read in this method.
        explain(theExchange, DrasatorExplainer.INCONSISTENCY);
    }

    // The body is read synchronously, so blocking mode comes first; a read or parse failure
    // surfaces as an IOException, which explainInference turns into a 400 response.
    private Axiom getExpression(final HttpServerExchange theExchange) throws IOException {
        theExchange.startBlocking();
        return Axioms.fromStatements(ProtocolUtils.readGraph(theExchange));
    }

    // Converters from a query-parameter string to an option value. Integer.valueOf and
    // Long.valueOf throw NumberFormatException on text such as 10ms, while Boolean.valueOf gives
    // true only for true in any letter case, so yes becomes false. They sit above OPTIONS because
    // static fields initialize in textual order; placed below it, OPTIONS would capture nulls.
    private static final Function<String, Integer> MAP_INT  = Integer::valueOf;
    private static final Function<String, Long>    MAP_LONG = Long::valueOf;
    private static final Function<String, Boolean> MAP_BOOL = Boolean::valueOf;
    private static final Function<String, IRI>     MAP_URI  = Values::iri;

    // Binds one explainer option to the request parameter names that can set it, with a converter
    // from string. T is the converted element type and V the option's value type: equal for
    // singleton mappings, Collection<T> for collection mappings, and the raw Option casts in map
    // bridge that gap.
    private static class OptionMapping<T, V> {

        /**
         * Extra names followed by the option's own name, in that order, which is also the order
         * map checks them in.
         */
        private final String[]         mNames;
        private final Option<V>        mOption;
        private final Function<String, T> mFunc;
        /**
         * True when every value of a parameter is converted and set as a list; false when only the
         * first value is used.
         */
        private final boolean          mCollection;

        public OptionMapping(Option<V> theOption, Function<String, T> theFunc, boolean theCollection, String[] theExtraNames) {
            mOption = theOption;
            mFunc = theFunc;
            mCollection = theCollection;

            // the option's own name is accepted in addition to the extra names
            mNames = Arrays.copyOf(theExtraNames, theExtraNames.length + 1);
            mNames[theExtraNames.length] = theOption.toString();
        }

        /**
         * For each name in mNames that has at least one value, converts and sets the option;
         * absent or empty value lists are skipped. When several names carry values, set is called
         * once per name, and the option's own name, being last, is applied last. Example for
         * ACTIVE_GRAPHS with graph-uri values urn:a and urn:b: a list of two IRIs is set.
         */
        void map(Map<String, ? extends Collection<String>> theParams, Options theOptions) {
            for (String aName : mNames) {
                Collection<String> theValues = theParams.get(aName);
                if (theValues != null && !theValues.isEmpty()) {

                    if (mCollection) {
                        Collection<T> aResult = Lists.newArrayListWithExpectedSize(theValues.size());
                        theValues.stream()
                                 .map(mFunc::apply)
                                 .forEach(aResult::add);
                        theOptions.set((Option) mOption, aResult);
                    }
                    else {
                        // Only the first value counts; for COUNT_LIMIT sent as 5 and then 10, the
                        // option is set to 5.
                        theOptions.set((Option) mOption, mFunc.apply(Iterables.getFirst(theValues, null)));
                    }
                }
            }
        }

        /**
         * For options holding a single value, taken from the first parameter value only.
         */
        private static <T> OptionMapping<T, T> singleton(Option<T> theOption, Function<String, T> theFunc, String... theExtraNames) {
            return new OptionMapping<>(theOption, theFunc, false, theExtraNames);
        }

        /**
         * For options holding a collection; every parameter value is converted, so repeating the
         * parameter adds elements.
         */
        private static <T> OptionMapping<T, Collection<T>> collection(Option<Collection<T>> theOption, Function<String, T> theFunc, String... theExtraNames) {
            return new OptionMapping<>(theOption, theFunc, true, theExtraNames);
        }
    }

    // The explainer options a request can set. Only ACTIVE_GRAPHS has an extra name, graph-uri,
    // the same parameter isConsistent reads; the other four are matched only by their option's own
    // name. Array order sets no priority, since each entry targets a different option.
    private static final OptionMapping[] OPTIONS = new OptionMapping[] {
            OptionMapping.collection(ReasonerExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
            OptionMapping.singleton(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
            OptionMapping.singleton(ReasonerExplainerOptions.COUNT_LIMIT, MAP_INT),
            OptionMapping.singleton(ReasonerExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
            OptionMapping.singleton(ReasonerExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL)
        };
}

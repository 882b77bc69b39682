/*
 * Serves the reasoning endpoints under a database path: SPARQL queries with reasoning forced on,
 * JSON explanations of an inferred expression or of inconsistency, a consistency check, and the
 * reasoning schema as RDF. Each handler opens a database connection, views it as a
 * ConnectableReasonerConnection, and writes its answer on the Undertow exchange. Explanation
 * requests pass through explain, which builds explainer Options from query parameters through the
 * OPTIONS table and hands the proofs to the shared JsonProofWriter. Blocking mode is started on
 * the exchange before its body is read or its output stream is used.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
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

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;

/**
 * The protocols.http.server {@link HttpService} extension for the Reasoning REST API.
 */
@Path("{db}")
public final class ReasoningHttpService extends KernelHttpService {

    /**
     * To convert the reasoner explain result to JSON
     */
    private final JsonProofWriter mWriter = new JsonProofWriter();

    /**
     * Default graph list for the consistency check when no graph-uri parameter is sent; it holds
     * only the string form of Contexts.ALL and is only read afterwards.
     */
    private final static Deque<String> ALL_LIST = new ArrayDeque<>(1);

    static {
        ALL_LIST.add(Contexts.ALL.stringValue());
    }
    
    /**
     * Parsers from query-parameter text to option values: a malformed number makes valueOf throw
     * NumberFormatException, which explain does not catch, and Boolean.valueOf gives false for
     * anything other than "true" in any case.
     */
    private static final Function<String, Integer> MAP_INT = Integer::valueOf;
    private static final Function<String, Long> MAP_LONG = Long::valueOf;
    private static final Function<String, Boolean> MAP_BOOL = Boolean::valueOf;
    private static final Function<String, IRI> MAP_URI = Values::iri;

    /**
     * Mappings from query parameter names to the explainer options they set.
     */
    @SuppressWarnings("unchecked")
    private static final OptionMapping[] OPTIONS = new OptionMapping[] {
      OptionMapping.collection(ReasonerExplainerOptions.ACTIVE_GRAPHS, MAP_URI, "graph-uri"),
      OptionMapping.singleton(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS, MAP_BOOL),
      OptionMapping.singleton(ReasonerExplainerOptions.COUNT_LIMIT, MAP_INT),
      OptionMapping.singleton(ReasonerExplainerOptions.TIME_LIMIT_MS, MAP_LONG),
      OptionMapping.singleton(ReasonerExplainerOptions.MERGE_EXPLANATIONS, MAP_BOOL),
    };

    public ReasoningHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
    }

    @Override
    @Nonnull
    public String name() {
        return "Reasoning";
    }

    @Override
    @Nonnull
    public Iterable<Route> routes(@Nonnull final HttpPath thePath) {
        return ExtractRoutes.process(this, thePath);
    }

    /**
     * Implements the SPARQL query protocol for the /{db}/query/reasoning endpoint
     */
    @GET
    @POST
    @Path("query/reasoning")
    @Produces({"application/sparql-results+xml","application/sparql-results+json","application/x-binary-rdf-results-table","text/boolean","text/csv","text/tsv","text/tab-separated-values", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
    public void query(final HttpServerExchange theExchange) {
        // Replaces any client-supplied "reasoning" parameter with a single "true", so the protocol
        // handler below always sees reasoning requested.
        ArrayDeque<String> aValue = new ArrayDeque<>(1);
        aValue.add("true");
        theExchange.getQueryParameters().put("reasoning", aValue);

        // A new protocol handler is built for each request around this service's kernel.
        new SPARQLProtocol(Providers.of(kernel())).executeQuery(theExchange);
    }

    /**
     * Explain the inference result at /{db}/reasoning/explain
     */
    @POST
    @Path("reasoning/explain")
    @Produces("application/json")
    public void explainInference(final HttpServerExchange theExchange) throws IOException {
        // Only an IOException while reading the body becomes a 400 reply; other failures propagate
        // to the caller.
        Expression aExpr;
        try {
            aExpr = getExpression(theExchange);
        } catch (IOException e) {
            theExchange.setStatusCode(400);
            JsonObject aObj = new JsonObject();
            aObj.addProperty("message",
                    Optional.ofNullable(e.getMessage()).orElse("There was a error reading the expression."));
            HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
            return;
        }
        explain(theExchange, aExpr);
    }

    private void explain(HttpServerExchange theExchange, Expression theAxiom) throws IOException {
        // The connection stays open for the whole explanation, because the proofs are consumed
        // while being written inside this block.
        try (DatabaseConnection aConn = openConnection(theExchange, true, true)) {

            final Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // Without a reasoner view the request fails with an exception instead of returning an
            // empty proof list.
            if (!aReasonerConn.isPresent()) {
                throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
            }

            Options aOptions = Options.create();
            // Every mapping reads the same parameter map and writes into one Options object, in
            // array order.
            for (OptionMapping aMapping : OPTIONS) {
                aMapping.map(theExchange.getQueryParameters(), aOptions);
            }

            // Must precede getOutputStream, which needs the exchange in blocking mode.
            theExchange.startBlocking();

            HttpServerExchanges.Responses.contentType(theExchange, "application/json");

            Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(theAxiom, aOptions);
            // The writer flushes after writing, so the JSON reaches the stream before the
            // connection closes and the exchange ends.
            mWriter.write(new ProofList(aExplanations), new OutputStreamWriter(theExchange.getOutputStream(), HttpServerExchanges.Responses.charset(theExchange)));
        }
        // Reached only after the connection has been closed; if an exception escapes the block,
        // the exchange is not ended here.
        theExchange.endExchange();
    }

    /**
     * Explain the inference result, in the transaction identified by /{db}/reasoning/{txid}/explain
     */
    @POST
    @Path("reasoning/{txid}/explain")
    @Produces("application/json")
    public void explainInferenceInTx(final HttpServerExchange theExchange) throws IOException {
        // Same handling as explainInference; the exchange, including its path, is passed on
        // unchanged.
        explainInference(theExchange);
    }

    /**
     * HTTP endpoint to test the graph consistency at /{db}/reasoning/consistency
     */
    @GET
    @Path("reasoning/consistency")
    @Produces({ "text/boolean", "application/json" })
    public void isConsistent(final HttpServerExchange theExchange) throws ReasoningException {

        try (DatabaseConnection aConn = openConnection(theExchange, true, true)) {

            // Uses the graph-uri values, or Contexts.ALL when none are given; the stream is lazy,
            // so the IRI conversion runs only when it is collected below.
            final Stream<IRI> aList  = HttpServerExchanges.Requests
                    .parameters(theExchange, "graph-uri").orElse(ALL_LIST)
                    .stream()
                    .map(Values::iri);

            final Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // When the connection has no reasoner view, the answer defaults to consistent instead
            // of an error.
            boolean isConsistent = true;
            if (aReasonerConn.isPresent()) {
                isConsistent = aReasonerConn.get().isConsistent(aList.collect(Collectors.toList()));
            }

            // The first acceptable type chosen by routing decides the format; JSON is used when
            // the attachment holds none.
            MediaType aOutput = Streams.stream(theExchange.getAttachment(Router.RoutingResult.ACCEPTS))
                                       .findFirst()
                                       .orElse(MediaType.APPLICATION_JSON_TYPE);

            // Example: with a JSON-compatible type and a consistent database the body is {
            // "consistent" : true }; with text/boolean it is just true.
            final String s = aOutput.isCompatible(MediaType.APPLICATION_JSON_TYPE)
                             ? String.format("{ \"consistent\" : %s }", isConsistent)
                             : String.valueOf(isConsistent);

            HttpServerExchanges.Responses.contentType(theExchange, aOutput);
            // The response sender writes the buffer without blocking mode, so startBlocking is not
            // needed on this path.
            theExchange.getResponseSender().send(ByteBuffer.wrap(s.getBytes(HttpServerExchanges.Responses.charset(theExchange))));


        }
        catch (ClassCastException e) {
            // A ClassCastException in this block is reported as a malformed message.
            throw new DrasatorException("Malformed incoming message");
        }
    }

    /**
     * Returns the schema of the targeted database
     */
    @GET
    @Path("reasoning/schema")
    @Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain",
            "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
            "application/n-quads", "text/x-nquads"})
    public void schema(final HttpServerExchange theExchange) {

        try (final DatabaseConnection aConn = openConnection(theExchange, true, true)) {

            // Unlike explain there is no presence check: an empty Optional makes get() throw
            // NoSuchElementException, which is not caught here.
            ConnectableReasonerConnection aReasonerConn = aConn.as(ConnectableReasonerConnection.class).get();

            Iterable<Statement> aSchema = aReasonerConn.getSchema();

            final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

            // The RDF format comes from the first accepted media type and defaults to N-Quads when
            // routing supplies none.
            final RDFFormat aFormat = RDFFormats.of(Streams.stream(aProducesList)
                    .findFirst()
                    .orElse(ProtocolUtils.NQUADS_TYPE)
                    .toString());

            theExchange.startBlocking();

            // The connection's namespaces are passed so the writer can use the database's
            // prefixes.
            final RDFWriter aWriter = RDFWriters.createWriter(aFormat,
                    theExchange.getOutputStream(),
                    aConn.getNamespaces());

            // The header uses the format's default MIME type, which can differ from the exact
            // alias the client accepted, such as application/x-turtle.
            theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.getDefaultMIMEType());
            // Chunked encoding is used because the body length is unknown while statements are
            // streamed.
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked").setStatusCode(200);

            aSchema.forEach(aWriter::handleStatement);

            // Finishes the RDF document; without it the serialization may be left incomplete.
            aWriter.endRDF();

        }
        catch (ClassCastException e) {
            throw new DrasatorException("Malformed incoming message");
        }
        // Runs after the connection is closed, and only when the block completed without an
        // escaping exception.
        theExchange.endExchange();
    }

    /**
     * Endpoint to explain the current inconsistency of the data set
     */
    @GET
    @POST
    @Path("reasoning/explain/inconsistency")
    @Produces("application/json")
    public void explainInconsistency(final HttpServerExchange theExchange) throws IOException {
        // The fixed INCONSISTENCY expression takes the place of a client-supplied axiom, so no
        // request body is read.
        explain(theExchange, DrasatorExplainer.INCONSISTENCY);
    }

    /**
     * Endpoint to explain the current inconsistency of the data set, in the transaction identified by /{db}/reasoning/{txid}//explain/inconsistency
     */
    @GET
    @POST
    @Path("reasoning/{txid}//explain/inconsistency")
    @Produces("application/json")
    public void explainInconsistencyInTx(final HttpServerExchange theExchange) throws IOException {
        explain(theExchange, DrasatorExplainer.INCONSISTENCY);
    }

    /**
     * Blocking mode is needed before the body can be read; an IOException from parsing reaches
     * explainInference, which turns it into a 400.
     */
    private Expression getExpression(final HttpServerExchange theExchange) throws IOException {
        theExchange.startBlocking();
        return ExpressionFactory.fromStatements(ProtocolUtils.readGraph(theExchange));
    }

    /**
     * Binds one explainer option to one or more query-parameter names; T is the parsed type of a
     * single value, and V is either T or a Collection of T.
     */
    private static class OptionMapping<T, V> {

        /**
         * Extra names come first and the option's own name last, so when several of them are
         * present, the last one found wins.
         */
        private final String[] mNames;

        private final Option<V> mOption;

        private final Function<String, T> mFunc;

        /**
         * When true, every value of a parameter is converted and stored as a list; when false,
         * only the first value is used.
         */
        private final boolean mCollection;

        public OptionMapping(final Option<V> theOption, final Function<String, T> theFunc, boolean theCollection, final String[] theExtraNames) {
            mOption = theOption;
            mFunc = theFunc;
            mCollection = theCollection;
            // copyOf pads the array with one null slot, which is then filled with the option's
            // name; for ACTIVE_GRAPHS this gives {"graph-uri", option name}.
            mNames = Arrays.copyOf(theExtraNames, theExtraNames.length + 1);
            mNames[theExtraNames.length] = theOption.toString();
        }

        @SuppressWarnings("unchecked")
        void map(final Map<String, ? extends Collection<String>> theParams, final Options theOptions) {
            for (String aName : mNames) {
                Collection<String> theValues = theParams.get(aName);
                // Absent or empty parameters leave the option untouched, so the explainer's
                // defaults apply.
                if (theValues != null && !theValues.isEmpty()) {
                    if (mCollection) {
                        Collection<T> aResult = Lists.newArrayListWithExpectedSize(theValues.size());
                        // Each value is converted in order; a conversion failure aborts the whole
                        // request.
                        theValues.stream().map(mFunc::apply).forEach(aResult::add);
                        // The raw Option cast is needed because the compiler cannot tie V to
                        // Collection of T; the factory methods keep that pairing correct.
                        theOptions.set((Option) mOption, aResult);
                    }
                    else {
                        // Repeated values after the first are ignored; the collection is non-empty
                        // here, so getFirst never returns its null default.
                        theOptions.set((Option) mOption, mFunc.apply(Iterables.getFirst(theValues, null)));
                    }
                }
            }
        }

        /**
         * The option's value type is exactly the parsed type, so each request parameter yields one
         * value.
         */
        private static <T> OptionMapping<T, T> singleton(final Option<T> theOption, final Function<String, T> theFunc, final String... theExtraNames) {
            return new OptionMapping<>(theOption, theFunc, false, theExtraNames);
        }

        /**
         * The option holds a collection of parsed values, one per repeated parameter.
         */
        private static <T> OptionMapping<T, Collection<T>> collection(final Option<Collection<T>> theOption, final Function<String, T> theFunc, final String... theExtraNames) {
            return new OptionMapping<>(theOption, theFunc, true, theExtraNames);
        }
    }
}

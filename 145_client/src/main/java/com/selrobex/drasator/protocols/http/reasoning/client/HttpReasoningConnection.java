/*
 * Client-side reasoning operations over HTTP: consistency checks, schema export and proof
 * explanations. Each operation builds an Apache HTTP request against a path from the wrapped
 * connection's client, adds the connection's schema as a query parameter when one is set, runs the
 * request and converts the response. Explanations are lazy: explain only wraps the axiom, and the
 * POST is sent when the explainer asks for proofs. The JSON reply is turned into Proof trees by a
 * nested Gson deserializer, held in one static Gson instance that all connections share.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.AbstractReasoningConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

/**
 * Reasoning operations over HTTP. Each call sends its own request through the wrapped
 * HttpConnection's client and maps failures to DrasatorException.
 */
final class HttpReasoningConnection extends AbstractReasoningConnection implements ReasoningConnection {

    private final String consistencyURI;

    /**
     * Registering the deserializer makes fromJson with ProofList.class in toProof go through
     * ProofListDeserializer instead of reflective field mapping; Gson instances are thread-safe,
     * so one static instance serves every connection.
     */
    private static final Gson mGson = new GsonBuilder().registerTypeAdapter(ProofList.class, new ProofListDeserializer()).setPrettyPrinting().create();

    /**
     * Create a new HttpReasoningConnection which delegates operations to the provided HTTP connection.
     *
     * @param theHttpConnection
     *            the HTTP connection which operations are delegated
     */
    public HttpReasoningConnection(HttpConnection theHttpConnection) {
        super(theHttpConnection);
        // The consistency URL is resolved once here, unlike the schema and explain URLs, which are
        // built on each call; the schema is appended per request as a query parameter.
        consistencyURI = theHttpConnection.getClient().url("reasoning/consistency");
    }

    @Override
    protected HttpConnection getConnection() {
        // Narrows to the HttpConnection passed to the constructor, which gives access to
        // getClient, getSchema and getTxId.
        return (HttpConnection) super.getConnection();
    }

    public DrasatorExplainer explain(final Axiom theExpr) {
        // No request is made here; the anonymous explainer holds the axiom and contacts the server
        // only when its proofs are requested.
        return new AbstractDrasatorExplainer<Axiom>(theExpr) {
            @Override
            protected Iterable<Proof> proofs(final Axiom theExpr, final Options theOptions) throws DrasatorException {
                // The transaction id is read each time proofs are requested, not when the
                // explainer is created. An explanation therefore runs in whatever transaction is
                // open at that moment.
                // the changes of the transaction go to the server (which begins it there) before it explains in it
                getConnection().pushOutstanding();
                return executeExplain(getConnection().getTxId(), theExpr, theOptions);
            }
        };
    }

    public boolean isConsistent(Collection<IRI> theActiveGraphs) throws DrasatorException {
        // Delegates to the public executeConsistencyCheck, which builds and sends the request.
        return executeConsistencyCheck(theActiveGraphs);
    }

    @Override
    public void close() throws DrasatorException {
        super.close();
    }

    public Iterable<Statement> exportSchema() throws DrasatorException {
        // The same format sets the Accept header and drives the parser, so the reply is always
        // parsed as Turtle, whatever its Content-Type.
        RDFFormat format = RDFFormats.TURTLE;

        // the schema of the connection (its name in the connection string, e.g. `reasoning schema --show NAME`)
        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        if (getConnection().getSchema() != null) {
            aBuilder.parameter("schema", getConnection().getSchema());
        }
        HttpGet get = new HttpGet(aBuilder.uri(getConnection().getClient().url("reasoning/schema")));

        ApacheHttp.HttpRequests.accept(get, format.defaultMimeType());

        HttpResponse response = null;

        try {
            response = getConnection().getClient().execute(get);

            InputStream stream = response.getEntity().getContent();

            // The parse completes before the finally block consumes the response, so the returned
            // statements do not depend on the stream staying open.
            return RDFParsers.read(stream, format);
        }
        catch (Exception e) {
            // DrasatorException is rethrown unchanged. Anything else is wrapped once.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            // Runs on both the success and the failure path; response is still null if execute
            // itself threw.
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    public boolean executeConsistencyCheck(Collection<IRI> theActiveGraphs) throws DrasatorException {
        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        // Each graph adds another graph-uri parameter, so two graphs send two such parameters; an
        // empty collection sends none.
        for (final IRI aActiveGraph : theActiveGraphs) {
            aBuilder.parameter("graph-uri", aActiveGraph.toString());
        }
        if (getConnection().getSchema() != null) {
            aBuilder.parameter("schema", getConnection().getSchema());
        }

        final HttpGet get = new HttpGet(aBuilder.uri(consistencyURI));

        try {
            return ApacheHttp.HttpResponses.toBoolean(getConnection().getClient().execute(get));
        }
        catch (Exception e) {
            // Any failure, including one while toBoolean reads the response, is wrapped with this
            // message.
            throw Client.toDrasatorException("Error getting content in response to consistency check", e);
        }
    }

    private Iterable<Proof> executeExplain(final UUID theTxId, final Axiom theExpr, final Options theOptions) throws DrasatorException {
        // Reference comparison: only the INCONSISTENCY sentinel object itself selects the
        // inconsistency route.
        boolean aInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;

        StringBuilder uri = new StringBuilder();

        // Gives paths such as "reasoning/<txId>/explain/inconsistency", or "reasoning/explain"
        // when there is no transaction.
        // the server's routes name the transaction after "reasoning": reasoning/<txId>/explain
        uri.append("reasoning").append("/");

        if (theTxId != null) {
            uri.append(theTxId).append("/");
        }

        uri.append("explain");

        if (aInconsistency) {
            uri.append("/").append("inconsistency");
        }

        // the schema of the connection, as for the consistency check and the schema export
        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        if (getConnection().getSchema() != null) {
            aBuilder.parameter("schema", getConnection().getSchema());
        }
        HttpPost aRequest = new HttpPost(aBuilder.uri(getConnection().getClient().url(uri.toString())));

        // Asks for JSON because getExplainResult parses the reply with Gson.
        aRequest.addHeader(HttpClient.ACCEPT_JSON_HEADER);

        // The explainer's options travel as connection-string parameters added by BaseHttpClient.
        BaseHttpClient.addConnectionStringParams(aRequest, theOptions);

        // An inconsistency explanation has no axiom to send, so that POST has no body; otherwise
        // the axiom is written to Turtle in memory and sent with the Turtle MIME type.
        if (!aInconsistency) {
            final ByteArrayOutputStream aBody = new ByteArrayOutputStream();
            RDFWriters.write(aBody, RDFFormats.TURTLE, theExpr);
            aRequest.setEntity(ApacheHttp.Entities.create(new ByteArrayInputStream(aBody.toByteArray()), RDFFormats.TURTLE.defaultMimeType()));
        }

        try {
            return getExplainResult(getConnection().getClient().execute(aRequest));
        }
        finally {
            // Releases only the request body, which is null for inconsistency requests; the
            // response is released separately in getExplainResult.
            EntityUtils.consumeQuietly(aRequest.getEntity());
        }
    }

    private Iterable<Proof> getExplainResult(final HttpResponse aResponse) throws DrasatorException {
        HttpEntity aEntity = aResponse.getEntity();

        // A reply without a body is treated as an error rather than as an empty proof list.
        if (aEntity == null) {
            throw new DrasatorException("Empty response to explain inference");
        }

        try {
            try (final InputStream content = aEntity.getContent()) {
                return toProof(content);
            }
            catch (IOException e) {
                throw new DrasatorException("Error getting content in response to inference explanation.", e);
            }
        } finally {
            // Reached after the content stream is parsed and closed, and also when reading or
            // parsing fails.
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    private Iterable<Proof> toProof(final InputStream theInputStream) throws DrasatorException {
        try {
            // Decodes the reply as UTF-8, whatever charset the response headers declare.
            final JsonReader aJsonReader = new JsonReader(new InputStreamReader(theInputStream, "UTF-8"));

            // Every failure, including JSON syntax errors and exceptions rethrown by the
            // deserializer, becomes a DrasatorException below.
            return mGson.fromJson(aJsonReader, ProofList.class);
        }
        catch (Exception e) {
            throw new DrasatorException("Error getting content in response to inference explanation", e);
        }
    }

    /**
     * Expects an object with a proofs array; each node carries a Turtle expression, a status
     * naming a ProofType constant, and optional children, namedGraphs and alternate fields.
     */
    private static class ProofListDeserializer implements JsonDeserializer<ProofList> {

        @Override
        public ProofList deserialize(final JsonElement theJsonProof, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
            // A missing proofs field yields an empty ProofList; a body that is not a JSON object
            // fails in getAsJsonObject.
            return new ProofList(toProofNodes(theJsonProof.getAsJsonObject().get("proofs")));
        }

        Iterable<Proof> toProofNodes(final JsonElement theJsonNodes) {
            // Null means the field was absent; a present value that is not an array throws from
            // getAsJsonArray.
            final JsonArray aJsonNodes = theJsonNodes != null ? theJsonNodes.getAsJsonArray() : null;

            final List<Proof> aProofNodes = Lists.newArrayList();

            if (aJsonNodes != null) {
                for (final JsonElement aJsonNode : aJsonNodes) {
                    aProofNodes.add(toProofNode(aJsonNode));
                }
            }

            return aProofNodes;
        }

        Iterable<IRI> toResources(final JsonElement theJsonNodes) {
            final List<IRI> aProofNodes = Lists.newArrayList();

            if (theJsonNodes != null) {
                JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();

                for (final JsonElement aJsonNode : aJsonNodes) {
                    // Each entry must be a JSON string and is passed to Values.iri as it stands.
                    final String aResource = aJsonNode.getAsString();
                    aProofNodes.add(Values.iri(aResource));
                }
            }

            return aProofNodes;
        }

        Proof toProofNode(final JsonElement theJsonNode) {
            final JsonObject aJsonObject = theJsonNode.getAsJsonObject();

            try {
                // expression and status are required: if either is absent, get returns null and
                // the call throws, which ends up as a DrasatorException in toProof.
                final Axiom aExpression = toExpression(aJsonObject.get("expression").getAsString());

                // valueOf needs the exact constant name; an unknown or differently cased status
                // throws IllegalArgumentException.
                final ProofType aStatus = ProofType.valueOf(aJsonObject.get("status").getAsString());

                final Iterable<Proof> aChildren = toProofNodes(aJsonObject.get("children"));

                final Iterable<IRI> aNamedGraphs = toResources(aJsonObject.get("namedGraphs"));

                // The alternate is parsed by this same method, so alternates can chain to any
                // depth, just as children recurse through toProofNodes.
                final Proof aAlternate = aJsonObject.has("alternate") ? toProofNode(aJsonObject.get("alternate")) : null;

                return Proofs.newProof(aExpression, aStatus, aChildren, aNamedGraphs, aAlternate);
            }
            catch (Exception e) {
                // Checked exceptions from toExpression are wrapped as unchecked because
                // deserialize cannot declare them; runtime exceptions pass through unchanged.
                throw Throwables.propagate(e);
            }
        }

        Axiom toExpression(final String theTurtleStr) throws IOException {
            // The expression text is a Turtle document, encoded as UTF-8 and parsed as a whole.
            final Set<Statement> aGraph = RDFParsers.read(new ByteArrayInputStream(theTurtleStr.getBytes("UTF-8")), RDFFormats.TURTLE);

            // A text that parses to no statements gives a null expression instead of an error.
            return aGraph.isEmpty() ? null : Axioms.fromStatements(aGraph);
        }
    }
}

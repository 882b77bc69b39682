package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ReasoningAPIUtils;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;

/**
 * <p>HTTP/S implementation of the {@link ReasoningConnection} interface</p>
 *
 */
final class HttpReasoningConnection extends DelegatingConnection implements ReasoningConnection{

    /**
     * The underlying URI for the reasoning consistency queries
     */
    private final URI consistencyURI;

    /**
     * An internal Gson parsing instance
     */
    private static final Gson mGson;

    static {
        // One shared instance is used for every parse. Registering ProofListDeserializer means
        // fromJson(..., ProofList.class) always goes through the custom reader below, not through
        // Gson's reflection.
        mGson = new GsonBuilder().registerTypeAdapter(ProofList.class, new ProofListDeserializer()).setPrettyPrinting().create();
    }

    /**
     * Create a new HttpReasoningConnection with the specified connection
     * @param theHttpConnection The connection
     */
    public HttpReasoningConnection(HttpConnection theHttpConnection) {
        super(theHttpConnection);

        // The consistency endpoint is resolved once, against the client this connection was
        // created with.
        consistencyURI = theHttpConnection.getClient().uri("reasoning/consistency");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HttpConnection getConnection() {
        return (HttpConnection) super.getConnection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explain(final Statement theStmt) {
        return explain(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explain(Expression theExpr) {
        return new AbstractDrasatorExplainer<Expression>(theExpr) {
            @Override
            protected Iterable<Proof> proofs(Expression theExpr, Options theOptions) throws DrasatorException {
                // The transaction id is read each time proofs are requested, not when explain() is
                // called. The request therefore runs in whatever transaction the connection holds
                // at that moment.
                return executeExplain(getConnection().getContext().getTx(), theExpr, theOptions);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorExplainer explainInconsistency() {
        return explain(DrasatorExplainer.INCONSISTENCY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSatisfiable(org.openrdf.model.URI theClass) throws DrasatorException {
        return !(Boolean) ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<org.openrdf.model.URI> getClasses() throws DrasatorException {
        // The variable name passed to the query builder must equal the binding name read back by
        // toURICollection, here "class". Otherwise no URIs are collected.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<org.openrdf.model.URI> getUnsatisfiableClasses() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<org.openrdf.model.URI> getObjectProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<org.openrdf.model.URI> getDataProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConsistent() throws DrasatorException {
        // ContextSets.ALL is passed as the active graph set.
        return isConsistent(ContextSets.ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConsistent(final Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
        return executeConsistencyCheck(theActiveGraphs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws DrasatorException{
        super.close();
    }

    /**
     * Execute a consistency check with the given active graphs
     * @param theActiveGraphs Collection of active graphs
     * @return Consistency
     * @throws DrasatorException
     */
    public boolean executeConsistencyCheck(final Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {

        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();

        for (final org.openrdf.model.URI aActiveGraph : theActiveGraphs) {
            // Each active graph adds one repeated "graph-uri" parameter. An empty collection sends
            // the request with no graph parameter.
            aBuilder.parameter("graph-uri", aActiveGraph.toString());
        }

        final HttpGet aHttpGet = BaseHttpClient.get(aBuilder.uri(consistencyURI), getConnection().getContext().getOptions());

        try {
            final HttpResponse aResponse = getConnection().getClient().execute(getConnection().getContext(), aHttpGet, "consistency check");
            return ApacheHttp.Entities.toBoolean(aResponse.getEntity());
        }
        catch (Exception e) {
            // Every failure, including unchecked ones and a response body that cannot be read as a
            // boolean, surfaces as DrasatorException.
            throw SPECClientUtil.toDrasatorException("Error getting content in response to consistency check", e);
        }
    }

    /**
     * Execute an explain request.
     *
     * @param theTxId The transaction id, or null if there is none
     * @param theExpr The expression
     * @param theOptions The options
     * @return An iterable set of proofs
     * @throws DrasatorException
     */
    private Iterable<Proof> executeExplain(final UUID theTxId, final Expression theExpr, final Options theOptions)  throws DrasatorException {
        // This is a reference comparison. Only the DrasatorExplainer.INCONSISTENCY constant itself
        // selects the inconsistency endpoint. An equal but distinct expression is sent as an
        // ordinary explain request.
        final boolean aInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;
        final StringBuilder uri = new StringBuilder();
        if (theTxId != null) {
            // A transaction id prefixes the path, giving "<txid>/reasoning/explain" or
            // "<txid>/reasoning/explain/inconsistency". Without one, the path starts at
            // "reasoning".
            uri.append(theTxId).append("/");
        }

        uri.append("reasoning")
                .append("/")
                .append("explain");

        if (aInconsistency) {
            uri.append("/")
                    .append("inconsistency");
        }

        final HttpPost aRequest = BaseHttpClient.post(getConnection().getClient().uri(uri.toString()),
                                                      Options.combine(theOptions, getConnection().getContext().getOptions()));
        // The response body must be JSON, because toProof parses it with Gson.
        aRequest.addHeader(HttpClient.ACCEPT_JSON_HEADER);
        if (!aInconsistency) {
            // The inconsistency request has no body. Any other expression is streamed to the
            // server as its graph serialized in Turtle.
            aRequest.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(new MemoryStatementSource(theExpr.graph()).iteration(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));
        }

        try {
            return getExplainResult(getConnection().getClient().execute(getConnection().getContext(), aRequest, "explain reasoning"));
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
        finally {
            // This runs on success and on failure, releasing the request body. The response is
            // released separately in getExplainResult.
            EntityUtils.consumeQuietly(aRequest.getEntity());
        }
    }

    /**
     * Get the proofs from the explain response
     * @param aResponse
     * @return The proof iterable
     * @throws DrasatorException
     */
    private Iterable<Proof> getExplainResult(final HttpResponse aResponse) throws DrasatorException {
        final HttpEntity aEntity = aResponse.getEntity();

        if (aEntity == null) {
            throw new DrasatorException("Empty response to explain inference");
        }

        try {

            final InputStream content = aEntity.getContent();

            try {
                // The deserializer builds the whole proof list in memory. The returned Iterable
                // therefore stays usable after the stream is closed here.
                return toProof(content);
            }
            finally {
                content.close();
            }
        }
        catch (IOException e) {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
            throw new DrasatorException("Error getting content in response to inference explanation.", e);
        }
        finally {
            // The response is always released, whether parsing succeeded or threw.
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    /**
     * Convert the input stream into an iterable of proofs
     * @param theInputStream
     * @return The proofs
     * @throws DrasatorException
     */
    private Iterable<Proof> toProof(InputStream theInputStream) throws DrasatorException {
        try {
            // The response bytes are always decoded as UTF-8.
            final JsonReader aJsonReader = new JsonReader(new InputStreamReader(theInputStream, "UTF-8"));
            return mGson.fromJson(aJsonReader, ProofList.class);
        }
        catch (Exception e) {
            // This catches any failure, including the unchecked exceptions rethrown by
            // ProofListDeserializer.toProofNode. All of them reach the caller as DrasatorException.
            throw new DrasatorException("Error getting content in response to inference explanation", e);
        }

    }

    /**
     * A class for performing Deserialization of JSON proofs
     */
    private static class ProofListDeserializer implements JsonDeserializer<ProofList> {

        /**
         * {@inheritDoc}
         */
        @Override
        public ProofList deserialize(JsonElement theJsonProof, Type theType, JsonDeserializationContext theContext) throws JsonParseException {
            // The top level must be a JSON object, otherwise getAsJsonObject throws. A missing
            // "proofs" key yields an empty ProofList.
            return new ProofList(toProofNodes(theJsonProof.getAsJsonObject().get("proofs")));
        }

        /**
         * Convert the set of json proofs to ProofNodes
         * @param theJsonNodes The json proofs
         * @return The proof nodes
         */
        Iterable<Proof> toProofNodes(final JsonElement theJsonNodes) {
            final List<Proof> aProofNodes = Lists.newArrayList();
            // An absent key arrives here as null and gives an empty list rather than an error. The
            // same applies to "children".
            if (theJsonNodes != null) {
                final JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();
                for (JsonElement aJsonNode : aJsonNodes) {
                    aProofNodes.add(toProofNode(aJsonNode));
                }
            }
            return aProofNodes;
        }

        /**
         * Convert the set of json names to a set of URIs
         * @param theJsonNodes The json names
         * @return The URIs
         */
        Iterable<org.openrdf.model.URI> toResources(final JsonElement theJsonNodes) {
            final List<org.openrdf.model.URI> aProofNodes = Lists.newArrayList();

            if (theJsonNodes != null) {
                final JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();
                for (JsonElement aJsonNode : aJsonNodes) {
                    // Every entry must be a JSON string holding a URI.
                    final String aResource = aJsonNode.getAsString();
                    aProofNodes.add(Values.uri(aResource));

                }
            }

            return aProofNodes;
        }

        /**
         * Convert the json proof to a {@link Proof}
         * @param theJsonNode
         * @return The proof
         */
        Proof toProofNode(final JsonElement theJsonNode) {
            final JsonObject aJsonObject = theJsonNode.getAsJsonObject();
            try {
                // "expression" is required; without it, get returns null and the call fails.
                // Turtle that parses to no statements gives a null expression.
                final Expression aExpression = toExpression(aJsonObject.get("expression").getAsString());
                // The status text must match a ProofType constant name exactly. Otherwise valueOf
                // throws IllegalArgumentException.
                final ProofType aStatus = ProofType.valueOf(aJsonObject.get("status").getAsString());
                final Iterable<Proof> aChildren = toProofNodes(aJsonObject.get("children"));
                final Iterable<org.openrdf.model.URI> aNamedGraphs = toResources(aJsonObject.get("namedGraphs"));
                // Alternates are parsed recursively, so a proof can carry a chain of alternates,
                // each with its own children.
                final Proof aAlternate = aJsonObject.has("alternate") ? toProofNode(aJsonObject.get("alternate")) : null;
                return Proofs.newProof(aExpression,
                                                      aStatus,
                                                      aChildren,
                                                      aNamedGraphs,
                                                      aAlternate);
            }
            catch (Exception e) {
                // Checked parse errors from toExpression are wrapped in a RuntimeException,
                // because deserialize may only throw unchecked exceptions.
                throw Throwables.propagate(e);
            }
        }

        /**
         * Convert the turtle string to an {@link Expression}
         * @param theTurtleStr
         * @return The Expression
         * @throws IOException
         * @throws RDFParseException
         */
        Expression toExpression(final String theTurtleStr) throws IOException, RDFParseException {
            final Graph aGraph = GraphIO.readGraph(new StringReader(theTurtleStr), RDFFormat.TURTLE);
            // An empty graph maps to null instead of an empty Expression.
            return aGraph.isEmpty() ? null : ExpressionFactory.fromGraph(aGraph);
        }
    }

    /**
     * Write the explanationRequest to a json object
     * @param theRequest The request
     * @return The json object
     */
    public static JsonObject toJson(final ExplanationRequest theRequest) {
        try {
            final JsonObject aJsonNode = new JsonObject();
            final StringWriter aStringWriter = new StringWriter();
            String aExpressionStr = null;

            if (theRequest.getExpression() != null) {
                Rio.write(theRequest.getExpression(), aStringWriter, RDFFormat.TURTLE);
                aStringWriter.flush();
                aExpressionStr = aStringWriter.toString();
            }

            // When the request has no expression, this stores a JSON null under "expression".
            aJsonNode.addProperty("expression", aExpressionStr);
            // The options are stored as a JSON string nested inside the object, not as a JSON
            // object. fromJson reads them back with getAsString, so both sides must keep this
            // form.
            aJsonNode.addProperty("options", new Gson().toJson(theRequest.getOptions()));

            return aJsonNode;
        }
        catch (Exception e) { throw Throwables.propagate(e);}
    }

    /**
     * Convert the ExplanationRequest from a json object
     * @param theObj The json object
     * @return The ExplanationRequest
     */
    public static ExplanationRequest fromJson(JsonObject theObj) {
        try {
            final Expression aExpression = theObj.get("expression").isJsonNull() ? null : toExpression(theObj.get("expression").getAsString());
            // The value is the nested JSON string written by toJson, parsed a second time into
            // Options.
            final Options aOptions = new Gson().fromJson(theObj.get("options").getAsString(), Options.class);

            return new ExplanationRequest(aExpression, aOptions);
        }
        catch(Exception e) {
            throw Throwables.propagate(e);
        }
    }
    /**
     * Read an expression from the turtle string.
     * @param theTurtleStr
     * @return The Expression
     * @throws IOException
     * @throws RDFParseException
     */
    private static Expression toExpression(final String theTurtleStr) throws IOException, RDFParseException {
        final Graph aGraph = GraphIO.readGraph(new StringReader(theTurtleStr), RDFFormat.TURTLE);
        return aGraph.isEmpty() ? null : ExpressionFactory.fromGraph(aGraph);
    }
}

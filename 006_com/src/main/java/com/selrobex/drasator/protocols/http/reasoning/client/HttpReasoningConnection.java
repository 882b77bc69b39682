/*
 * Carries reasoning requests over HTTP for a delegating connection. Consistency checks go out as a
 * GET with one graph-uri parameter per active graph and read back a boolean. Explanations go out
 * as a POST whose Turtle body is the expression's graph, and the JSON reply is turned into a proof
 * tree by a Gson deserializer. Satisfiability and the class and property listings are answered by
 * queries run through the connection's own ask and select. The static toJson and fromJson convert
 * an explanation request to and from a JSON object that holds Turtle text.
 */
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
 * An implementation of {@link ReasoningConnection} that speaks HTTP wire protocol
 */
final class HttpReasoningConnection extends DelegatingConnection implements ReasoningConnection {

	/**
	 * Resolved once in the constructor against the client's base URI; the graph parameters are
	 * added to it on each call.
	 */
	private final URI consistencyURI;

	/**
	 * Shared by every instance; the registered deserializer is what turns a reply's "proofs" array
	 * into a ProofList.
	 */
	private static final Gson mGson = new GsonBuilder()
			.registerTypeAdapter(ProofList.class, new ProofListDeserializer())
			.setPrettyPrinting()
			.create();

	public HttpReasoningConnection(HttpConnection theHttpConnection) {
		super(theHttpConnection);
        // The consistency endpoint is fixed per connection, unlike the explain path, which is
        // rebuilt on each request because it may carry a transaction id.
        consistencyURI = theHttpConnection.getClient().uri("reasoning/consistency");
	}

	@Override
	protected HttpConnection getConnection() {
		// The cast holds because the constructor only takes an HttpConnection.
		return (HttpConnection) super.getConnection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrasatorExplainer explain(Statement theStmt) {
		// A single statement is wrapped as a one-statement graph expression, so it takes the same
		// explain path as any other expression.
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
				// The transaction id and the options are read from the context each time proofs
				// are asked for, not when the explainer is created.
				return executeExplain(getConnection().getContext().getTx(), theExpr, theOptions);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrasatorExplainer explainInconsistency() {
		// INCONSISTENCY is a sentinel that executeExplain recognises by identity; it switches the
		// request to the inconsistency endpoint and sends no body.
		return explain(DrasatorExplainer.INCONSISTENCY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSatisfiable(final org.openrdf.model.URI theClass)
			                   throws DrasatorException {
		// The answer is the negation of the ask, so the query has to be true exactly when the
		// class is unsatisfiable.
		return !ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<org.openrdf.model.URI> getClasses()
			       throws DrasatorException {
		// The same variable name goes to the query builder and to the extractor; the two must
		// match, or the result column is not found.
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<org.openrdf.model.URI> getUnsatisfiableClasses()
			                    throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<org.openrdf.model.URI> getObjectProperties()
			                    throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<org.openrdf.model.URI> getDataProperties()
				           throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConsistent() throws DrasatorException {
		// ContextSets.ALL is passed on as the active graphs, and each of its members becomes one
		// graph-uri parameter.
		return isConsistent(ContextSets.ALL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConsistent(Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
		return executeConsistencyCheck(theActiveGraphs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws DrasatorException {
		super.close();
	}

	/**
	 * Each graph adds a repeated graph-uri parameter, so two graphs give two parameters with the
	 * same name, and an empty collection sends none.
	 */
	public boolean executeConsistencyCheck(Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        for (final org.openrdf.model.URI aActiveGraph : theActiveGraphs) {
            aBuilder.parameter("graph-uri", aActiveGraph.toString());
        }

        final HttpGet get = BaseHttpClient.get(aBuilder.uri(consistencyURI), getConnection().getContext().getOptions());
		try {
            final HttpResponse response = getConnection().getClient().execute(getConnection().getContext(), get, "consistency check");
			return ApacheHttp.Entities.toBoolean(response.getEntity());
		}
		catch (Exception e) {
			// Any failure, including a body that cannot be read as a boolean, is reported as a
			// DrasatorException.
			throw SPECClientUtil.toDrasatorException("Error getting content in response to consistency check", e);
		}
	}

	private Iterable<Proof> executeExplain(UUID theTxId, Expression theExpr, Options theOptions) throws DrasatorException {

		// The comparison is by reference, so only the sentinel object itself selects the
		// inconsistency endpoint, not an equal expression.
		boolean aInconsistency = (theExpr == DrasatorExplainer.INCONSISTENCY);

		// With a transaction id, an ordinary expression goes to "<id>/reasoning/explain". With no
		// id and the sentinel, the path is "reasoning/explain/inconsistency".
		StringBuilder uri = new StringBuilder();
		if (theTxId != null) {
			uri.append(theTxId).append("/");
		}
		uri.append("reasoning").append("/").append("explain");
		if (aInconsistency) {
			uri.append("/").append("inconsistency");
		}

		HttpPost aRequest = BaseHttpClient.post(getConnection().getClient().uri(uri.toString()), Options.combine(theOptions, getConnection().getContext().getOptions()));
		// Asks for JSON, because getExplainResult parses the body with Gson.
		aRequest.addHeader(HttpClient.ACCEPT_JSON_HEADER);

		if (!aInconsistency) {
			// The expression's graph is streamed as Turtle and labelled with Turtle's default MIME
			// type.
			aRequest.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(new MemoryStatementSource(theExpr.graph()).iteration(), RDFFormat.TURTLE), RDFFormat.TURTLE.getDefaultMIMEType()));
		}

		try {
			return getExplainResult(getConnection().getClient().execute(getConnection().getContext(), aRequest, "explain reasoning"));
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
		finally {
			// The request entity is released whether the call succeeded or failed.
			EntityUtils.consumeQuietly(aRequest.getEntity());
		}
	}

	/**
	 * A response with no entity is an error. The content stream is closed once parsing ends, and
	 * the response is consumed in the finally block on every path.
	 */
	private Iterable<Proof> getExplainResult(HttpResponse aResponse) throws DrasatorException {
		HttpEntity aEntity = aResponse.getEntity();
		if (aEntity == null) {
			throw new DrasatorException("Empty response to explain inference");
		}

		try {
			InputStream content = aEntity.getContent();

			final Iterable<Proof> aProofs;
			try {
				aProofs = toProof(content);
			}
			finally {
				content.close();
			}

			return aProofs;
		}
		catch (IOException e) {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
			throw new DrasatorException("Error getting content in response to inference explanation.", e);
		}
		finally {
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
		}
	}

	private Iterable<Proof> toProof(InputStream theInputStream) throws DrasatorException {
    	try {
			// The body is decoded as UTF-8 whatever charset the response declares.
			JsonReader aJsonReader  = new JsonReader(new InputStreamReader(theInputStream, "UTF-8"));

			return mGson.fromJson(aJsonReader, ProofList.class);
    	}
    	catch (Exception e) {
    		// This also catches the unchecked exceptions that toProofNode uses to carry parse
    		// errors out of Gson.
    		throw new DrasatorException("Error getting content in response to inference explanation", e);
    	}
    }

	/**
	 * Expects the reply's root to be an object. If its "proofs" key is missing, the result is an
	 * empty ProofList.
	 */
	private static class ProofListDeserializer implements JsonDeserializer<ProofList> {
		@Override
		public ProofList deserialize(JsonElement theJsonProof, Type theType, JsonDeserializationContext theContext)
				throws JsonParseException {
			return new ProofList(toProofNodes(theJsonProof.getAsJsonObject()
			                                              .get("proofs")));
		}

		Iterable<Proof> toProofNodes(JsonElement theJsonNodes) {
			// A missing key arrives as null and gives an empty list, so leaf proofs need no
			// "children".
			JsonArray aJsonNodes = theJsonNodes == null ? null : theJsonNodes.getAsJsonArray();

			List<Proof> aProofNodes = Lists.newArrayList();
			if (aJsonNodes != null) {
				for (JsonElement aJsonNode : aJsonNodes) {
					aProofNodes.add(toProofNode(aJsonNode));
				}
			}

			return aProofNodes;
		}

		/**
		 * Every element must be a string, and each one is made into a URI in order.
		 */
		Iterable<org.openrdf.model.URI> toResources(JsonElement theJsonNodes) {
			List<org.openrdf.model.URI> aProofNodes = Lists.newArrayList();
			if (theJsonNodes != null) {
				JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();

				for (final JsonElement aJsonNode : aJsonNodes) {
					String aResource = aJsonNode.getAsString();

					aProofNodes.add(Values.uri(aResource));
				}
			}

			return aProofNodes;
		}

		/**
		 * "expression" and "status" are required. The status text must equal the name of a
		 * ProofType constant. "children" and "namedGraphs" are optional, and "alternate" is parsed
		 * recursively only when the key is present.
		 */
		Proof toProofNode(JsonElement theJsonNode) {
			final JsonObject aJsonObject = theJsonNode.getAsJsonObject();

			try {
				final Expression aExpression = toExpression(aJsonObject.get("expression").getAsString());
				final ProofType aStatus = ProofType.valueOf(aJsonObject.get("status").getAsString());
				final Iterable<Proof> aChildren = toProofNodes(aJsonObject.get("children"));
				final Iterable<org.openrdf.model.URI> aNamedGraphs = toResources(aJsonObject.get("namedGraphs"));
				final Proof aAlternate = aJsonObject.has("alternate") ? toProofNode(aJsonObject.get("alternate")) : null;

				return Proofs.newProof(aExpression, aStatus, aChildren, aNamedGraphs, aAlternate);
			}
			catch (Exception e) {
				// Checked Turtle parse errors are rethrown unchecked so they can pass through
				// Gson; toProof turns them into a DrasatorException.
				throw Throwables.propagate(e);
			}
		}

		Expression toExpression(String theTurtleStr) throws IOException, RDFParseException {
			final Graph aGraph = GraphIO.readGraph(new StringReader(theTurtleStr), RDFFormat.TURTLE);

			// Turtle that parses to no statements yields a null expression rather than an empty
			// one.
			return aGraph.isEmpty() ? null : ExpressionFactory.fromGraph(aGraph);
		}
	}

	/**
	 * Serialize an {@link com.selrobex.drasator.protocols.reasoning.ExplanationRequest} into a json object
	 * @param theRequest an explanation request
	 * @return a json object representation of the request
	 */
	public static JsonObject toJson(ExplanationRequest theRequest) {
		// A null expression is written as a JSON null. The options are serialized to a JSON string
		// and stored as a string property, not as a nested object.
		try {
			JsonObject aJsonNode = new JsonObject();
			StringWriter aStringWriter = new StringWriter();

			String aExpressionStr = null;
			if (theRequest.getExpression() != null) {
				Rio.write(theRequest.getExpression(), aStringWriter, RDFFormat.TURTLE);
				aStringWriter.flush();
				aExpressionStr = aStringWriter.toString();
			}

			aJsonNode.addProperty("expression", aExpressionStr);
			aJsonNode.addProperty("options", new Gson().toJson(theRequest.getOptions()));

			return aJsonNode;
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Parse a json representation of an explanation request
	 * @param theObj an explanation request
	 * @return parsed {@link com.selrobex.drasator.protocols.reasoning.ExplanationRequest}
	 */
	public static ExplanationRequest fromJson(JsonObject theObj) {
		try {
			// "expression" holds Turtle text, or a JSON null, the forms that toJson writes.
			final Expression aExpression = theObj.get("expression").isJsonNull() ? null : toExpression(theObj.get("expression").getAsString());
			// Mirrors toJson: the options property is a string holding JSON, which is parsed a
			// second time.
			final Options aOptions = new Gson().fromJson(theObj.get("options").getAsString(), Options.class);

			return new ExplanationRequest(aExpression, aOptions);
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	private static Expression toExpression(String theTurtleStr) throws IOException, RDFParseException {
		final Graph aGraph = GraphIO.readGraph(new StringReader(theTurtleStr), RDFFormat.TURTLE);

		return aGraph.isEmpty() ? null : ExpressionFactory.fromGraph(aGraph);
	}
}

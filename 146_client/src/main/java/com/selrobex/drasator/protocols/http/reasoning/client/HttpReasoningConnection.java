/*
 * Adapts an HTTP connection into a reasoning connection. Class, property and satisfiability
 * queries go through the inherited ask and select calls, while consistency checks and explanations
 * are sent as HTTP requests to reasoning paths under the server's base address. Both explanation
 * requests pass their response to getExplainResult. It decodes the JSON body through one shared
 * Gson instance, whose registered Proof deserializer walks the node tree recursively and turns
 * each node's Turtle text into an expression.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.common.openrdf.Graphs;
import com.selrobex.common.openrdf.OpenRdfIO;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.HttpClientAPIUtil;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.reasoning.ReasoningAPIUtils;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofNode;
import com.selrobex.drasator.reasoning.ProofNodeStatus;
import com.selrobex.drasator.reasoning.Proofs;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

final class HttpReasoningConnection extends DelegatingConnection implements ReasoningConnection {

	/**
	 * Fixed once at construction with no transaction segment, unlike the explain addresses, which
	 * are rebuilt per call with the current transaction id.
	 */
	private final URI consistencyURI;
	
	public HttpReasoningConnection(final HttpConnection theHttpConnection) {
		super(theHttpConnection);

		// For example, a base ending in "db/" gives "db/reasoning/consistency".
		consistencyURI = URI.create(theHttpConnection.getApi().getBaseWithSlash() + "reasoning" + "/" + "consistency");
	}

	@Override
	protected HttpConnection getConnection() {
		// The constructor only hands an HttpConnection to the superclass, and this cast relies on
		// that.
		return (HttpConnection)super.getConnection();
	}

	@Override
	public Proof explain(Statement theStmt) throws DrasatorException {
		// Wraps the single statement in a one-statement graph so it follows the same expression
		// path as the general explain call.
		return explain(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
	}

	@Override
	public Proof explain(Expression theExpr) throws DrasatorException {
		// The connection's current transaction id picks the address; a null id leaves the
		// transaction segment out.
		return executeExplainInference(getConnection().getTxId(), theExpr);
	}

	@Override
	public Proof explainInconsistency() throws DrasatorException {
		return explainInconsistency(ContextSets.ALL);
	}

	@Override
	public Proof explainInconsistency(Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
		return executeExplainInconsistency(getConnection().getTxId(), theActiveGraphs);
	}

	@Override
	public boolean isSatisfiable(org.openrdf.model.URI theClass) throws DrasatorException {
		// The result negates the ask query's answer, so that query must be true exactly when the
		// class is unsatisfiable.
		return !ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
	}

	@Override
	public Collection<org.openrdf.model.URI> getClasses() throws DrasatorException {
		// The binding name given to the query builder must match the one used to read the results.
		// Here both are "class", and the property methods below both use "property".
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
	}

	@Override
	public Collection<org.openrdf.model.URI> getUnsatisfiableClasses() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
	}

	@Override
	public Collection<org.openrdf.model.URI> getObjectProperties() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
	}

	@Override
	public Collection<org.openrdf.model.URI> getDataProperties() throws DrasatorException {
		return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
	}

	@Override
	public boolean isConsistent() throws DrasatorException {
		return isConsistent(ContextSets.ALL);
	}

	@Override
	public boolean isConsistent(final Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
		return executeConsistencyCheck(theActiveGraphs);
	}

	@Override
	public void close() throws DrasatorException {
		super.close();
	}

	/**
	 * Static and shared by every connection. The registered ProofDeserializer is what
	 * fromJson(..., Proof.class) in toProof runs.
	 */
	private static final Gson mGson = new GsonBuilder()
			.registerTypeAdapter(Proof.class, new ProofDeserializer())
			.create();

	public boolean executeConsistencyCheck(final Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {

		List<NameValuePair> aParams = Lists.newArrayList();

		// Each active graph becomes its own repeated graph-uri parameter, so an empty collection
		// sends the request with no graph parameters.
		for (org.openrdf.model.URI aActiveGraph : theActiveGraphs) {
			aParams.add(new BasicNameValuePair("graph-uri", aActiveGraph.toString()));
		}

		HttpGet get = new HttpGet(HttpClientAPIUtil.uri(consistencyURI.toString(), aParams));

		HttpResponse response = getConnection().getApi().execute(get, "consistency check");

		HttpEntity entity = response.getEntity();

		if (entity == null) {
			throw new DrasatorException("Empty response to consistency check");
		}

		try {
			// Boolean.valueOf yields true only for the text "true" in any letter case. Any other
			// body, including "true" followed by a newline, yields false rather than an error.
			return Boolean.valueOf(EntityUtils.toString(entity, Charsets.UTF_8));
		}
		catch (IOException e) {
			throw new DrasatorException("Error getting content in response to consistency check", e);
		}
	}

	public Proof executeExplainInference(final UUID theTxId, final Expression theExpr) throws DrasatorException {
		// With a null id this is base + "reasoning/explain"; with an id it is base + id +
		// "/reasoning/explain".
		URI uri = URI.create(getConnection().getApi().getBaseWithSlash() + (theTxId == null ? "" : theTxId.toString() + "/") + "reasoning" + "/" + "explain");

		HttpPost aMethod = new HttpPost(uri);

		BasicHttpEntity entity = new BasicHttpEntity();

		// The request body is produced by iterating the expression's graph as Turtle while it is
		// sent, rather than being built into a string first.
		entity.setContent(new StatementIterationInputStream(new MemoryStatementSource(theExpr.graph()).iteration(), RDFFormat.TURTLE));
		entity.setContentType(RDFFormat.TURTLE.getDefaultMIMEType());

		aMethod.setEntity(entity);
		// JSON is requested because getExplainResult only knows how to parse a JSON proof.
		aMethod.addHeader(HttpClientAPIUtil.ACCEPT_JSON_HEADER);

		HttpResponse aResponse = getConnection().getApi().execute(aMethod, "explain inference");

		return getExplainResult(aResponse);
	}

	public Proof executeExplainInconsistency(final UUID theTxId, final Collection<org.openrdf.model.URI> theActiveGraphs) throws DrasatorException {
		// Forms base + optional "id/" + "reasoning/explain/inconsistency", and the active graphs
		// are then added as graph-uri parameters.
		String uri = getConnection().getApi().getBaseWithSlash() + (theTxId == null ? "" : theTxId.toString() + "/") + "reasoning" + "/" + "explain" + "/" + "inconsistency";

		List<NameValuePair> aParams = Lists.newArrayList();

		for (org.openrdf.model.URI aActiveGraph : theActiveGraphs) {
			aParams.add(new BasicNameValuePair("graph-uri", aActiveGraph.toString()));
		}

		HttpGet aMethod = new HttpGet(HttpClientAPIUtil.uri(uri, aParams));

		aMethod.addHeader(HttpClientAPIUtil.ACCEPT_JSON_HEADER);

		HttpResponse aResponse = getConnection().getApi().execute(aMethod, "explain inconsistency");

		return getExplainResult(aResponse);
	}

	private Proof getExplainResult(HttpResponse aResponse) throws DrasatorException {
		HttpEntity aEntity = aResponse.getEntity();

		if (aEntity == null) {
			throw new DrasatorException("Empty response to explain inference");
		}

		try {
			// The stream is closed after parsing. The finally block consumes the entity on both
			// success and failure, and the catch consumes it once more before rethrowing.
			InputStream content = aEntity.getContent();
			Proof aProof = toProof(content);
			content.close();
			return aProof;
		}
		catch (IOException e) {
			HttpClientAPIUtil.consumeEntity(aEntity);
			throw new DrasatorException("Error getting content in response to inference explanation.", e);
		}
		finally {
			HttpClientAPIUtil.consumeEntity(aEntity);
		}
	}

	/**
	 * Any exception from decoding, including unchecked ones raised inside ProofDeserializer,
	 * reaches the caller as a DrasatorException.
	 */
	private Proof toProof(InputStream theInputStream) throws DrasatorException {

		try {
			// The body is always decoded as UTF-8, whatever charset the response declares.
			JsonReader aJsonReader = new JsonReader(new InputStreamReader(theInputStream, "UTF-8"));

			return mGson.fromJson(aJsonReader, Proof.class);
		}
		catch (Exception e) {
			throw new DrasatorException("Error getting content in response to inference explanation", e);
		}
	}

	private static class ProofDeserializer implements JsonDeserializer<Proof> {

		@Override
		public Proof deserialize(final JsonElement theJsonProof, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
			// Only the root object's "children" array is read, and any other root fields are
			// ignored. A root that is not a JSON object makes getAsJsonObject throw.
			return Proofs.forNodes(toProofNodes(theJsonProof.getAsJsonObject().get("children")));
		}

		Iterable<ProofNode> toProofNodes(JsonElement theJsonNodes) {
			// getAsJsonArray throws if the element is not an array. The LinkedHashSet keeps the
			// server's order while dropping nodes that compare equal.
			JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();

			Set<ProofNode> aProofNodes = Sets.newLinkedHashSet();

			if (aJsonNodes != null) {
				for (JsonElement aJsonNode : aJsonNodes) {
					aProofNodes.add(toProofNode(aJsonNode));
				}
			}

			return aProofNodes;
		}

		ProofNode toProofNode(JsonElement theJsonNode) {

			JsonObject aJsonObject = theJsonNode.getAsJsonObject();

			try {
				// Each node needs an "expression" string and a "status" that exactly names a
				// ProofNodeStatus constant; valueOf throws IllegalArgumentException for any other
				// name.
				Expression aExpression = toExpression(aJsonObject.get("expression").getAsString());
				ProofNodeStatus aStatus = ProofNodeStatus.valueOf(aJsonObject.get("status").getAsString());

				// Recursion happens here: each node's own "children" array is decoded the same
				// way, so nesting depth follows the JSON.
				return Proofs.newNode(aExpression, aStatus, toProofNodes(aJsonObject.get("children")));
			}
			catch (Exception e) {
				// Checked Turtle read errors are rethrown unchecked so they can pass through
				// Gson's deserializer interface. toProof then turns them into a DrasatorException.
				throw Throwables.propagate(e);
			}
		}

		Expression toExpression(String theTurtleStr) throws IOException, RDFParseException {
			Graph aGraph = OpenRdfIO.readGraph(new StringReader(theTurtleStr), RDFFormat.TURTLE);

			// A Turtle string that parses to no statements gives a null expression for that node
			// instead of an empty one.
			return aGraph.isEmpty() ? null : ExpressionFactory.fromGraph(aGraph);
		}
	}
}

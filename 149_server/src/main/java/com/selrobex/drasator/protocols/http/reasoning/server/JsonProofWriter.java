/*
 * Turns a list of proofs into pretty-printed JSON. One Gson instance carries three serializers.
 * The list serializer wraps the proofs in a "proofs" array. The proof serializer writes each
 * node's status, Turtle expression, children, named graphs and alternate, and URIs become plain
 * strings. Nested proofs go back through the serialization context, so the same proof serializer
 * handles every level of the tree.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;

import org.openrdf.model.URI;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * <p>Writes proof output to JSON</p>
 *
 */
final class JsonProofWriter {

	/**
	 * Built once per writer. The registered adapters send ProofList, Proof and URI values to the
	 * serializers below instead of Gson's reflective output.
	 */
	private final Gson mGson = new GsonBuilder()
			.setPrettyPrinting()
			.registerTypeAdapter(ProofList.class, new ProofListSerializer())
			.registerTypeAdapter(Proof.class, new ProofSerializer())
			.registerTypeAdapter(URI.class, new ResourceSerializer())
			.create();

	void write(ProofList theProofs, Writer theWriter) throws IOException {
		// The whole document is built as a string before anything reaches the writer, so a
		// serialization failure leaves the writer untouched.
		String aJson = mGson.toJson(theProofs, ProofList.class);
		theWriter.write(aJson);
	}

	private static <T> JsonArray toJsonArray(Iterable<T> theElements, Class<T> theType, JsonSerializationContext theContext) {
		JsonArray aJsonNodes = new JsonArray();
		for (T aElement : theElements) {
			// Serializing through the context with an explicit type makes Gson pick the adapter
			// registered for that type. For example, Proof.class sends each child back into
			// ProofSerializer.
			aJsonNodes.add(theContext.<T>serialize(aElement, theType));
		}
		return aJsonNodes;
	}

	/**
	 * <p>Serializes a {@link ProofList} to JSON</p>
	 *
	 */
	private static class ProofListSerializer implements JsonSerializer<ProofList> {

		public JsonElement serialize(ProofList theProofList, Type theType, JsonSerializationContext theContext) {
			JsonObject aJsonProof = new JsonObject();

			aJsonProof.add("proofs", toJsonArray(theProofList, Proof.class, theContext));

			return aJsonProof;
		}
	}

	/**
	 * <p>Serializes a {@link Proof} to JSON</p>
	 *
	 */
	@SuppressWarnings({"ThrowableResultIgnored"})
	private static class ProofSerializer implements JsonSerializer<Proof> {

		public JsonElement serialize(Proof theProofNode, Type theType, JsonSerializationContext theContext) {
			JsonObject aJsonNode = new JsonObject();

			aJsonNode.addProperty("status", theProofNode.getType().toString());

			// the expression is written as a Turtle string
			StringWriter aStringWriter = new StringWriter();
			// Stays null when the proof has no expression, and addProperty then stores a JSON null
			// under "expression".
			String aExpressionStr = null;
			try {
				Expression aExpr = theProofNode.getExpression();

				if (aExpr != null) {
					Rio.write(aExpr, aStringWriter, RDFFormat.TURTLE);
					aStringWriter.flush();
					aExpressionStr = aStringWriter.toString();
					aStringWriter.close();
				}
			}
			catch (Exception e) {
				Throwables.propagate(e);
			}

			aJsonNode.addProperty("expression", aExpressionStr);

			aJsonNode.add("children", toJsonArray(theProofNode.getChildren(), Proof.class, theContext));

			aJsonNode.add("namedGraphs", toJsonArray(theProofNode.getNamedGraphs(), URI.class, theContext));

			// A missing alternate serializes to JSON null, so the "alternate" key is present in
			// every proof object.
			aJsonNode.add("alternate", theContext.<Proof>serialize(theProofNode.getAlternate(), Proof.class));

			return aJsonNode;
		}
	}

	private static class ResourceSerializer implements JsonSerializer<URI> {

		public JsonElement serialize(URI theURI, Type theType, JsonSerializationContext theContext) {
			return new JsonPrimitive(theURI.stringValue());
		}
	}
}

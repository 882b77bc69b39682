/*
 * Turns a ProofList into pretty-printed JSON text with one Gson instance that has three custom
 * serializers. The ProofList serializer wraps the proofs in an object under "proofs". Each Proof
 * becomes an object holding its status, its expression written as Turtle text, its children and
 * alternate serialized again as Proof, and its named graphs as IRI strings. toJsonArray hands each
 * element back to the Gson context, so nested proofs pass through the same Proof serializer. write
 * builds the whole text before anything reaches the writer, then flushes the writer but leaves it
 * open.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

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
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * <p>Writes out a {@link ProofList} as JSON.
 * <br>
 **/
final class JsonProofWriter {

	/**
	 * GSON
	 */
	private final Gson mGson = new GsonBuilder()
	                                               .registerTypeAdapter(ProofList.class, new ProofListSerializer())
	                                               .registerTypeAdapter(Proof.class, new ProofSerializer())
	                                               .registerTypeAdapter(IRI.class, new ResourceSerializer())
	                                               .setPrettyPrinting()
	                                               .create();

	/**
	 * Write out the {@link ProofList}.  Note, this method does NOT close the writer.
	 * @param theProofs
	 * @param theWriter
	 */
	void write(final ProofList theProofs, final Writer theWriter) throws IOException {
		// The whole tree becomes one string first, so a failure during serialization happens
		// before any text reaches the writer.
		String aJson = mGson.toJson(theProofs, ProofList.class);
		theWriter.write(aJson);
		theWriter.flush();
	}

	/**
	 * Each element is serialized with the declared type rather than its runtime type, so Gson
	 * picks the adapter registered for that type; an empty iterable yields an empty array.
	 */
	private static <T> JsonArray toJsonArray(final Iterable<T> theElements, final Class<T> theType, final JsonSerializationContext theContext) {
		JsonArray aJsonNodes = new JsonArray();
		for (T aElement : theElements) {
			aJsonNodes.add(theContext.serialize(aElement, theType));
		}

		return aJsonNodes;
	}

	/**
	 * GSon serializer for {@link ProofList}
	 */
	private static class ProofListSerializer implements JsonSerializer<ProofList> {
		@Override
		public JsonElement serialize(final ProofList theProofList, final Type theType, final JsonSerializationContext theContext) {
			JsonObject aJsonProof = new JsonObject();
			aJsonProof.add("proofs", toJsonArray(theProofList, Proof.class, theContext));
			return aJsonProof;
		}
	}

	/**
	 * GSon serializer for {@link Proof}
	 */
	private static class ProofSerializer implements JsonSerializer<Proof> {

		@Override
		public JsonElement serialize(final Proof theProofNode, final Type theType, final JsonSerializationContext theContext) {
			JsonObject aJsonNode = new JsonObject();

			// The status is whatever the proof type's toString returns.
			aJsonNode.addProperty("status", theProofNode.getType().toString());

			// write out the expression as turtle
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// This stays null when the proof has no expression, so "expression" then gets no
			// Turtle text.
			String aExpressionStr = null;
			try {
				Axiom aExpr = theProofNode.getExpression();
				if (aExpr != null) {
					RDFWriters.write(aOut, RDFFormats.TURTLE, aExpr);
					aOut.flush();
					aExpressionStr = aOut.toString();
					aOut.close();
				}
			}
			catch (Exception e) {
				// Throwables.propagate rethrows unchecked exceptions and errors as they are and
				// wraps checked ones in a RuntimeException, so a failed Turtle write aborts the
				// whole serialization.
				Throwables.propagate(e);
			}

			aJsonNode.addProperty("expression", aExpressionStr);
			aJsonNode.add("children", toJsonArray(theProofNode.getChildren(), Proof.class, theContext));
			aJsonNode.add("namedGraphs", toJsonArray(theProofNode.getNamedGraphs(), IRI.class, theContext));
			// The alternate proof is serialized through the same Proof serializer, which makes
			// alternates recursive just like children.
			aJsonNode.add("alternate", theContext.serialize(theProofNode.getAlternate(), Proof.class));

			return aJsonNode;
		}
	}

	/**
	 * GSon serializer for {@link IRI}
	 */
	private static class ResourceSerializer implements JsonSerializer<IRI> {

		@Override
		public JsonElement serialize(final IRI theURI, final Type theType, final JsonSerializationContext theContext) {
			// An IRI is written as a bare JSON string of its toString form, not as an object.
			return new JsonPrimitive(theURI.toString());
		}
	}
}

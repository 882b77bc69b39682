/*
 * Deserializes a JSON proof document with Gson into a ProofList. The top-level "proofs" array is
 * read element by element; each element is an object whose "expression" holds a Turtle string,
 * whose "status" names a ProofType, and whose optional "children", "namedGraphs" and "alternate"
 * fields are read recursively. Each node becomes a Proof through Proofs.newProof, so nested
 * children and alternate chains become a tree. Any failure while building a node surfaces as an
 * unchecked exception.
 */
package com.selrobex.drasator.reasoning;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

public class ProofReader implements JsonDeserializer<ProofList> {

	public ProofReader() {
	}

	@Override
	public ProofList deserialize(final JsonElement theJsonProof, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
		// A missing "proofs" member gives null from get, which toProofNodes turns into an empty
		// list.
		return new ProofList(toProofNodes(theJsonProof.getAsJsonObject().get("proofs")));
	}

	Iterable<Proof> toProofNodes(final JsonElement theJsonNodes) {
		// An absent member yields an empty list rather than an error.
		JsonArray aJsonNodes = theJsonNodes == null ? null : theJsonNodes.getAsJsonArray();

		List<Proof> aProofNodes = Lists.newArrayList();

		if (aJsonNodes != null) {
			for (JsonElement aJsonNode :  aJsonNodes) {
				aProofNodes.add(toProofNode(aJsonNode));
			}
		}

		return aProofNodes;
	}

	Iterable<IRI> toResources(final JsonElement theJsonNodes) {
		List<IRI> aProofNodes = Lists.newArrayList();

		if (theJsonNodes != null) {
			JsonArray aJsonNodes = theJsonNodes.getAsJsonArray();

			for (JsonElement aJsonNode :  aJsonNodes) {
				// Each array entry must be a JSON string and is taken as an IRI.
				String aResource = aJsonNode.getAsString();
				aProofNodes.add(Values.iri(aResource));
			}
		}

		return aProofNodes;
	}

	Proof toProofNode(final JsonElement theJsonNode) {
		JsonObject aJsonObject = theJsonNode.getAsJsonObject();
		try {
			// "expression" and "status" are required; if either is absent, get returns null and
			// the call on it throws, and that exception is rethrown below.
			Axiom aExpression = toExpression(aJsonObject.get("expression").getAsString());
			// ProofType.valueOf throws IllegalArgumentException for a status name it does not
			// know.
			ProofType aStatus = ProofType.valueOf(aJsonObject.get("status").getAsString());
			Iterable<Proof> aChildren = toProofNodes(aJsonObject.get("children"));
			Iterable<IRI> aNamedGraphs = toResources(aJsonObject.get("namedGraphs"));
			// Alternates nest recursively, so a chain of alternate objects becomes a linked chain
			// of proofs.
			Proof aAlternate = aJsonObject.has("alternate") ? toProofNode(aJsonObject.get("alternate")) : null;

			return Proofs.newProof(aExpression, aStatus, aChildren, aNamedGraphs, aAlternate);

		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones,
			// such as IOException from Turtle parsing, in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	Axiom toExpression(final String theTurtleStr) throws IOException {
		// The Turtle text is encoded as UTF-8 bytes and then parsed into a set of statements.
		Set<Statement> aGraph = RDFParsers.read(
                new ByteArrayInputStream(theTurtleStr.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE);

		// An empty Turtle string parses to no statements, and that gives a null expression instead
		// of an empty axiom.
		return aGraph.isEmpty() ? null : Axioms.fromStatements(aGraph);
	}
}

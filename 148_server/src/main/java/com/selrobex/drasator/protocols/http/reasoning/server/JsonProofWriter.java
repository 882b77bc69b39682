/*
 * Turns a list of reasoning proofs into pretty-printed JSON text and writes it to a character
 * stream. The constructor registers three Gson serializers. write hands the whole list to Gson,
 * which calls ProofListSerializer. That serializer passes each proof back through the context, so
 * ProofSerializer handles it and recurses into children and the alternate proof, while IRIs go
 * through ResourceSerializer as plain strings. Each proof's expression is embedded as Turtle text.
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

import org.openrdf.model.IRI;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

final class JsonProofWriter {
    private final Gson mGson;

    JsonProofWriter() {
        mGson = new GsonBuilder()
                .registerTypeAdapter(ProofList.class, new ProofListSerializer())
                .registerTypeAdapter(Proof.class, new ProofSerializer())
                .registerTypeAdapter(IRI.class, new ResourceSerializer())
                .setPrettyPrinting()
                .create();
    }

    /**
     * The whole JSON document is built in memory before anything is written; the writer is flushed
     * but not closed, so the caller still owns it.
     */
    void write(ProofList theProofs, Writer theWriter) throws IOException {
        String aJson = mGson.toJson(theProofs, ProofList.class);
        theWriter.write(aJson);
        theWriter.flush();
    }

    /**
     * Serializing with the declared type makes Gson pick the serializer registered for that type;
     * an empty iterable yields an empty array.
     */
    private static <T> JsonArray toJsonArray(Iterable<T> theElements, Class<T> theType, JsonSerializationContext theContext) {
        JsonArray aJsonNodes = new JsonArray();
        for (T aElement : theElements) {
            aJsonNodes.add(theContext.serialize(aElement, theType));
        }
        return aJsonNodes;
    }

    private static class ProofListSerializer implements JsonSerializer<ProofList> {
        @Override
        public JsonElement serialize(ProofList theProofList, Type theType, JsonSerializationContext theContext) {
            JsonObject aJsonProof = new JsonObject();
            // Resulting shape: {"proofs": [ ...one object per proof... ]}.
            aJsonProof.add("proofs", toJsonArray(theProofList, Proof.class, theContext));
            return aJsonProof;
        }
    }

    private static class ProofSerializer implements JsonSerializer<Proof> {
        @Override
        public JsonElement serialize(Proof theProofNode, Type theType, JsonSerializationContext theContext) {
            JsonObject aJsonNode = new JsonObject();
            aJsonNode.addProperty("status", theProofNode.getType().toString());
            StringWriter aStringWriter = new StringWriter();
            // Stays null when the proof has no expression, so the "expression" property is set to
            // a JSON null.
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
                // Guava rethrows runtime exceptions and errors as they are and wraps checked ones
                // in a RuntimeException, aborting the whole serialization.
                Throwables.propagate(e);
            }
            aJsonNode.addProperty("expression", aExpressionStr);
            // Children are Proofs too, so this serializer recurses through the whole proof tree.
            aJsonNode.add("children", toJsonArray(theProofNode.getChildren(), Proof.class, theContext));
            aJsonNode.add("namedGraphs", toJsonArray(theProofNode.getNamedGraphs(), IRI.class, theContext));
            // The context turns a null alternate into a JSON null.
            aJsonNode.add("alternate", theContext.serialize(theProofNode.getAlternate(), Proof.class));
            return aJsonNode;
        }
    }

    private static class ResourceSerializer implements JsonSerializer<IRI> {
        @Override
        public JsonElement serialize(IRI theURI, Type theType, JsonSerializationContext theContext){
            // IRIs are written as bare strings rather than nested objects.
            return new JsonPrimitive(theURI.stringValue());
        }
    }
}

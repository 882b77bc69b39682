/*
 * Registers Jackson serializers and deserializers that turn GraphIRI and GraphBNode identifiers
 * into JSON and back for GraphSON. The public overrides of each class hand off to a private static
 * helper. They pass the TypeSerializer or TypeDeserializer only when Jackson is writing or reading
 * type information, and null otherwise. With typing on, a value becomes an object holding "@class"
 * with the Java class name and "@value" with its toString text; with typing off, it becomes a bare
 * string. Reading accepts either form and rebuilds the identifier through Ids.
 */
package com.selrobex.drasator.gremlin.structure.io.graphson;

import com.selrobex.drasator.graph.ids.GraphBNode;
import com.selrobex.drasator.graph.ids.GraphIRI;
import com.selrobex.drasator.graph.ids.Ids;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson module named drasator-graphson; the four classes below only take effect for these two
 * types once this module is registered on a mapper.
 */
public class DrasatorGraphSONModule extends SimpleModule {
	public DrasatorGraphSONModule() {
		super("drasator-graphson");
		addSerializer(GraphIRI.class, new GraphIRIJacksonSerializer());
		addDeserializer(GraphIRI.class, new GraphIRIJacksonDeserializer());

		addSerializer(GraphBNode.class, new GraphBNodeJacksonSerializer());
		addDeserializer(GraphBNode.class, new GraphBNodeJacksonDeserializer());
	}

	/**
	 * Both overrides funnel into ser, so typed and untyped output differ only in whether a
	 * TypeSerializer arrives.
	 */
	static class GraphIRIJacksonSerializer extends StdSerializer<GraphIRI> {
		GraphIRIJacksonSerializer() {
			super(GraphIRI.class);
		}

		@Override
		public void serialize(GraphIRI theIRI, JsonGenerator theJsonGenerator, SerializerProvider theSerializerProvider) throws IOException {
			ser(theIRI, theJsonGenerator, null);
		}

		@Override
		public void serializeWithType(GraphIRI theIRI, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
			ser(theIRI, jsonGenerator, typeSerializer);
		}

		private static void ser(GraphIRI theIRI, JsonGenerator theJsonGenerator, TypeSerializer theTypeSerializer) throws IOException {
			if (theTypeSerializer != null) {
				// if types are on, this then cannot be a value type, since we need to explicitly include the type information.
				theJsonGenerator.writeStartObject();
				theJsonGenerator.writeStringField("@class", GraphIRI.class.getName());
				theJsonGenerator.writeObjectField("@value", theIRI.toString());
				theJsonGenerator.writeEndObject();
			}
			else {
				theJsonGenerator.writeString(theIRI.toString());
			}
		}
	}

	static class GraphIRIJacksonDeserializer extends StdDeserializer<GraphIRI> {
		protected GraphIRIJacksonDeserializer() {
			super(GraphIRI.class);
		}

		@Override
		public GraphIRI deserialize(JsonParser theJsonParser, DeserializationContext theDeserializationContext) throws IOException {
			return des(theJsonParser, null);
		}

		@Override
		public GraphIRI deserializeWithType(JsonParser theJsonParser, DeserializationContext theDeserializationContext, TypeDeserializer theTypeDeserializer) throws IOException {
			return des(theJsonParser, theTypeDeserializer);
		}

		private static GraphIRI des(JsonParser theJsonParser, TypeDeserializer theTypeDeserializer) throws IOException {
			String aIriStr;
			if ("@value".equals(theJsonParser.getCurrentName())) {
				theJsonParser.nextToken();
				aIriStr = theJsonParser.getText();
			}
			else {
				aIriStr = theJsonParser.readValueAs(String.class);
			}

			return Ids.iri(aIriStr);
		}
	}

	static class GraphBNodeJacksonSerializer extends StdSerializer<GraphBNode> {
		GraphBNodeJacksonSerializer() {
			super(GraphBNode.class);
		}

		@Override
		public void serialize(GraphBNode theGraphBNode, JsonGenerator theJsonGenerator, SerializerProvider theSerializerProvider) throws IOException {
			ser(theGraphBNode, theJsonGenerator, null);
		}

		@Override
		public void serializeWithType(GraphBNode theGraphBNode, JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
			ser(theGraphBNode, jsonGenerator, typeSerializer);
		}

		private static void ser(GraphBNode theGraphBNode, JsonGenerator theJsonGenerator, TypeSerializer theTypeSerializer) throws IOException {
			if (theTypeSerializer != null) {
				// if types are on, this then cannot be a value type, since we need to explicitly include the type information.
				theJsonGenerator.writeStartObject();
				theJsonGenerator.writeStringField("@class", GraphBNode.class.getName());
				theJsonGenerator.writeObjectField("@value", theGraphBNode.toString());
				theJsonGenerator.writeEndObject();
			}
			else {
				theJsonGenerator.writeString(theGraphBNode.toString());
			}
		}
	}

	static class GraphBNodeJacksonDeserializer extends StdDeserializer<GraphBNode> {
		protected GraphBNodeJacksonDeserializer() {
			super(GraphBNode.class);
		}

		@Override
		public GraphBNode deserialize(JsonParser theJsonParser, DeserializationContext theDeserializationContext) throws IOException {
			return des(theJsonParser, null);
		}

		@Override
		public GraphBNode deserializeWithType(JsonParser theJsonParser, DeserializationContext theDeserializationContext, TypeDeserializer theTypeDeserializer) throws IOException {
			return des(theJsonParser, theTypeDeserializer);
		}

		private static GraphBNode des(JsonParser theJsonParser, TypeDeserializer theTypeDeserializer) throws IOException {
			String aBNodeStr;
			if ("@value".equals(theJsonParser.getCurrentName())) {
				theJsonParser.nextToken();
				aBNodeStr = theJsonParser.getText();
			}
			else {
				aBNodeStr = theJsonParser.readValueAs(String.class);
			}

			return Ids.bnode(aBNodeStr);
		}
	}
}

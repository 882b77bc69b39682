package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONMapper;
import org.apache.tinkerpop.shaded.jackson.core.JsonParser;
import org.apache.tinkerpop.shaded.jackson.core.type.TypeReference;
import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper;

/**
 * Parser for GraphSON format
 */
public class GraphSONRDFParser implements RDFParser {

	// Context the statements are placed in
	private IRI mContext;

	/**
	 * This runs once at class load; the field holds the format returned by the registration.
	 */
	public static final RDFFormat GRAPHSON_FORMAT = RDFFormats.register("GraphSON",
																		Values.iri("http://www.w3.org/ns/formats/GraphSON_RDF"),
																		ImmutableList.of("application/graph+json"),
																		ImmutableList.of("graphson"));

	private static final TypeReference<Map<String, Object>> mMapTypeReference = new TypeReference<Map<String, Object>>() {
	};

	private final ObjectMapper mMapper;

	private RDFTripleCreator mTripleCreator;

	/**
	 * Creates a new parser
	 */
	public GraphSONRDFParser() {
		this(GraphSONMapper.build().create(), Contexts.DEFAULT);
	}

	/**
	 * Creates a new parser wrapping the given mapper
	 *
	 * @param mapper the GraphSON mapper
	 */
	public GraphSONRDFParser(GraphSONMapper mapper) {
		this(mapper, Contexts.DEFAULT);
	}

	/**
	 * Creates a new parser wrapping the given mapper
	 */
	public GraphSONRDFParser(GraphSONMapper mapper, IRI theContext) {
		mMapper = mapper.createMapper();
		// Jackson will not close input sources it did not open, so the caller keeps ownership of
		// any stream it hands to this mapper.
		mMapper.getFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
		mContext = theContext;

		// The context is captured here; every statement this parser emits goes into it.
		mTripleCreator = new RDFTripleCreator(PropertyGraphSchema.ontology(), mContext);
	}

	@Nonnull
	@Override
	public RDFFormat format() {
		return GRAPHSON_FORMAT;
	}

	@Override
	public void parse(@Nonnull InputStream theInputStream, @Nonnull RDFHandler theRDFHandler, @Nonnull Options theOptions) throws IOException {

		// The 16384-character buffer (1 << 14) decodes the input as UTF-8.
		final BufferedReader aReader = new BufferedReader(new InputStreamReader(theInputStream, StandardCharsets.UTF_8), 1 << 14);

		// start() runs before any line and end() only after all lines. An IOException on a line is
		// rethrown unchecked, which stops the stream before end() is called.
		theRDFHandler.start();
		aReader.lines()
			   .forEach(line -> {
				   try {
					   // Each line is one self-contained JSON vertex with its outgoing edges, so
					   // no state carries over between lines.
					   processVertex(line, theRDFHandler);
				   } catch (IOException e) {
					   throw new UncheckedIOException(e);
				   }
			   });

		theRDFHandler.end();
	}

	/**
	 * Generate the RDF statements for this vertex (and edges for it).
	 *
	 * @param theLine GraphSON data for a vertex (and edges)
	 * @param theHandler Handler for the processed RDF statements
	 */
	public IRI processVertex(String theLine, RDFHandler theHandler) throws IOException {
		final Map<String, Object> aVertexData = mMapper.readValue(theLine, mMapTypeReference);
		final IRI aVertexIRI = processStarGraphVertex(aVertexData, theHandler);

		// Only outE is read; inE data is ignored, so each edge yields statements only from its
		// source vertex's line.
		if (aVertexData.containsKey("outE")) {
			processEdges(aVertexIRI, aVertexData, theHandler);
		}

		return aVertexIRI;
	}

	/**
	 * Process the outgoing edges for the vertex.
	 * 
	 * @param theVertexIRI The vertex for which the outgoing edges should be processed.
	 * @param theVertexData The vertex JSON data
	 */
	@SuppressWarnings("all")
	private void processEdges(IRI theVertexIRI, Map<String, Object> theVertexData, RDFHandler theHandler) {
		// outE maps each edge label to the list of edges with that label; a value of another shape
		// fails with ClassCastException.
		final Map<String, List<Map<String, Object>>> aEdgeDatas = (Map<String, List<Map<String, Object>>>)theVertexData.get("outE");

		if (aEdgeDatas == null) {
			return;
		}

		for (Map.Entry<String, List<Map<String, Object>>> edgeData : aEdgeDatas.entrySet()) {
			for (Map<String, Object> inner : edgeData.getValue()) {
				final Object aInVertexId = inner.get("inV");
				// The target IRI is derived from the id alone, so the target vertex need not have
				// been parsed yet.
				final IRI aInVertexIRI = mTripleCreator.createElementIRI(aInVertexId);

				// Add edge to graph
				final Resource aEdgeID = mTripleCreator.createOutEdgeStatement(theVertexIRI, edgeData.getKey(), aInVertexIRI, theHandler);

				// Attach properties to edge, if any exist
				if (inner.containsKey("properties")) {

					// Edge properties form a flat key-to-value map, unlike vertex properties,
					// which map each key to a list.
					Map<String,Object> aEdgeProperties = (Map<String,Object>)inner.get("properties");

					for (Map.Entry<String, Object> epd : aEdgeProperties.entrySet()) {
						mTripleCreator.createPropertyStatement(aEdgeID, epd.getKey(), epd.getValue(), theHandler);
					}
				}
			}
		}
	}

	/**
	 * Process an individual vertex
	 * 
	 * @param vertexData JSON data for a vertex
	 * @return IRI of the vertex
	 * @throws IOException
	 */
	IRI processStarGraphVertex(Map<String, Object> vertexData, RDFHandler theHandler) throws IOException {
		IRI aVertexIRI = mTripleCreator.createVertexStatements(vertexData.get("id"),
																vertexData.get("label"),
																theHandler);
		
		if (vertexData.containsKey("properties")) {
			// A key maps to a list because it may hold several values; each entry has a "value"
			// and optional nested "properties".
			Map<String, List<Map<String, Object>>> properties = (Map<String, List<Map<String, Object>>>) vertexData.get("properties");
			for (Map.Entry<String, List<Map<String, Object>>> property : properties.entrySet()) {
				for (Map<String, Object> p : property.getValue()) {
					Pair<IRI,Literal> aProperty = mTripleCreator.createPropertyStatement(aVertexIRI, property.getKey(), p.get("value"), theHandler);

					if (p.containsKey("properties")) {
						// Meta-properties attach to the reified (vertex, key, value) statement,
						// not to the vertex.
						Resource aReifiedProperty = mTripleCreator.reifyProperty(aVertexIRI, aProperty.first, aProperty.second);
						Map<String, Object> aMetaPropertyData = (Map<String, Object>) p.get("properties");
						for (Map.Entry<String, Object> aMetaProperty : aMetaPropertyData.entrySet()) {
							mTripleCreator.createPropertyStatement(aReifiedProperty, aMetaProperty.getKey(), aMetaProperty.getValue(), theHandler);
						}
					}
				}
			}
		}

		return aVertexIRI;
	}

}

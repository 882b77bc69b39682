/*
 * Turns line-delimited GraphSON into RDF statements for a RIO handler. parse wraps the stream or
 * reader, calls startRDF, passes each line to processVertex and then calls endRDF. processVertex
 * decodes the line with Jackson into a map, emits the vertex and its properties through
 * processStarGraphVertex, and then emits its outgoing edges through processEdges. An
 * RDFTripleCreator builds all statements. That creator exists only after setValueFactory has run,
 * and it keeps the context that was current at that moment.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.parser.AbstractRDFParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONMapper;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * GraphSON RIO parser.  Reads one vertex (with its outgoing edges) per line.
 */
public class GraphSONRDFParser extends AbstractRDFParser {
    /**
     * Data type reference for Jackson.
     */
    private static final TypeReference<Map<String, Object>> mMapTypeReference = new TypeReference<Map<String, Object>>() {
    };


    /**
     * The object mapper which deserializes JSON back into TinkerPop objects.
     */
    private final ObjectMapper mMapper;

    /**
     * Builds every statement and is assigned only in setValueFactory, so that method must have run
     * before parse or processVertex is called.
     */
    private RDFTripleCreator mTripleCreator;

    /**
     * current context for the graph
     */
    private IRI mContext;

    /**
     * Declare the parser, using the given called of mapper for the Jackson object mapper
     *
     * @param mapper a call-back interface for the Jackson JSON data mapping and deserialization process
     */
    public GraphSONRDFParser(final GraphSONMapper mapper) {
        // Delegates with Contexts.DEFAULT as the context for every statement this parser emits.
        this(mapper, Contexts.DEFAULT);
    }

    public GraphSONRDFParser(final GraphSONMapper mapper, IRI theContext) {
        mMapper = mapper.createMapper();
        // Stops Jackson from closing the underlying input when a parser over it is closed.
        mMapper.getFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        mContext = theContext;
    }


    @Override
    public RDFFormat getRDFFormat() {
        return new GraphSONFormat();
    }

    @Override
    public RDFParser setValueFactory(final ValueFactory valueFactory) {
        // The creator captures mContext and the ontology at this point; calling this again
        // replaces it with a new creator.
        mTripleCreator = new RDFTripleCreator(valueFactory, PropertyGraphSchema.ontology(), mContext);
        return this;
    }

    @Override
    public void parse(final InputStream in, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        // The stream is decoded as UTF-8.
        parse(new InputStreamReader(in, StandardCharsets.UTF_8), baseURI);
    }

    /**
     * Reader entry point; a handler and a non-null base URI are required before anything is read.
     */
    public void parse(final Reader theReader, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        Preconditions.checkArgument(getRDFHandler() != null, "RDF handler is not set");
        Preconditions.checkArgument(baseURI != null, "Base URI must not be null");

        setBaseURI(baseURI);

        // Wraps the reader in a 16384-character buffer so lines() can split it into one record per
        // line.
        final BufferedReader aReader = new BufferedReader(theReader, 16384);
        final RDFHandler aHandler = getRDFHandler();

        aHandler.startRDF();
        // Each line must be one complete JSON object for one vertex. A checked IOException cannot
        // leave the lambda, so it is rethrown as UncheckedIOException; in that case endRDF is
        // never reached.
        aReader.lines().forEach(line -> {
            try {
                processVertex(line);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        aHandler.endRDF();
    }

    /**
     * Returns the vertex IRI. Example:
     * {"id":1,"label":"person","properties":{"name":[{"value":"a"}]},"outE":{"knows":[{"inV":2}]}}
     * yields four statements: the label of vertex 1, its name, the edge from 1 to 2, and the label
     * on that edge's statement id.
     */
    public IRI processVertex(String theLine) throws IOException {
        final Map<String, Object> aVertexData = mMapper.readValue(theLine, mMapTypeReference);

        final IRI aVertexIRI = processStarGraphVertex(aVertexData);
        // Edges are handled after the vertex so their subject IRI is known; a line without outE
        // adds no edge statements.
        if (aVertexData.containsKey("outE")) {
            processEdges(aVertexIRI, aVertexData);
        }
        return aVertexIRI;
    }

    private void processEdges(final IRI theVertexIRI, final Map<String, Object> theVertexData) {
        // outE maps each edge label to a list of edge objects, each holding the in-vertex id under
        // inV and an optional properties map.
        final Map<String, List<Map<String, Object>>> aEdgeDatas = (Map) theVertexData.get("outE");
        // Covers an outE key that is present but holds null.
        if (aEdgeDatas == null) {
            return;
        }

        for (Map.Entry<String, List<Map<String, Object>>> edgeData : aEdgeDatas.entrySet()) {
            for (Map<String, Object> inner : edgeData.getValue()) {
                final Object aInVertexId = inner.get("inV");
                // The in-vertex IRI is built from its id alone, so the target vertex need not have
                // appeared on an earlier line.
                final IRI aInVertexIRI = mTripleCreator.createElementIRI(aInVertexId);
                final Resource aEdgeID = mTripleCreator.createOutEdgeStatement(theVertexIRI, edgeData.getKey(), aInVertexIRI, getRDFHandler());

                // Edge properties are plain key/value pairs and are stated about the edge's
                // statement id, not about either vertex.
                if (inner.containsKey("properties")) {
                    final Map<String, Object> aEdgeProperties = (Map<String, Object>) inner.get("properties");
                    for (Map.Entry<String, Object> epd : aEdgeProperties.entrySet()) {
                        mTripleCreator.createPropertyStatement(aEdgeID, epd.getKey(), epd.getValue(), getRDFHandler());
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    IRI processStarGraphVertex(final Map<String, Object> vertexData) throws IOException {

        // id and label are read directly; the creator calls toString on the label, so a vertex
        // with no label fails here.
        final IRI aVertexIRI = mTripleCreator.createVertexStatements(vertexData.get("id"),
                                                                     vertexData.get("label"),
                                                                     getRDFHandler());

        if (vertexData.containsKey("properties")) {
            // properties maps each key to a list of entries because a key may carry several
            // values; each entry holds value and may hold nested meta-properties.
            final Map<String, List<Map<String, Object>>> properties = (Map<String, List<Map<String, Object>>>) vertexData.get("properties");

            for (Map.Entry<String, List<Map<String, Object>>> property : properties.entrySet()) {

                for (Map<String, Object> p : property.getValue()) {
                    final Pair<IRI, Literal> aProperty = mTripleCreator.createPropertyStatement(aVertexIRI,
                                                                                                property.getKey(),
                                                                                                p.get("value"),
                                                                                                getRDFHandler());

                    if (p.containsKey("properties")) {
                        // Meta-properties need a subject of their own, so the vertex property
                        // triple is given a statement id and each meta-property is stated about
                        // that id.
                        final Resource aReifiedProperty = mTripleCreator.reifyProperty(aVertexIRI, aProperty.first, aProperty.second);

                        final Map<String, Object> aMetaPropertyData = (Map<String, Object>) p.get("properties");
                        for (Map.Entry<String, Object> aMetaProperty : aMetaPropertyData.entrySet()) {
                            mTripleCreator.createPropertyStatement(aReifiedProperty , aMetaProperty.getKey(), aMetaProperty.getValue(), getRDFHandler());
                        }
                    }
                }
            }
        }

        return aVertexIRI;
    }

    /**
     * Our very own custom factory for parsers of GraphSON format
     */
    public static class GraphSONRDFParserFactory implements RDFParserFactory {
        @Override
        public RDFFormat getRDFFormat() {
            return new GraphSONFormat();
        }

        @Override
        public RDFParser getParser() {
            // Each call returns a new parser with a default GraphSON mapper and the default
            // context.
            return new GraphSONRDFParser(GraphSONMapper.build().create());
        }
    }
}

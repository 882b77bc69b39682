/*
 * Reads a binary Gryo stream of star-graph records and emits RDF statements for each record. parse
 * loops until the Kryo input is exhausted. Each record is a 16-byte header checked by readHeader,
 * then a StarGraph, then one more object that is read and dropped. generateTriples then emits the
 * root vertex, its properties and meta-properties, and its outgoing edges through an
 * RDFTripleCreator built in setValueFactory, so setValueFactory must run before parse.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.parser.AbstractRDFParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.gremlin.structure.io.DrasatorIoRegistry;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoMapper;
import org.apache.tinkerpop.gremlin.structure.util.star.StarGraph;
import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.io.Input;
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
 * <p>
 *    Implementation of the RIO framework for Gryo files.
 * </p>
 */
public class GryoRDFParser extends AbstractRDFParser {
    /**
     * The reader which provides actual Gryo instances
     */
    private final Kryo mKryo;

    /**
     * Actual strategy for generating the needed triples
     */
    private RDFTripleCreator mTripleCreator;

    /**
     * The context associated with the graph.
     */
    private final IRI mContext;

    /**
     * Declare the parser, using the given Gryo mapper to create the Kryo instance
     *
     * @param theMapper the Gryo mapper providing the Kryo deserialization
     */
    public GryoRDFParser(final GryoMapper theMapper) {
        // Uses Contexts.DEFAULT; the private constructor is reached only from here, so every
        // instance of this class uses that context.
        this(theMapper, Contexts.DEFAULT);
    }

    private GryoRDFParser(final GryoMapper theMapper, final IRI theContext) {
        // The Kryo instance carries the mapper's class registrations, which decide what readObject
        // and readClassAndObject can decode.
        mKryo = theMapper.createMapper();
        mContext = theContext;
    }

    @Override
    public RDFFormat getRDFFormat() {
        return new GryoRDFFormat();
    }

    @Override
    public RDFParser setValueFactory(final ValueFactory valueFactory) {
        // The creator captures mContext and the ontology at this point; the parse methods rely on
        // it being set.
        mTripleCreator = new RDFTripleCreator(valueFactory, PropertyGraphSchema.ontology(), mContext);
        return this;
    }

    @Override
    public void parse(final InputStream in, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        Preconditions.checkArgument(getRDFHandler() != null, "RDF handler is not set");
        Preconditions.checkArgument(baseURI != null, "Base URI must not be null");

        setBaseURI(baseURI);

        final RDFHandler aHandler = getRDFHandler();
        // eof() on this input tells when no bytes remain, which ends the record loop.
        final Input aKryoInput = new Input(in);

        aHandler.startRDF();

        // Records follow each other with no count in front, so reading stops only at end of input;
        // input that ends partway through a record fails during the read.
        while (!aKryoInput.eof()) {
            try {
                readHeader(aKryoInput);
                final StarGraph aStar = mKryo.readObject(aKryoInput, StarGraph.class);
                // The object after each StarGraph is read only to move the input to the next
                // header; its value is not used.
                mKryo.readClassAndObject(aKryoInput);
                generateTriples(aStar, aHandler);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        aHandler.endRDF();
    }

    private void generateTriples(final StarGraph theStarGraph, final RDFHandler theHandler) {
        final StarGraph.StarVertex aRoot = theStarGraph.getStarVertex();

        // The vertex label triple comes first and yields the IRI that every following statement
        // about this vertex uses.
        final IRI aVertexIRI = mTripleCreator.createVertexStatements(aRoot.id(), aRoot.label(), theHandler);

        aRoot.properties().forEachRemaining(theProperty -> {
            final Pair<IRI, Literal> aPropertyAssertion = mTripleCreator.createPropertyStatement(aVertexIRI, theProperty.key(), theProperty.value(), theHandler);

            final Iterator<Property<Object>> aMetaProps = theProperty.properties();
            // This iterator only tests whether meta-properties exist, so a statement id is minted
            // only when there are some; a fresh iterator then emits them.
            if (aMetaProps.hasNext()) {
                final Resource aReifiedProperty = mTripleCreator.reifyProperty(aVertexIRI, aPropertyAssertion.first, aPropertyAssertion.second);
                theProperty.properties().forEachRemaining(theMetaProperty -> {
                    mTripleCreator.createPropertyStatement(aReifiedProperty, theMetaProperty.key(), theMetaProperty.value(), theHandler);
                });
            }
        });

        // Only outgoing edges are emitted, so each edge yields triples once, from its out-vertex's
        // record, and never again from its in-vertex's record.
        aRoot.edges(Direction.OUT).forEachRemaining(theEdge -> {
            final Object aInVertexId = theEdge.inVertex().id();
            // Built from the id alone; the in-vertex need not have its own record earlier in the
            // stream.
            final IRI aInVertexIRI = mTripleCreator.createElementIRI(aInVertexId);

            final Resource aEdgeID = mTripleCreator.createOutEdgeStatement(aVertexIRI, theEdge.label(), aInVertexIRI, theHandler);

            theEdge.properties().forEachRemaining(theProperty -> {
                mTripleCreator.createPropertyStatement(aEdgeID, theProperty.key(), theProperty.value(), theHandler);
            });
        });
    }

    public void parse(final Reader theReader, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        // Gryo is binary, so only the InputStream form of parse is supported.
        throw new IOException("Should not use a reader for binary input");
    }

    private void readHeader(final Input input) throws IOException {
        // Compares the first three header bytes with GryoMapper.GIO and rejects the stream on a
        // mismatch.
        if (!Arrays.equals(GryoMapper.GIO, input.readBytes(3))) {
            throw new IOException("Invalid format - first three bytes of header do not match expected value");
        }

        // skip the remainder of the header
        input.readBytes(13);
    }

    /**
     * Our very own custom factory for parsers of Gryo format
     */
    public static class GryoRDFParserFactory implements RDFParserFactory {
        public RDFFormat getRDFFormat() {
            return new GryoRDFFormat();
        }

        public RDFParser getParser() {
            // Adds DrasatorIoRegistry so the Kryo instance has the registrations this parser reads
            // records with.
            return new GryoRDFParser(GryoMapper.build().addRegistry(new DrasatorIoRegistry()).create());
        }
    }
}

/*
 * Converts a Gryo binary stream into RDF statements. parse reads records back to back, each a
 * 16-byte header followed by a serialized star graph and one further object, and hands each star
 * graph to generateTriples. That method emits, through one shared RDFTripleCreator, the vertex
 * label, the vertex properties with reified meta-properties, and the outgoing edges with their
 * properties, all in the context fixed at construction. The handler's start and end calls bracket
 * the whole stream rather than each record.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.gremlin.structure.io.DrasatorIoRegistry;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoMapper;
import org.apache.tinkerpop.gremlin.structure.util.star.StarGraph;
import org.apache.tinkerpop.shaded.kryo.Kryo;
import org.apache.tinkerpop.shaded.kryo.io.Input;

public class GryoRDFParser implements RDFParser {

	/**
	 * Registered once when the class loads, as a binary format with the "kryo" extension and the
	 * "application/graph+kryo" media type.
	 */
	public static final RDFFormat GRYO_FORMAT = RDFFormats.registerBinary("Gryo",
			Values.iri("http://www.w3.org/ns/formats/Gryo_RDF"),
			ImmutableList.of("application/graph+kryo"),
			ImmutableList.of("kryo"));

	private final Kryo mKryo;
	private RDFTripleCreator mTripleCreator;
	private final IRI mContext;

	public GryoRDFParser() {
		// DrasatorIoRegistry is added so that Drasator-specific types in the stream can be
		// deserialized.
		this(GryoMapper.build().addRegistry(new DrasatorIoRegistry()).create(), Contexts.DEFAULT);
	}

	public GryoRDFParser(final GryoMapper theMapper) {
		this(theMapper, Contexts.DEFAULT);
	}

	/**
	 * Both public constructors end here with Contexts.DEFAULT, so every statement from this parser
	 * goes into that context.
	 */
	private GryoRDFParser(final GryoMapper theMapper, IRI theContext) {
		mKryo = theMapper.createMapper();
		mContext = theContext;

		mTripleCreator = new RDFTripleCreator(PropertyGraphSchema.ontology(), mContext);
	}

	@Nonnull
	@Override
	public RDFFormat format() {
		return GRYO_FORMAT;
	}

	@Override
	public void parse(@Nonnull InputStream theInputStream, @Nonnull RDFHandler theRDFHandler, @Nonnull Options theOptions) throws IOException {

		final Input aKryoInput = new Input(theInputStream);

		theRDFHandler.start();
		// End of input is tested only between records, so a record cut short partway through is
		// left to the reads below rather than ending the loop.
		while (!aKryoInput.eof()) {
			try {
				readHeader(aKryoInput);
				final StarGraph aStar = mKryo.readObject(aKryoInput, StarGraph.class);
				// The object after each star graph is read only to move past it, so the next pass
				// of the loop starts at a header.
				mKryo.readClassAndObject(aKryoInput);

				generateTriples(aStar, theRDFHandler);
			} catch (Exception e){
				e.printStackTrace();
				// Because the exception is rethrown, theRDFHandler.end() is not reached when any
				// record fails.
				throw e;
			}
		}
		theRDFHandler.end();

	}

	/**
	 * Generate the triples from the TinkerPop StarGraph
	 * 
	 * @param theStarGraph Star Graph to read...
	 */
	private void generateTriples(StarGraph theStarGraph, RDFHandler theHandler) {
		final StarGraph.StarVertex aRoot = theStarGraph.getStarVertex();
		final IRI aVertexIRI = mTripleCreator.createVertexStatements(aRoot.id(), aRoot.label(), theHandler);

		aRoot.properties().forEachRemaining(theProperty -> {
			Pair<IRI, Literal> aPropertyAssertion = mTripleCreator.createPropertyStatement(aVertexIRI, theProperty.key(), theProperty.value(), theHandler);

			// Register any meta-properties
			Iterator<Property<Object>> aMetaProps = theProperty.properties();
			// A reified statement is created only when the property carries at least one
			// meta-property; those meta-properties then attach to the reified resource, not to the
			// vertex.
			if (aMetaProps.hasNext()) {
				final Resource aReifiedProperty = mTripleCreator.reifyProperty(aVertexIRI, aPropertyAssertion.first, aPropertyAssertion.second);
				theProperty.properties().forEachRemaining(theMetaProperty -> {
					mTripleCreator.createPropertyStatement(aReifiedProperty, theMetaProperty.key(), theMetaProperty.value(), theHandler);
				});
			}
		});

		// Only outgoing edges are emitted, and the target vertex is named from its id alone, so no
		// statements about the target are made here beyond its IRI.
		aRoot.edges(Direction.OUT).forEachRemaining(theEdge -> {
			Object aInVertexId = theEdge.inVertex().id();
			IRI aInVertexIRI = mTripleCreator.createElementIRI(aInVertexId);
			Resource aEdgeID = mTripleCreator.createOutEdgeStatement(aVertexIRI, theEdge.label(), aInVertexIRI, theHandler);

			theEdge.properties().forEachRemaining(theProperty -> mTripleCreator.createPropertyStatement(aEdgeID, theProperty.key(), theProperty.value(), theHandler));
		});
	}

	/**
	 * Reads/checks the header information for Gryo
	 *
	 * @param input InputStream to read
	 * @throws IOException If unable to read the header information
	 */
	private void readHeader(final Input input) throws IOException {
		// The first three bytes must match GryoMapper.GIO; any other value is rejected before any
		// object is read.
		if (!Arrays.equals(GryoMapper.GIO, input.readBytes(3))) {
			throw new IOException("Invalid format - first three bytes of header do not match expected value");
		}

		// skip the remaining 13 header bytes
		input.readBytes(13);
	}
}

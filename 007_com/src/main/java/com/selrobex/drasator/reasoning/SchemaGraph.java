/*
 * Pairs a reasoning schema name with one named-graph IRI and supplies three codecs for the pair.
 * The text codec uses a schema=IRI form, the graph codec uses an RDF literal whose label is the
 * schema and whose datatype IRI is the graph, and the byte codec writes two strings.
 * ReasoningOptions.SCHEMAS uses these codecs, and each read reverses its matching write.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.TextIO;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Holder for the name of a reasoning schema and its constituent named graph.
 */

public final class SchemaGraph {

	private final String schema;

	private final IRI    graph;

	public SchemaGraph(String theSchema, IRI theGraph) {
		schema = theSchema;
		graph = theGraph;
	}

	public String getSchema() {
		return schema;
	}

	public IRI getGraph() {
		return graph;
	}

	private static final Splitter mSplitter = Splitter.on('=').limit(2);

	public static final TextIO<SchemaGraph> TEXT_IO = new TextIO<SchemaGraph>() {
		@Override
		public SchemaGraph _read(String theValue) {
			// limit(2) splits at the first '=' only, so s1=urn:a=b gives schema s1 and graph
			// urn:a=b. Text with no '=' yields one part and is rejected. The text round trip
			// therefore holds only for schema names that contain no '='.
			String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);
			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}
			return new SchemaGraph(aStr[0], Values.iri(aStr[1]));
		}

		@Override
		public String _write(SchemaGraph theValue) {
			return theValue.getSchema() + "=" + theValue.getGraph();
		}
	};

	public static final GraphIO<SchemaGraph> GRAPH_IO = new GraphIO<SchemaGraph>() {
		@Override
		public SchemaGraph read(Value theValue, Set<Statement> theGraph) {
			// The value must be a Literal, or this cast throws ClassCastException. The graph is
			// carried as the literal's datatype IRI, mirroring _write below.
			Literal aLiteral = (Literal) theValue;
			String aSchema = aLiteral.label();
			IRI aGraph = aLiteral.datatypeIRI();
			return new SchemaGraph(aSchema, aGraph);
		}

		@Override
		public Value _write(SchemaGraph theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			return Values.literal(theValue.getSchema(), theValue.getGraph());
		}
	};

	public static final ByteIO<SchemaGraph> BYTE_IO = new ByteIO<SchemaGraph>() {
		@Override
		public SchemaGraph read(ByteReader theReader) throws IOException {
			// Reads the schema and then the graph, the same order in which write emits them.
			return new SchemaGraph(theReader.readString(), Values.iri(theReader.readString()));
		}

		@Override
		public void write(SchemaGraph theValue, ByteWriter theByteWriter) throws IOException {
			theByteWriter.writeString(theValue.getSchema());
			theByteWriter.writeString(theValue.getGraph().toString());
		}
	};

}

/*
 * Round-trip tests for the Protobuf query result and RDF formats: each test writes data in one
 * format to a temporary file, parses the file back in the same format and asserts that the two
 * match. Boolean results use a fixed value, tuple results come from a SPARQL XML file and graphs
 * come from a Turtle file, with paths resolved by testHome. The static block must run first so
 * that QueryResultIO and Rio can find the formats, and the private helpers drive the Rio parser
 * and writer directly.
 */
package com.selrobex.barc.rdf;

import com.selrobex.barc.rdf.query.resultio.ProtobufBooleanQueryResultFormat;
import com.selrobex.barc.rdf.query.resultio.ProtobufBooleanQueryResultParserFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufBooleanQueryResultWriterFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufCompressedTupleQueryResultFormat;
import com.selrobex.barc.rdf.query.resultio.ProtobufCompressedTupleQueryResultParserFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufCompressedTupleQueryResultWriterFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufTupleQueryResultFormat;
import com.selrobex.barc.rdf.query.resultio.ProtobufTupleQueryResultParserFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufTupleQueryResultWriterFactory;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.util.GraphBuildingRDFHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.util.ModelUtil;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParserRegistry;
import org.openrdf.query.resultio.BooleanQueryResultWriterRegistry;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

public class ProtobufIOTests {

	static {
		// Runs once when the class loads, before any test, so the format-based lookups in
		// QueryResultIO below can resolve each Protobuf format to a parser and a writer; each
		// format needs its parser factory, writer factory and format registered.
		TupleQueryResultParserRegistry.getInstance().add(new ProtobufTupleQueryResultParserFactory());
        TupleQueryResultWriterRegistry.getInstance().add(new ProtobufTupleQueryResultWriterFactory());
        TupleQueryResultFormat.register(ProtobufTupleQueryResultFormat.INSTANCE);

        TupleQueryResultParserRegistry.getInstance().add(new ProtobufCompressedTupleQueryResultParserFactory());
        TupleQueryResultWriterRegistry.getInstance().add(new ProtobufCompressedTupleQueryResultWriterFactory());
        TupleQueryResultFormat.register(ProtobufCompressedTupleQueryResultFormat.INSTANCE);

        BooleanQueryResultParserRegistry.getInstance().add(new ProtobufBooleanQueryResultParserFactory());
        BooleanQueryResultWriterRegistry.getInstance().add(new ProtobufBooleanQueryResultWriterFactory());
        BooleanQueryResultFormat.register(ProtobufBooleanQueryResultFormat.INSTANCE);

        // The RDF formats passed to Rio.createWriter and Rio.createParser are set up through
        // ProtobufRDFFormat instead of the registries used above.
        ProtobufRDFFormat.registerFormats();
	}

    @Test
    public void testBooleanTupleQueryResultRoundTripping() throws Exception {
        // Only false is round-tripped.
        boolean aExpected = false;

        File aFile = File.createTempFile("result", ".pbb");
        // The temporary file is removed when the JVM exits, not when the test ends.
        aFile.deleteOnExit();

        OutputStream aOut = new FileOutputStream(aFile);

        try {
            QueryResultIO.writeBoolean(aExpected, ProtobufBooleanQueryResultFormat.INSTANCE, aOut);
        }
        finally {
            // The output is closed before the file is reopened for reading, so every written byte
            // reaches the file first.
            aOut.close();
        }

        InputStream aStream = new FileInputStream(aFile);

        try {
            boolean aResult = QueryResultIO.parse(aStream, ProtobufBooleanQueryResultFormat.INSTANCE);

            Assert.assertEquals(Boolean.valueOf(aExpected), Boolean.valueOf(aResult));
        }
        finally {
            aStream.close();
        }
    }

	@Test
	public void testTupleQueryResultRoundTripping() throws Exception {
		// Plain and compressed tuple formats share one helper and differ only in the format
		// passed.
		testTupleQueryResultRoundTripping(ProtobufTupleQueryResultFormat.INSTANCE);
	}

    @Test
	public void testCompressedTupleQueryResultRoundTripping() throws Exception {
		testTupleQueryResultRoundTripping(ProtobufCompressedTupleQueryResultFormat.INSTANCE);
	}

    private String testHome() {
        // Uses the test.home property if set, otherwise the working directory, with a separator
        // appended; for example, test.home=/work gives "/work/", and the data path then resolves
        // under /work.
        return System.getProperty("test.home", System.getProperty("user.dir")) + File.separator;
    }

    private void testTupleQueryResultRoundTripping(TupleQueryResultFormat theFormat) throws Exception {
		File f = new File(testHome(), "test/data/eval/sp2b/queries/q5b.srx");

        InputStream aStream = new FileInputStream(f);
        // Copying into a MutableTupleQueryResult keeps every solution in memory, so the same
        // result can be iterated twice: once by write and once by the comparison.
        MutableTupleQueryResult aExpected = new MutableTupleQueryResult(QueryResultIO.parse(aStream, TupleQueryResultFormat.SPARQL));
        aStream.close();

        File aFile = File.createTempFile("result", ".pbt");
        aFile.deleteOnExit();

        OutputStream aOut = new FileOutputStream(aFile);

        try {
            QueryResultIO.write(aExpected, theFormat, aOut);
        }
        finally {
            aOut.close();
        }

        // Writing consumed the expected result, so it is rewound here; without this, the
        // comparison would see an exhausted result.
        aExpected.beforeFirst();

        aStream = new FileInputStream(aFile);

        MutableTupleQueryResult aResult;

        try {
            aResult = new MutableTupleQueryResult(QueryResultIO.parse(aStream, theFormat));
        }
        finally {
            aStream.close();
        }
		// The comparison uses the parsed copy, so any solution lost or altered by the format fails
		// the test.
		Assert.assertTrue(QueryResults.equals(aExpected, aResult));
	}

    @Test
    public void testCompressedRDFRoundTrip() throws Exception {
        // QName, Binary and QNP go through the same helper.
        testRDFRoundTrip(ProtobufRDFFormat.QName);
    }

    @Test
    public void testRDFRoundTrip() throws Exception {
        testRDFRoundTrip(ProtobufRDFFormat.Binary);
    }

    @Test
    public void testQNPRoundTrip() throws Exception {
        testRDFRoundTrip(ProtobufRDFFormat.QNP);
    }

    private void testRDFRoundTrip(RDFFormat theFormat) throws Exception {
		File f = new File(testHome(), "test/data/generated1.ttl");

        InputStream aIn = new FileInputStream(f);

        Graph aGraph;

        try {
            // The Turtle source is parsed into an in-memory Graph that serves both as the writer's
            // input and as the expected value.
            aGraph = GraphIO.readGraph(aIn, RDFFormat.TURTLE);
        }
        finally {
            aIn.close();
        }

        File aOut = File.createTempFile("rdf", ".pbr");
        aOut.deleteOnExit();

        FileOutputStream aStream = new FileOutputStream(aOut);

        RDFWriter aWriter = Rio.createWriter(theFormat, aStream);

        // writeGraph emits every statement between startRDF and endRDF, and the stream is closed
        // only afterwards, so the file holds the complete document before it is parsed.
        writeGraph(aGraph, aWriter);

        aStream.close();

        // A new parser in the same format reads back what the writer produced.
        RDFParser aReader = Rio.createParser(theFormat);

        InputStream aInput = new FileInputStream(aOut);

        Graph aResult;

        try {
            aResult = readGraph(aReader, aInput);
        }
        finally {
            aInput.close();
        }

        // ModelUtil.equals compares the graphs as isomorphic statement sets, so differing blank
        // node labels do not fail the test.
        Assert.assertTrue(ModelUtil.equals(aGraph, aResult));
	}

	private static Graph readGraph(RDFParser theParser, InputStream theInputStream) throws RDFHandlerException, IOException, RDFParseException {
		// A fixed base URI is supplied because the parser needs one to resolve relative URIs.
		return readGraph(theParser, theInputStream, "http://rdf.example");
	}

	/**
	 * Parse an RDF document and return the graph
	 * 
	 * @param theParser the parser to use
	 * @param theInputStream the input from which the RDF document is read
	 * @param theBase the base URI
	 * @return the graph
	 * @throws RDFHandlerException if there was a problem handling the parsed data
	 * @throws IOException if there was some problem related to the underlying input
	 * @throws RDFParseException if the input is not valid RDF
	 */
	private static Graph readGraph(RDFParser theParser, InputStream theInputStream, String theBase) throws RDFHandlerException, IOException, RDFParseException {
		// The handler collects each parsed statement; it must be set on the parser before parse is
		// called, or the statements go elsewhere.
		GraphBuildingRDFHandler aHandler = new GraphBuildingRDFHandler();

		theParser.setRDFHandler(aHandler);
		theParser.parse(theInputStream, theBase);

		return aHandler.getGraph();
	}

	private static void writeGraph(Iterable<Statement> theGraph, RDFWriter theWriter) throws RDFHandlerException {
		// The writer expects startRDF before any statement and endRDF after the last one.
		theWriter.startRDF();

		for (Statement aStmt : theGraph) {
			theWriter.handleStatement(aStmt);
		}

		theWriter.endRDF();
	}

	/**
	 * Consumes theResult completely: the binding names go first as the header, then each solution
	 * in order, then the end marker; afterwards theResult has no more solutions.
	 */
	public static void writeResults(TupleQueryResultWriter theWriter, TupleQueryResult theResult) throws TupleQueryResultHandlerException, QueryEvaluationException {
		theWriter.startQueryResult(theResult.getBindingNames());

		while (theResult.hasNext()) {
			theWriter.handleSolution(theResult.next());
		}
		
		theWriter.endQueryResult();
	}
}

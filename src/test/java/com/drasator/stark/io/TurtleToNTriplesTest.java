/*
 * Reads a Turtle document into a set of statements, writes that set as N-Triples, checks chosen
 * output lines, then reads the N-Triples back and compares them with the first set. The Turtle
 * uses prefixes, a base, a comment, ';' and ',' lists, a blank node property list, a long string
 * with a newline and quotes, and a collection. Two further cases read N-Quads blank node labels
 * and a TriG graph named by '[]'.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Turtle document parsed with the stark io API and written back as N-Triples.
 */
public class TurtleToNTriplesTest {

    /**
     * This yields 12 statements: the type, two names, the age, two knows, the blank node's name,
     * likes, and four for the two-cell list, each cell having a first and a rest, with the last
     * rest being rdf:nil.
     */
    private static final String TURTLE = "@prefix ex: <http://example.org/> .\n"
                                         + "@base <http://example.org/base/> .\n"
                                         + "# a comment\n"
                                         + "ex:alice a ex:Person ;\n"
                                         + "    ex:name \"Alice\"@en , \"Alicia\"@es ;\n"
                                         + "    ex:age 42 ;\n"
                                         + "    ex:knows <bob> , [ ex:name \"\"\"Carol\n\"the third\\\"\"\"\" ] ;\n"
                                         + "    ex:likes ( ex:tea 1.5 ) .\n";

    @Test
    public void turtleIsWrittenBackAsNTriples() throws Exception {
        // Blank node labels are kept so that the N-Triples read back at the end give equal blank
        // nodes.
        final Set<Statement> aGraph = RDFParsers.read(new ByteArrayInputStream(TURTLE.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE,
                                                      ParserOptions.defaults().set(ParserOptions.PRESERVE_BNODE_IDS, true));
        assertEquals(12, aGraph.size());
        assertTrue(aGraph.contains(Values.statement(Values.iri("http://example.org/alice"), RDF.TYPE, Values.iri("http://example.org/Person"))));

        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        // write returns the number of statements written, which must match the 12 parsed.
        assertEquals(12, RDFWriters.write(aOut, RDFFormats.NTRIPLES, aGraph));
        final String aNTriples = new String(aOut.toByteArray(), StandardCharsets.UTF_8);

        // The lines go into a set, so each check is independent of output order.
        final Set<String> aLines = new TreeSet<>(Arrays.asList(aNTriples.split("\n")));
        assertTrue(aLines.contains("<http://example.org/alice> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://example.org/Person> ."));
        assertTrue(aLines.contains("<http://example.org/alice> <http://example.org/name> \"Alicia\"@es ."));
        assertTrue(aLines.contains("<http://example.org/alice> <http://example.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> ."));
        assertTrue(aLines.contains("<http://example.org/alice> <http://example.org/knows> <http://example.org/base/bob> ."));
        // The newline and quotes of the long string are written as \n and \" escapes, so the
        // literal stays on one line.
        assertTrue(aNTriples.contains("\"Carol\\n\\\"the third\\\"\" ."));

        // the N-Triples read back give the same statements
        assertEquals(aGraph, RDFParsers.read(aNTriples, RDFFormats.NTRIPLES, ParserOptions.defaults().set(ParserOptions.PRESERVE_BNODE_IDS, true)));
    }

    @Test
    public void nquadsWithBlankNodeLabelsReadBack() {
        // N-Quads' blank node labels may hold '_', '-' and '.', as Values.bnode() ids do
        final Set<Statement> aQuads = RDFParsers.read("_:b_1 <urn:p> _:c-2.x <urn:g> .\n_:b_1 <urn:p> \"x\"@en .\n", RDFFormats.NQUADS);
        assertEquals(2, aQuads.size());
        // Only the first quad names a graph; the second has no fourth term and lands in the
        // default graph.
        assertEquals(1, aQuads.stream().filter(aStmt -> aStmt.context().equals(Values.iri("urn:g"))).count());
    }

    @Test
    public void trigGraphNamedByAnAnonymousBlankNode() {
        // TriG: "[]" names a graph as a blank node label does; a blank node property list stands alone
        final Set<Statement> aQuads = RDFParsers.read("[] { <urn:a> <urn:p> <urn:o> } [ <urn:p> <urn:o> ] .", RDFFormats.TRIG);
        // One statement comes from the graph named by '[]' and the other from the standalone
        // property list. At least one of them must have a blank node as its context.
        assertEquals(2, aQuads.size());
        assertTrue(aQuads.stream().anyMatch(aStmt -> aStmt.context() instanceof com.drasator.stark.BNode));
    }
}

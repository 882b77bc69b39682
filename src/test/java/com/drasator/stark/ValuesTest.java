/*
 * Checks the value model through the Values factories and the static Literal helpers: which XSD
 * datatype a Java value gets, how literals, IRIs, blank nodes and statements compare, how an IRI
 * string splits into namespace and local name, and when a literal or IRI counts as valid. Each
 * test builds its own values and shares no state, so the tests can run in any order.
 */
package com.drasator.stark;

import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.math.BigDecimal;
import java.util.Optional;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The value rules queries rest on: literal datatypes and language tags, the IRI namespace / local name split, and the
 * Values factories.
 */
public class ValuesTest {

    @Test
    public void literalsFromJavaValuesHaveTheirXSDDatatypes() {
        // int and long give xsd:int and xsd:long rather than xsd:integer; xsd:integer is reached
        // by naming the Datatype explicitly, as the last assertion does.
        assertEquals(XSD.STRING, Values.literal("a").datatypeIRI());
        assertEquals(XSD.INT, Values.literal(5).datatypeIRI());
        assertEquals(XSD.LONG, Values.literal(5L).datatypeIRI());
        assertEquals(XSD.DOUBLE, Values.literal(1.5d).datatypeIRI());
        assertEquals(XSD.BOOLEAN, Values.literal(true).datatypeIRI());
        assertEquals(XSD.DECIMAL, Values.literal(new BigDecimal("2.50")).datatypeIRI());
        assertEquals(Datatype.INTEGER, Values.literal(7, Datatype.INTEGER).datatype());
    }

    @Test
    public void literalsAreEqualByLabelDatatypeAndLanguageWhateverTheirClass() {
        // Equality and hashCode go by label, datatype IRI and language, not by the class the
        // factory picked. A literal from the int 5 and one built from "5" with xsd:int therefore
        // also land in the same hash bucket.
        assertEquals(Values.literal(5), Values.literal("5", XSD.INT));
        assertEquals(Values.literal(5).hashCode(), Values.literal("5", XSD.INT).hashCode());
        // The same label under xsd:integer and xsd:int stays unequal, because datatypes are
        // compared by IRI and not by value space.
        assertNotEquals(Values.literal("5", XSD.INTEGER), Values.literal("5", XSD.INT));
        // A language tag makes a literal unequal to the untagged literal with the same label.
        assertNotEquals(Values.literal("chat", "fr"), Values.literal("chat"));
    }

    @Test
    public void languageTaggedLiteralsAreLangStrings() {
        final Literal aLiteral = Values.literal("chat", "fr");
        assertEquals(Optional.of("fr"), aLiteral.lang());
        // A tagged literal reports rdf:langString as its datatype, and str renders it in N-Triples
        // form with the tag after '@'.
        assertEquals(RDF.LANG_STRING, aLiteral.datatypeIRI());
        assertTrue(Literal.isLanguageLiteral(aLiteral));
        assertEquals("\"chat\"@fr", Literal.str(aLiteral));
        // The cast picks the String overload; a null tag gives a literal with no language.
        assertFalse(Values.literal("chat", (String) null).lang().isPresent());
    }

    @Test
    public void unknownDatatypesAreUserDefinedAndKeepTheirIRI() {
        final IRI aType = Values.iri("http://example.org/types#money");
        final Literal aLiteral = Values.literal("12 EUR", aType);
        // An IRI outside the known datatypes maps to Datatype.UDF, yet datatypeIRI still returns
        // the given IRI. A known IRI such as xsd:dateTime maps to its own constant.
        assertEquals(Datatype.UDF, aLiteral.datatype());
        assertEquals(aType, aLiteral.datatypeIRI());
        assertEquals(Datatype.DATETIME, Datatype.of(XSD.DATETIME));
    }

    @Test
    public void numericValuesAreReadFromTypedLabels() {
        // The numeric readers parse the label, so "42" under xsd:integer reads as the int 42.
        assertEquals(42, Literal.intValue(Values.literal("42", XSD.INTEGER)));
        assertEquals(1.5d, Literal.doubleValue(Values.literal(1.5d)), 0d);
        // The boolean label "1" reads as true, as the XSD lexical form allows.
        assertTrue(Literal.booleanValue(Values.literal("1", XSD.BOOLEAN)));
        // The leap day 2024-02-29 parses, giving the year 2024.
        assertEquals(2024, Literal.calendarValue(Values.literal("2024-02-29T10:00:00Z", XSD.DATETIME)).getYear());
    }

    @Test
    public void iriSplitsAfterTheLastHashElseSlashElseColon() {
        final IRI aHash = Values.iri("http://example.org/ns#Person");
        assertEquals("http://example.org/ns#", aHash.namespace());
        assertEquals("Person", aHash.localName());

        final IRI aSlash = Values.iri("http://example.org/people/alice");
        assertEquals("http://example.org/people/", aSlash.namespace());
        assertEquals("alice", aSlash.localName());

        // "urn:isbn:12345" has neither '#' nor '/', so it splits after its last colon into
        // "urn:isbn:" and "12345".
        final IRI aColon = Values.iri("urn:isbn:12345");
        assertEquals("urn:isbn:", aColon.namespace());
        assertEquals("12345", aColon.localName());
    }

    @Test
    public void iriFromNamespaceAndLocalNameKeepsTheGivenSplit() {
        // The given split is kept even though the local name "b/c" holds a '/'. The full string is
        // the two parts joined, and it equals the IRI built from that one string.
        final IRI aIRI = Values.iri("http://example.org/a#", "b/c");
        assertEquals("http://example.org/a#b/c", aIRI.toString());
        assertEquals("http://example.org/a#", aIRI.namespace());
        assertEquals("b/c", aIRI.localName());
        assertEquals(Values.iri("http://example.org/a#b/c"), aIRI);
    }

    @Test
    public void statementsWithoutContextAreInTheDefaultGraph() {
        // No context argument means the default graph, and passing null as context builds an equal
        // statement. A named graph makes the statement unequal.
        final Statement aStmt = Values.statement(Values.bnode("b1"), RDF.TYPE, Values.iri("urn:T"));
        assertTrue(Values.isDefaultGraph(aStmt.context()));
        assertFalse(aStmt.hasContext());
        assertEquals(aStmt, Values.statement(Values.bnode("b1"), RDF.TYPE, Values.iri("urn:T"), null));
        assertNotEquals(aStmt, Values.statement(Values.bnode("b1"), RDF.TYPE, Values.iri("urn:T"), Values.iri("urn:g")));
    }

    @Test
    public void bnodesAreEqualByIdAndNewOnesAreDistinct() {
        assertEquals(Values.bnode("x"), Values.bnode("x"));
        // Each no-argument bnode() call gets a fresh id, so two such nodes differ, while the same
        // explicit id gives equal nodes.
        assertNotEquals(Values.bnode(), Values.bnode());
        // resource reads a "_:" prefix as a blank node label and reads "urn:x" as an IRI.
        assertEquals(Values.bnode("x"), Values.resource("_:x"));
        assertEquals(Values.iri("urn:x"), Values.resource("urn:x"));
    }

    @Test
    public void validityFollowsTheDatatypeAndIRISyntax() {
        assertTrue(Values.isValid(Values.literal("12", XSD.INTEGER)));
        // Validity checks the label against its datatype's lexical space, and "twelve" is not an
        // integer.
        assertFalse(Values.isValid(Values.literal("twelve", XSD.INTEGER)));
        // 300 lies outside the xsd:byte range of -128 to 127.
        assertFalse(Values.isValid(Values.literal("300", XSD.BYTE)));
        // The factory still builds this IRI, but the space makes isValid report it invalid.
        assertFalse(Values.isValid(Values.iri("http://example.org/a b")));
    }
}

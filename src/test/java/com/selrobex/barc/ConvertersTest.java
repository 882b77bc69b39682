/*
 * Round-trips RDF values through the BARC protobuf messages. The cases are: Sesame statements to a
 * Graph and back, com.drasator.stark statements one at a time, a compressed graph whose strings
 * travel in a separate dictionary, binding sets in positional and in named form, and a BigPacket
 * with context extensions sent as a delimited message. Each case serialises to bytes and parses
 * them with the generated PARSER, so the check covers the wire form and not just the builders.
 */
package com.selrobex.barc;

import com.selrobex.barc.rdf.BARC;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ExtensionRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The RDF encoding (BARC) that client and server exchange: what is encoded, sent as bytes and decoded is what was
 * given, in the full and the compressed form, and inside a packet with its context.
 */
public class ConvertersTest {

    private static final ValueFactory VF = SimpleValueFactory.getInstance();

    private static final IRI ALICE = VF.createIRI("http://example.org/people#alice");

    private static final IRI GRAPH = VF.createIRI("urn:graph:1");

    /**
     * The statements cover an IRI object, a blank node used first as object and then as subject, a
     * plain literal, a language-tagged literal and an xsd:integer literal. Two are in the default
     * graph and two in urn:graph:1.
     */
    private final List<Statement> mStatements = ImmutableList.of(
            VF.createStatement(ALICE, VF.createIRI("http://xmlns.com/foaf/0.1/knows"), VF.createBNode("b1")),
            VF.createStatement(VF.createBNode("b1"), VF.createIRI("http://xmlns.com/foaf/0.1/name"), VF.createLiteral("Bob")),
            VF.createStatement(ALICE, VF.createIRI("http://www.w3.org/2000/01/rdf-schema#label"), VF.createLiteral("Alice", "en"), GRAPH),
            VF.createStatement(ALICE, VF.createIRI("http://xmlns.com/foaf/0.1/age"), VF.createLiteral("42", XMLSchema.INTEGER), GRAPH));

    @Test
    public void fullFormRoundTrip() throws Exception {
        final byte[] aBytes = Converters.ToSNARL.toGraph(mStatements).toByteArray();

        final Model aDecoded = Converters.ToSesame.toGraph(BARC.Graph.PARSER.parseFrom(aBytes));

        assertEquals(new LinkedHashModel(mStatements), aDecoded);
    }

    @Test
    public void productValuesRoundTrip() throws Exception {
        final com.drasator.stark.IRI aAlice = com.drasator.stark.Values.iri("http://example.org/people#alice");
        final List<com.drasator.stark.Statement> aStatements = ImmutableList.of(
                com.drasator.stark.Values.statement(aAlice, com.drasator.stark.Values.iri("http://xmlns.com/foaf/0.1/knows"), com.drasator.stark.Values.bnode("b1")),
                com.drasator.stark.Values.statement(aAlice, com.drasator.stark.Values.iri("http://xmlns.com/foaf/0.1/name"), com.drasator.stark.Values.literal("Alice", "en"),
                                                    com.drasator.stark.Values.iri("urn:graph:1")),
                com.drasator.stark.Values.statement(aAlice, com.drasator.stark.Values.iri("http://xmlns.com/foaf/0.1/age"),
                                                    com.drasator.stark.Values.literal("42", com.drasator.stark.Values.iri(XMLSchema.INTEGER.stringValue()))));

        for (com.drasator.stark.Statement aStatement : aStatements) {
            // Each statement is encoded and decoded alone through BARC.Statement, which covers
            // both the default graph and a named one.
            final byte[] aBytes = Converters.Stark.toStatement(aStatement).toByteArray();
            assertEquals(aStatement, Converters.Stark.fromStatement(BARC.Statement.PARSER.parseFrom(aBytes)));
        }
    }

    @Test
    public void compressedFormRoundTripThroughItsDictionary() throws Exception {
        // aIds collects each string the encoder puts in the dictionary together with the integer
        // it gets. Being a BiMap, it gives each id exactly one string and offers the inverse map
        // that buildDictionary takes.
        final BiMap<String, Integer> aIds = HashBiMap.create();
        final BARC.CompressedGraph.Builder aGraph = BARC.CompressedGraph.newBuilder();
        for (Statement aStatement : mStatements) {
            aGraph.addStatements(Converters.ToSNARL.toStatement(aStatement, aIds));
        }

        // namespaces and language tags are sent once, in the dictionary
        final byte[] aDictionaryBytes = Converters.ToSNARL.buildDictionary(aIds.inverse()).toByteArray();
        // The graph bytes go separately from the dictionary, and decoding takes the rebuilt
        // dictionary as its second argument.
        final byte[] aGraphBytes = aGraph.build().toByteArray();

        // The receiver rebuilds the id-to-string map from the parsed dictionary entries before
        // decoding the graph.
        final Map<Integer, String> aDictionary = new HashMap<>();
        BARC.Dictionary.PARSER.parseFrom(aDictionaryBytes).getMappingsList()
                              .forEach(theEntry -> aDictionary.put(theEntry.getKey(), theEntry.getValue()));

        assertEquals(new LinkedHashModel(mStatements),
                     Converters.ToSesame.toGraph(BARC.CompressedGraph.PARSER.parseFrom(aGraphBytes), aDictionary));
    }

    @Test
    public void solutionsKeepTheirVariablesAndLeaveUnboundOnesOut() throws Exception {
        final MapBindingSet aSolution = new MapBindingSet();
        aSolution.addBinding("person", ALICE);
        aSolution.addBinding("name", VF.createLiteral("Alice", "en"));

        // age is unbound, so getValue returns null for it. The row holds one value per listed
        // variable, in list order.
        final List<String> aVariables = ImmutableList.of("person", "age", "name");
        final BARC.LiteBindingSet.Builder aRow = BARC.LiteBindingSet.newBuilder();
        for (String aVariable : aVariables) {
            aRow.addBindings(Converters.ToSNARL.toValue(aSolution.getValue(aVariable)));
        }

        // Decoding with the same variable list leaves age out, so the result must equal the source
        // with only person and name bound.
        final BindingSet aDecoded = Converters.ToSesame.toBindingSet(aVariables, BARC.LiteBindingSet.PARSER.parseFrom(aRow.build().toByteArray()));

        assertEquals(aSolution, aDecoded);
        // The named BindingSet form carries its variable names itself, so it decodes without a
        // separate list.
        assertEquals(aSolution, Converters.ToSesame.toBindingSet(BARC.BindingSet.PARSER.parseFrom(Converters.ToSNARL.toBindingSet(aSolution).toByteArray())));
    }

    @Test
    public void packetCarriesPayloadAndContextAcrossTheWire() throws Exception {
        // The context carries the format and the named graph as BARC extensions on the
        // ConnectionContext.
        final Protocol.ConnectionContext aContext = Protocol.ConnectionContext.newBuilder()
                                                                            .setExtension(BARC.format, "text/turtle")
                                                                            .setExtension(BARC.namedGraph, GRAPH.stringValue())
                                                                            .build();
        // the packet's id comes from the core messages; only the rest is checked here
        final Protocol.BigPacket aPacket = Protocol.BigPacket.newBuilder()
                                                             .setMessageType(50)
                                                             .setType(50)
                                                             .setPayload(Converters.ToSNARL.toGraph(mStatements).toByteString())
                                                             .setContext(aContext)
                                                             .setEndOfSequence(true)
                                                             .buildPartial();

        final ByteArrayOutputStream aWire = new ByteArrayOutputStream();
        // writeDelimitedTo puts the length before the message. parsePartialDelimitedFrom reads
        // that length back and also accepts the unset id.
        aPacket.writeDelimitedTo(aWire);

        // Without the registered BARC extensions, the parser keeps them as unknown fields and
        // getExtension does not see their values.
        final ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
        BARC.registerAllExtensions(aRegistry);
        final Protocol.BigPacket aReceived = Protocol.BigPacket.PARSER.parsePartialDelimitedFrom(new ByteArrayInputStream(aWire.toByteArray()), aRegistry);

        assertEquals(50, aReceived.getMessageType());
        assertTrue(aReceived.getEndOfSequence());
        assertEquals("text/turtle", aReceived.getContext().getExtension(BARC.format));
        assertEquals(GRAPH.stringValue(), aReceived.getContext().getExtension(BARC.namedGraph));
        assertEquals(new LinkedHashModel(mStatements),
                     Converters.ToSesame.toGraph(BARC.Graph.PARSER.parseFrom(aReceived.getPayload())));
    }
}

/*
 * Encodes 30000 statements one by one through a StreamedPacketWriter, which hands BigPackets to a
 * collecting sink. It then puts the packets into a BlockingDequeMessageStream and decodes the
 * Graph messages taken from it back into a model. Every packet must carry the stream's UUID, only
 * the last may mark the stream complete, and the reassembled statements must equal the input.
 */
package com.selrobex.barc.io;

import com.selrobex.barc.BarcPayloadDecoder;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.message.BlockingDequeMessageStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A graph too big for one packet is sent as a stream of packets of one message, the last ending the sequence, and
 * the receiving stream reads it back whole.
 */
public class StreamedPacketWriterTest {

    @Test
    public void bigGraphIsStreamedInPacketsAndReadBackWhole() throws Exception {
        final ValueFactory aFactory = SimpleValueFactory.getInstance();
        final List<Statement> aStatements = new ArrayList<>();
        // Each statement has its own subject and a long comment, so the total needs more than one
        // packet, as the size check below requires.
        for (int i = 0; i < 30000; i++) {
            aStatements.add(aFactory.createStatement(aFactory.createIRI("http://example.org/resource/" + i),
                                                     aFactory.createIRI("http://www.w3.org/2000/01/rdf-schema#comment"),
                                                     aFactory.createLiteral("a comment long enough to fill more than one packet, number " + i)));
        }

        final List<Protocol.BigPacket> aSent = new ArrayList<>();
        final UUID aId = UUID.randomUUID();
        // The sink collects packets in send order, and the packet factory stamps each packet with
        // the id made from aId.
        final StreamedPacketWriter aWriter = new StreamedPacketWriter(theMessage -> aSent.add((Protocol.BigPacket) theMessage),
                                                                      BARC.Graph.getDefaultInstance(), 1,
                                                                      new DefaultBigPacketFactory(Cores.uid(aId), 50, 50, null));
        for (Statement aStatement : aStatements) {
            aWriter.write(Converters.ToSNARL.toStatement(aStatement));
        }
        // finish sends what is still buffered; the check below requires that only this last packet
        // ends the sequence.
        aWriter.finish();

        assertTrue(aSent.size() > 1);
        for (int i = 0; i < aSent.size(); i++) {
            assertEquals(aId, Cores.uuid(aSent.get(i).getId()));
            // only the last packet ends the message
            assertEquals(i == aSent.size() - 1, PacketUtils.isStreamComplete(aSent.get(i)));
        }

        // The stream is keyed by the same UUID and decodes payloads with the BARC decoder.
        final MessageStream aStream = new BlockingDequeMessageStream(aId, ImmutableSet.<PayloadDecoder>of(new BarcPayloadDecoder()));
        aSent.forEach(aStream::put);
        // The stream reports complete once all packets, including the ending one, have been put.
        assertTrue(aStream.isComplete());

        final Model aReceived = new LinkedHashModel();
        // take returns decoded messages until it returns null. Each message is a Graph part, added
        // to the model.
        for (MessageLite aMessage = aStream.take(); aMessage != null; aMessage = aStream.take()) {
            aReceived.addAll(Converters.ToSesame.toGraph((BARC.Graph) aMessage));
        }

        // Once drained, the stream is finished and take keeps returning null.
        assertTrue(aStream.isFinished());
        assertNull(aStream.take());
        assertEquals(new LinkedHashModel(aStatements), aReceived);
        // This guards against both models being empty, which would also pass the equality check.
        assertFalse(aReceived.isEmpty());
    }
}

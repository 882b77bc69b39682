/*
 * Reads an RDF graph that arrives as a series of size-delimited `BigPacket` messages. Each packet
 * must carry a serialized `BARC.Graph`. Every statement in that graph is converted to a Sesame
 * statement and passed to the handler. Reading continues until a packet marks the stream as
 * complete.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

public final class ProtobufRDFReader extends RDFParserBase {
	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.Binary;
	}

	@Override
	public void parse(InputStream theInputStream, String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// The stream is read as length-prefixed messages, so any number of packets can follow one
		// another.
		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<>(theInputStream, Protocol.BigPacket.getDefaultInstance());

		// The handler is started before any statement is delivered and ended only after the
		// completion packet, matching the Rio handler contract.
		getRDFHandler().startRDF();

		Protocol.BigPacket aCmd;
		boolean more = true;

		while (more) {
			// The loop can only end through the completion flag checked below, so the stream must
			// finish with a packet flagged as complete.
			aCmd = aReader.read();

			// 50 is the packet type of an RDF graph
			if (aCmd.getType() != 50) {
				throw new RDFHandlerException("Malformed result, non-rdf result found");
			}
			BARC.Graph aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.Graph.PARSER);
			for (BARC.Statement aStmt : aTuple.getStatementsList()) {
				getRDFHandler().handleStatement(Converters.ToSesame.toStatement(aStmt));
			}

			// The completion flag is checked after the current packet's statements have been
			// delivered, so the statements in the last packet are not lost.
			more = !PacketUtils.isStreamComplete(aCmd);
		}

		getRDFHandler().endRDF();
	}

	@Override
	public void parse(Reader theReader, String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Only the byte-stream overload is supported, because packets are binary. `theBase` is
		// also ignored in the supported overload.
		throw new UnsupportedOperationException();
	}
}

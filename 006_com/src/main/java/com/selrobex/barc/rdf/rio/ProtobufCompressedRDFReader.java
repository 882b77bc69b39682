/*
 * Parses a stream of size-delimited BigPacket messages into statements for the configured RDF
 * handler. parse registers the BARC extensions, calls startRDF, then reads packets until one marks
 * the stream complete. Graph packets are decoded into statements with the current dictionary and
 * handed to handleStatement, and dictionary packets replace that dictionary. Any other packet type
 * aborts with RDFHandlerException. endRDF is reached only when the loop ends normally, and the
 * Reader overload is not supported.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.google.common.collect.Maps;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

/**
 * <p>Reader of some RDF data in a stream</p>
 */
public final class ProtobufCompressedRDFReader extends RDFParserBase {
	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.QName;
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
        ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
        BARC.registerAllExtensions(aRegistry);

        InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance(), aRegistry);

        getRDFHandler().startRDF();

        Protocol.BigPacket aCmd = null;

        boolean aMoreGraphs = true;

        Map<Integer, String> aDict = Maps.newHashMap();

        while (aMoreGraphs) {
            aCmd = aReader.read();

            // 52: compressed graph packet, 58: dictionary packet
            if (aCmd.getType() == 52) {
                BARC.CompressedGraph aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedGraph.PARSER);

                for (BARC.CompressedStatement aStmt : aTuple.getStatementsList()) {
                    getRDFHandler().handleStatement(Converters.ToSesame.toStatement(aStmt, aDict));
                }
            }
            else if (aCmd.getType() == 58) {
                BARC.Dictionary aResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);

                // The dictionary is replaced, not merged, so each graph packet is decoded only
                // with the mappings of the latest dictionary packet before it. The matching writer
                // clears its map after sending each dictionary, so the two sides agree.
                aDict = Cores.toIntStringMap(aResponse.getMappingsList());
            }
            else {
                throw new RDFHandlerException("Malformed result, non-rdf result found");
            }

            // The completion flag is checked after the packet is handled, so the statements or
            // mappings of the final packet still take effect.
            aMoreGraphs = !PacketUtils.isStreamComplete(aCmd);
        }

        getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		throw new UnsupportedOperationException();
	}
}

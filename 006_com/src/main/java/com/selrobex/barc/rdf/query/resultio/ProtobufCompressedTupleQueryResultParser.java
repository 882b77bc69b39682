/*
 * Parses a dictionary-compressed tuple result from a stream of size-delimited BARC packets into
 * Sesame handler callbacks. The first packet must be a select header of type 55 carrying the
 * variable names, which start the result. After it, packets of type 58 replace the string
 * dictionary, and packets of type 59 carry binding sets whose ids are resolved against the most
 * recent dictionary. Reading stops after the first packet flagged as stream complete, and then the
 * result is ended.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserBase;

/**
 <p>A compressed tuple query result parser using the BARC protocol</p>
 *
 *
 */
public final class ProtobufCompressedTupleQueryResultParser extends TupleQueryResultParserBase {

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
    }

    @Override
    public void parse(final InputStream in) throws IOException, QueryResultParseException,
            TupleQueryResultHandlerException {
        InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<>(in, Protocol.BigPacket.getDefaultInstance());

        Protocol.BigPacket aResponseCmd = aReader.read();

        if (aResponseCmd.getType() != 55) {
            throw new QueryResultParseException("Malformed result, missing response header");
        }

        BARC.SelectResult aResponse = PacketUtils.decode(aResponseCmd, BARC.SelectResult.PARSER);

        handler.startQueryResult(aResponse.getVariablesList());


        // Maps ids to strings; it stays empty until the first dictionary packet, so a tuple packet
        // that arrives first is converted against an empty map.
        Map<Integer, String> dict = Maps.newHashMap();

        // Read packets until the stream is complete
        boolean more = true;

        while (more) {
            Protocol.BigPacket aCmd = aReader.read();

            if (aCmd.getType() == 59) {
                BARC.CompressedTuples aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedTuples.PARSER);

                for (BARC.CompressedBindingSet aBinding : aTuple.getBindingSetsList()) {
                    // The header's variable list fixes which name each position in a compressed
                    // binding set belongs to.
                    handler.handleSolution(Converters.ToSesame.toBindingSet(aResponse.getVariablesList(), dict, aBinding));
                }
            }
            else if (aCmd.getType() == 58) {
                // a new dictionary replaces the previous one
                dict.clear();

                // The dictionary carries all mappings again rather than additions, which matches
                // the writer clearing its map after each dictionary it sends.
                BARC.Dictionary aDictResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);

                dict.putAll(Cores.toIntStringMap(aDictResponse.getMappingsList()));
            }
            else {
                // Any other type aborts mid-result: startQueryResult has already been called, but
                // endQueryResult never is.
                throw new QueryResultParseException("Malformed result, non compressed tuple result found");
            }
            // Checked for dictionary and tuple packets alike, so a complete flag on either kind
            // ends the loop.
            more = !PacketUtils.isStreamComplete(aCmd);
        }

        handler.endQueryResult();

    }
}

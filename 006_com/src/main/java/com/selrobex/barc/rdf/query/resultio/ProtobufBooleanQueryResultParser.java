/*
 * Reads a boolean query answer from a stream of size-delimited BARC packets and hands it to a
 * Sesame result handler. parse reads exactly one packet, rejects it unless its type is 54, and
 * decodes the result flag from it as an ask result. parseQueryResult wraps parse and forwards the
 * flag to the handler field inherited from QueryResultParserBase, so a handler must be set before
 * that call.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.QueryResultParserBase;

/**
 * <p>A boolean query result parser using the BARC protocol</p>
 */
public final class ProtobufBooleanQueryResultParser extends QueryResultParserBase implements BooleanQueryResultParser {
    @Override
    public BooleanQueryResultFormat getBooleanQueryResultFormat() {
        return ProtobufBooleanQueryResultFormat.INSTANCE;
    }

    @Override
    public boolean parse(final InputStream in) throws IOException, QueryResultParseException {
        // The reader is built fresh on each call around the given stream, so nothing is kept
        // between parses.
        InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<>(in, Protocol.BigPacket.getDefaultInstance());

        Protocol.BigPacket aResponseCmd = aReader.read();
        // 54 is the ask result packet type
        if (aResponseCmd.getType() != 54) {
            // Any other packet type, such as a tuple header, ends parsing here before the handler
            // is called.
            throw new QueryResultParseException("Malformed result, missing response header");
        }

        BARC.AskResult aResponse = PacketUtils.decode(aResponseCmd, BARC.AskResult.PARSER);
        // Only this single packet is consumed; there is no loop and no stream-complete check as in
        // the tuple parsers.
        return aResponse.getResult();
    }

    @Override
    public QueryResultFormat getQueryResultFormat() {
        return getBooleanQueryResultFormat();
    }

    @Override
    public void parseQueryResult(final InputStream in) throws IOException, QueryResultParseException, QueryResultHandlerException {
        boolean aResult = parse(in);

        // handler is the inherited field; if it is null this fails only after the stream has
        // already been read.
        handler.handleBoolean(aResult);
    }
}

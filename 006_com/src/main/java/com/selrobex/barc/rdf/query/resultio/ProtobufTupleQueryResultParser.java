/*
 * Parses plain BARC tuple results from size-delimited packets into Sesame handler callbacks. The
 * stream form wraps the InputStream in a reader and passes it to the reader form. The reader form
 * expects a select header of type 55 holding the variable names, followed only by tuple packets of
 * type 53. Each binding set in those packets is converted against the header's variables, and
 * reading stops after the first packet flagged complete, when the result is ended.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserBase;

/**
 <p>A tuple query result parser using the BARC protocol</p>
 *
 *
 */
public final class ProtobufTupleQueryResultParser extends TupleQueryResultParserBase {

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufTupleQueryResultFormat.INSTANCE;
    }

    @Override
    public void parse(final InputStream in) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        BARC.registerAllExtensions(registry);

        InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<>(in,
                                                                                                                          Protocol.BigPacket.getDefaultInstance());

        parse(aReader);
    }

    /**
     * Public, so a caller that already has a ProtobufReader of BigPackets can parse without an
     * InputStream.
     */
    public void parse(final ProtobufReader<Protocol.BigPacket> theReader) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
        Protocol.BigPacket aResponseCmd = theReader.read();

        if (aResponseCmd.getType() != 55) {
            throw new QueryResultParseException("Malformed result, missing response header");
        }

        // The variable list decoded here is reused for every binding set below, so its order fixes
        // how values are paired with names.
        BARC.SelectResult aResponse = PacketUtils.decode(aResponseCmd, BARC.SelectResult.PARSER);

        handler.startQueryResult(aResponse.getVariablesList());

        // Read packets until the stream is complete
        boolean more = true;

        while (more) {
            Protocol.BigPacket aCmd = theReader.read();

            // Unlike the compressed parser this form has no dictionary, so a dictionary packet or
            // any other type aborts after startQueryResult has already been sent.
            if (aCmd.getType() != 53) {
                throw new QueryResultParseException("Malformed result, non-tuple result found");
            }
            BARC.Tuples aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.Tuples.PARSER);

            for (BARC.LiteBindingSet aBinding : aTuple.getBindingSetsList()) {
                // Values are converted with no dictionary lookup, matching the plain writer, which
                // converts without a map.
                handler.handleSolution(Converters.ToSesame.toBindingSet(aResponse.getVariablesList(), aBinding));
            }

            // The complete flag on a tuple packet is the only way the loop ends normally.
            more = !PacketUtils.isStreamComplete(aCmd);
        }

        handler.endQueryResult();
    }
}

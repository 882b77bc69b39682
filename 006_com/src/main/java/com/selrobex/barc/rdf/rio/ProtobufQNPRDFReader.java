/*
 * Parses a stream of size-delimited BigPacket messages in the QNP layout into statements for the
 * configured RDF handler. It accepts three packet types until one marks the stream complete.
 * Namespace dictionary packets add id-to-string mappings. Predicate dictionary packets add
 * predicate ids mapped to URIs, which are decoded with the namespace dictionary. Graph packets
 * carry statements that may leave out parts repeated from the statement before. toStatement
 * rebuilds each statement from its present fields and from the previous statement, which carries
 * over across graph packets; both dictionaries grow over the whole parse and are never cleared.
 */
package com.selrobex.barc.rdf.rio;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

public final class ProtobufQNPRDFReader extends RDFParserBase {
    @Override
    public RDFFormat getRDFFormat() {
        return ProtobufRDFFormat.QNP;
    }

    @Override
    public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
        throw new UnsupportedOperationException("Use RDFParser.parse(InputStream, string)");
    }

    @Override
    public void parse(InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
        final ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
        BARC.registerAllExtensions(aRegistry);

        InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance(), aRegistry);

        getRDFHandler().startRDF();

        Protocol.BigPacket aCmd = null;

        boolean aMoreGraphs = true;

        // id to namespace dictionary, local to the current parse
        IntObjectMap<String> aDict = CarrotUtil.newIntObjectMap();

        // predicate dictionary
        LongObjectMap<URI> aPredDict = CarrotUtil.newLongObjectMap();

        // The statement last handed to the handler. It stays set across packets because a later
        // statement's missing subject, predicate or object is filled in from it.
        Statement aLast = null;
        while (aMoreGraphs) {
            aCmd = aReader.read();

            // 63: QNP graph packet, 58: dictionary packet, 61: predicate dictionary packet
            if (aCmd.getType() == 63) {
                final BARC.QNPGraph aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.QNPGraph.PARSER, aRegistry);
                // A null decode result adds no statements, but the completion check below still
                // runs for that packet.
                if (aTuple != null) {
                    for (BARC.QNPStatement aStmt : aTuple.getStatementsList()) {
                        aLast = toStatement(aStmt, aPredDict, aDict, aLast);

                        getRDFHandler().handleStatement(aLast);
                    }
                }
            }
            else if (aCmd.getType() == 58) {
                final BARC.Dictionary aResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);
                if (aResponse != null) {
                    for (Core.IntStringMapEntry aEntry : aResponse.getMappingsList()) {
                        // Entries are added to the existing map, so ids from earlier dictionary
                        // packets stay valid; a repeated key takes the newer string.
                        aDict.put(aEntry.getKey(), aEntry.getValue());
                    }
                }
            }
            else if (aCmd.getType() == 61) {
                final BARC.PredicateDictionary aResponse = PacketUtils.decode(aCmd, BARC.PredicateDictionary.PARSER);
                if (aResponse != null) {
                    for (BARC.PredicateEntry aEntry : aResponse.getEntriesList()) {
                        // Each predicate value is decoded with the namespace dictionary as it
                        // stands at this point. The dictionary packet defining its namespace
                        // therefore has to arrive first, and the QNP writer sends it first.
                        aPredDict.put(aEntry.getId(), (URI) Converters.ToSesame.toValue(aEntry.getValue(), aDict));
                    }
                }
            }
            else {
                throw new RDFHandlerException("Malformed result, non-rdf result found");
            }

            aMoreGraphs = !PacketUtils.isStreamComplete(aCmd);
        }

        getRDFHandler().endRDF();
    }

    /**
     * Absent subject, predicate or object fields are copied from theLast, while an absent context
     * becomes null instead of being inherited. For example, after (s, p, o1), a statement carrying
     * only o2 decodes to (s, p, o2). The first statement needs all three fields because theLast is
     * null at that point. A subject or context that decodes to a literal fails the cast and is
     * rethrown as RDFHandlerException.
     */
    private Statement toStatement(final BARC.QNPStatement theStmt, final LongObjectMap<URI> thePredDict, final IntObjectMap<String> theDict, final Statement theLast) throws RDFHandlerException {

        try {
            Resource subj = theStmt.hasExtension(BARC.subject)
                            ? (Resource) Converters.ToSesame.toValue(theStmt.getExtension(BARC.subject), theDict)
                            : theLast.getSubject();

            // An id that is missing from the predicate dictionary gets null from the map.
            URI pred = theStmt.hasExtension(BARC.predicate)
                       ? thePredDict.get(theStmt.getExtension(BARC.predicate))
                       : theLast.getPredicate();

            Value obj =  theStmt.hasExtension(BARC.object)
                         ? Converters.ToSesame.toValue(theStmt.getExtension(BARC.object), theDict)
                         : theLast.getObject();

            Resource ctx = theStmt.hasExtension(BARC.context)
                           ? (Resource) Converters.ToSesame.toValue(theStmt.getExtension(BARC.context), theDict)
                           : null;

            return DrasatorValueFactory.instance().createStatement(subj, pred, obj, ctx);
        } catch (InvalidProtocolBufferException e) {
            throw new RDFHandlerException(e);
        } catch (ClassCastException e) {
            throw new RDFHandlerException(e);
        }
    }
}

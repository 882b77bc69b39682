/*
 * Offers a lazily decoded view of statements held in a byte string of raw BigPacket messages. Each
 * iteration call opens a new reader over the same bytes, so iterations are independent and each
 * starts from the first packet; the extension registry is built once per source and shared. An
 * iteration reads packets only when its current statement iterator is exhausted. Graph packets
 * supply the next batch, dictionary packets replace the mapping used to decode them, and other
 * packet types raise IOException. The source reports a null context, and close does nothing.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamRawProtobufReader;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementIteration;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufCompressedStatementSource implements StatementSource {

    private final ByteString mBytes;

    private final ExtensionRegistry mRegistry;

    public ProtobufCompressedStatementSource(final ByteString theBytes) {
        mBytes = theBytes;
        mRegistry = ExtensionRegistry.newInstance();
        BARC.registerAllExtensions(mRegistry);
    }

    @Override
    public StatementIteration<Exception> iteration() throws IOException {
        return new AbstractStatementIteration<Exception>() {
            private InputStreamRawProtobufReader<Protocol.BigPacket> aReader =
                new InputStreamRawProtobufReader<Protocol.BigPacket>(mBytes.newInput(), Protocol.BigPacket.getDefaultInstance(), mRegistry);

            // Becomes false once a packet marks the stream complete; after that no further packet
            // is read.
            private boolean mMoreGraphs = true;

            // Holds the statements of the latest graph packet. It starts empty, so the first
            // hasNext or next call reads packets.
            private Iterator<BARC.CompressedStatement> mStmts = Iterators.emptyIterator();

            private Map<Integer, String> aDict = Maps.newHashMap();

            @Override
            public void close() throws IOException {

            }

            @Override
            public boolean hasNext() throws IOException {
                if (!mStmts.hasNext()) {
                    moveToNextGraph();
                }
                return mStmts.hasNext();
            }

            @Override
            public Statement next() throws IOException {
                // Once the stream is complete and no statement is left, mStmts stays exhausted and
                // its next throws NoSuchElementException, so callers check hasNext first.
                if (!mStmts.hasNext()) {
                    moveToNextGraph();
                }

                BARC.CompressedStatement aStmt = mStmts.next();

                return Converters.ToSesame.toStatement(aStmt, aDict);
            }

            // Keeps reading while the stream has more packets and no statement is ready, which
            // skips dictionary packets and empty graph packets. For example, a dictionary packet
            // followed by a graph of three statements leaves mStmts holding those three and aDict
            // set to decode them.
            private void moveToNextGraph() throws InvalidProtocolBufferException, IOException {
                while (mMoreGraphs && !mStmts.hasNext()) {
                    Protocol.BigPacket aCmd = aReader.read();

                    // 52: compressed graph packet, 58: dictionary packet
                    if (aCmd.getType() == 52) {
                        BARC.CompressedGraph aGraph = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedGraph.PARSER);

                        mStmts = aGraph.getStatementsList().iterator();
                    }
                    else if (aCmd.getType() == 58) {
                        BARC.Dictionary aResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);

                        aDict = Cores.toIntStringMap(aResponse.getMappingsList());

                        mStmts = Iterators.emptyIterator();
                    }
                    else {
                        throw new IOException("Malformed result, non-rdf result found");
                    }

                    mMoreGraphs = !PacketUtils.isStreamComplete(aCmd);
                }
            }
        };
    }

    @Override
    public Resource getContext() {
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}

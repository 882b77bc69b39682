/*
 * Sends the reasoner's schema to the client. A connection with reasoning forced on is opened, and
 * its reasoner view supplies getSchema(). The schema is wrapped in a MemoryStatementSource and
 * written as a GraphStream reply carrying the request's id, message type and context. Only the
 * ExportSchema packet type is routed here, and the connection is closed in the finally block.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

final class ExportSchemaServerFunction extends SNARLReasoningServerFunction {

    @Inject
    ExportSchemaServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.ExportSchema.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.ExportSchema;
    }

    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        // Stays null until getConnection succeeds, so the finally block closes only what was
        // actually opened.
        DatabaseConnection aConn = null;
        try {
            aConn = getConnection(thePacket.getContext(), true);

            ConnectableReasonerConnection aReasonerConn = aConn.as(ConnectableReasonerConnection.class).get();

            // The payload type is GraphStream, so the schema travels to the client as RDF
            // statements rather than as a proof list.
            theChannel.writeAndFlush(Message.create(thePacket.getId(), thePacket.getMessageType(), RDFTypes.GraphStream, thePacket.getContext(), new MemoryStatementSource(aReasonerConn.getSchema())));
        }
        catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        }
        catch (ClassCastException e) {
            throw new DrasatorException("Malformed incoming message");
        } finally {
            closeQuietly(aConn);
        }
    }
}

/*
 * Reports whether the data is consistent under reasoning for a chosen set of named graphs. The
 * payload is a list of graph IRI strings; these are converted to IRIs and passed to the reasoner
 * view of a connection with reasoning forced on. The boolean result goes back with Boolean as both
 * its message type and its payload type. When the connection has no reasoner view the answer
 * defaults to true. Errors from the transaction lookup or the reasoner are wrapped in
 * DrasatorException, and the connection is closed in the finally block.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.drasator.stark.Values;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import com.drasator.stark.IRI;

final class IsConsistentServerFunction extends SNARLReasoningServerFunction {

    @Inject
    IsConsistentServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.IsConsistent.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.IsConsistent;
    }

    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        DatabaseConnection aConn = null;

        try {
            aConn = getConnection(thePacket.getContext(), true);

            // Because of erasure this cast checks only that the payload is a List; a non-String
            // element surfaces as ClassCastException when Values::iri receives it on the next
            // line, still inside the try, so both cases end as "Malformed incoming message".
            @SuppressWarnings("unchecked")
            List<String> aList = (List<String>) thePacket.getObject();
            // Each string becomes one IRI, in the same order; an empty list yields an empty
            // active-graph list, which is passed to isConsistent as it is.
            List<IRI> aActiveGraphs = aList.stream().map(Values::iri).collect(Collectors.toList());

            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // Starts at true, so a connection lacking the reasoner view is reported as consistent
            // instead of being refused as the explanation handlers do.
            boolean isConsistent = true;
            if (aReasonerConn.isPresent()) {
                isConsistent = aReasonerConn.get().isConsistent(aActiveGraphs);
            }

            theChannel.writeAndFlush(Message.create(thePacket.getId(), PrimitiveTypes.Boolean, PrimitiveTypes.Boolean, thePacket.getContext(), isConsistent));
        }
        catch (UnknownTransactionException | ReasoningException e) {
            throw new DrasatorException(e);
        }
        catch (ClassCastException e) {
            throw new DrasatorException("Malformed incoming message");
        }
        finally {
            closeQuietly(aConn);
        }
    }
}

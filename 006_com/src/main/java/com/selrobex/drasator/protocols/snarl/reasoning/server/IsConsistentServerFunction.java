/*
 * Server handler for IsConsistent messages. It opens a database connection for the message's
 * context and turns the payload's list of strings into URIs. It asks the reasoner whether those
 * active graphs are consistent and writes the answer back as a Boolean message. When the
 * connection has no reasoning support, the answer is true rather than an error. Unknown
 * transactions, reasoning failures and malformed payloads become DrasatorException, and the
 * connection is always closed.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;

import org.openrdf.model.URI;

final class IsConsistentServerFunction extends KernelServerFunction {

    @Inject
    IsConsistentServerFunction(final Provider<Kernel> theKernel) {
        super(theKernel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.IsConsistent.value());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.IsConsistent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        DatabaseConnection aConn = null;

        try {
            aConn = getConnection(thePacket.getContext(), true);

            @SuppressWarnings("unchecked")
            List<URI> aActiveGraphs = Lists.transform((List<String>) thePacket.getObject(), new Function<String, URI>() {
                @Override
                public URI apply(String input) {
                    return Values.uri(input);
                }
            });

            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // Defaults to true, so a connection without reasoning reports consistent. For example,
            // a database with reasoning disabled always gets true here.
            boolean isConsistent = true;
            if (aReasonerConn.isPresent()) {
                isConsistent = aReasonerConn.get().isConsistent(aActiveGraphs);
            }

            // Both types are PrimitiveTypes.Boolean rather than IsConsistent, and the reply reuses
            // the request's id. ReasoningClientImpl unboxes the payload, so it must not be null.
            theChannel.writeAndFlush(Message.create(
                    thePacket.getId(), 
                    PrimitiveTypes.Boolean,
                    PrimitiveTypes.Boolean, 
                    thePacket.getContext(), 
                    isConsistent
            ));
        } catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        } catch (ReasoningException e) {
            throw new DrasatorException(e);
        } catch (ClassCastException e) {
            // Only the message text is kept; the ClassCastException itself is not attached.
            throw new DrasatorException("Malformed incoming message");
        } finally {
            closeQuietly(aConn);
        }
    }
}

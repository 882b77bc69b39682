/*
 * Server handler for ExplainInference messages. It reads the expression and options from the
 * ExplanationRequest payload, then opens a database connection for the message's context. If
 * reasoning is enabled on that connection, it asks the explainer for proofs of the expression and
 * writes them back on the channel as a ProofList. An unknown transaction becomes a
 * DrasatorException, a connection without reasoning raises one directly, and the connection is
 * closed on every exit.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ProofPacketTypes;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Optional;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

final class ExplainInferenceServerFunction extends KernelServerFunction {
    @Inject
    ExplainInferenceServerFunction(final Provider<Kernel> theKernel) {
        super(theKernel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.ExplainInference.value());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.ExplainInference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        // The payload is read before any connection is opened. A ClassCastException here is not
        // converted to a DrasatorException.
        ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
        // The expression is passed unchanged to the explainer. ReasoningClientImpl routes the
        // INCONSISTENCY instance to the other handler, so it does not arrive here from that
        // client.
        Expression aExpr = aRequest.getExpression();

        DatabaseConnection aConn = null;

        try {
            aConn = getConnection(thePacket.getContext(), true);

            // When reasoning is absent, the handler throws instead of replying. This differs from
            // IsConsistentServerFunction, which answers true in that case.
            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);
            if (!aReasonerConn.isPresent()) {
                throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
            }

            Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(aExpr, aRequest.getOptions());

            // The request's own message type is echoed back, and canHandle accepts only
            // ExplainInference, so the reply is always typed ExplainInference with a Proof
            // payload.
            theChannel.writeAndFlush(Message.create(
                    thePacket.getId(),
                    thePacket.getMessageType(),
                    ProofPacketTypes.Proof,
                    thePacket.getContext(),
                    new ProofList(aExplanations)
            ));
        } catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        }
        finally {
            // Runs on every exit, including when getConnection threw and aConn is still null.
            closeQuietly(aConn);
        }
    }
}

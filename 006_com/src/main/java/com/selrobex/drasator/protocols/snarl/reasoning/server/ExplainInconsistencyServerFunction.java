/*
 * Server handler for ExplainInconsistency messages. It opens a database connection for the
 * message's context and requires reasoning support on it. It then asks that connection's explainer
 * to explain DrasatorExplainer.INCONSISTENCY with the request's options and writes the proofs back
 * on the channel. Only the options are taken from the ExplanationRequest; its expression is
 * ignored. Unknown transactions and any ClassCastException inside the try become
 * DrasatorException, and the connection is closed on every exit.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.common.base.Options;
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
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Optional;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

final class ExplainInconsistencyServerFunction extends KernelServerFunction {
    @Inject
    ExplainInconsistencyServerFunction(final Provider<Kernel> theKernel) {
        super(theKernel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range<Integer> getMessageRange() {
        // A single message code, matching the one type accepted by canHandle.
        return Range.singleton(ReasoningPacketTypes.ExplainInconsistency.value());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.ExplainInconsistency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        DatabaseConnection aConn = null;

        try {
            aConn = getConnection(thePacket.getContext(), true);

            // An absent Optional means reasoning is off for this connection. The handler then
            // fails before reading the payload.
            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);
            if (!aReasonerConn.isPresent()) {
                throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
            }

            // The cast sits inside the try, so a wrong payload type is reported as "Malformed
            // input message". ExplainInferenceServerFunction casts outside its try instead.
            ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
            Options aOptions = aRequest.getOptions();

            Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(DrasatorExplainer.INCONSISTENCY, aOptions);

            // The reply reuses the request's id and context. It is typed ExplainInconsistency and
            // carries a ProofList payload of type Proof.
            theChannel.writeAndFlush(Message.create(
                    thePacket.getId(),
                    ReasoningPacketTypes.ExplainInconsistency,
                    ProofPacketTypes.Proof,
                    thePacket.getContext(),
                    new ProofList(aExplanations)
            ));
        } catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        } catch (ClassCastException e) {
            // Only the message text is kept; the ClassCastException itself is not attached.
            throw new DrasatorException("Malformed input message");
        }
        finally {
            // Runs on every exit, including when getConnection threw and aConn is still null.
            closeQuietly(aConn);
        }
    }
}

/*
 * Answers an inconsistency-explanation request. It opens a database connection with reasoning
 * forced on and takes the reasoner view of that connection. It then asks the view's explainer to
 * explain DrasatorExplainer.INCONSISTENCY under the options carried by the request, and writes the
 * resulting proofs back on the channel as one ProofList reply. Both getMessageRange and canHandle
 * pin this handler to the single ExplainInconsistency packet type. The connection opened in
 * handleMessage is closed in the finally block whether the reply is sent or an error is raised.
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
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.Optional;

final class ExplainInconsistencyServerFunction extends SNARLReasoningServerFunction {

    @Inject
    ExplainInconsistencyServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.ExplainInconsistency.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.ExplainInconsistency;
    }

    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        // Declared outside the try so the finally block can reach it; if getConnection throws, it
        // is still null when it is handed to closeQuietly.
        DatabaseConnection aConn = null;
        try {
            aConn = getConnection(thePacket.getContext(), true);

            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // getConnection forces reasoning on in the context, yet the connection may still lack
            // the reasoner view, and then the request is refused rather than answered.
            if (!aReasonerConn.isPresent()) {
                throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
            }

            // A payload that is not an ExplanationRequest throws ClassCastException here, which
            // the catch below turns into a "Malformed input message" error.
            ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
            Options aOptions = aRequest.getOptions();

            Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(DrasatorExplainer.INCONSISTENCY, aOptions);

            // The reply reuses the request id so the client can pair it with its request, names
            // ExplainInconsistency as its message type and carries Proof as its payload type.
            theChannel.writeAndFlush(Message.create(thePacket.getId(), ReasoningPacketTypes.ExplainInconsistency, ProofPacketTypes.Proof, thePacket.getContext(), new ProofList(aExplanations)));
        }
        catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        }
        catch (ClassCastException e) {
            throw new DrasatorException("Malformed input message");
        }
        finally {
            closeQuietly(aConn);
        }
    }
}

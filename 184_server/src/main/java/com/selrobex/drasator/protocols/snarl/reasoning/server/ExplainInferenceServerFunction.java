/*
 * Answers a request to explain why a given axiom holds. The ExplanationRequest carries the axiom
 * and the options, and a connection with reasoning forced on is opened. The proofs that
 * connection's explainer returns for the axiom are sent back as a ProofList under the request's id
 * and its own message type. Only the ExplainInference packet type is routed here, and the
 * connection is closed in the finally block whichever way the try ends.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.drasator.stark.Axiom;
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
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.Optional;

final class ExplainInferenceServerFunction extends SNARLReasoningServerFunction {

    @Inject
    ExplainInferenceServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return Range.singleton(ReasoningPacketTypes.ExplainInference.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return theType == ReasoningPacketTypes.ExplainInference;
    }

    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws DrasatorException {
        // The payload is read and cast before any connection is opened, so a payload that is not
        // an ExplanationRequest fails with nothing yet to close.
        ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
        Axiom aExpr = aRequest.getExpression();

        DatabaseConnection aConn = null;
        try {
            aConn = getConnection(thePacket.getContext(), true);

            Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

            // Even with reasoning forced on by getConnection, the connection may lack the reasoner
            // view; the request is then refused with a DrasatorException.
            if (!aReasonerConn.isPresent()) {
                throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
            }

            Iterable<Proof> aExplanations = aReasonerConn.get()
                                                         .getExplainer()
                                                         .explain(aExpr, aRequest.getOptions());

            // The reply echoes the request's own message type rather than naming the
            // ExplainInference constant, and it wraps the proofs in one ProofList.
            theChannel.writeAndFlush(Message.create(thePacket.getId(), thePacket.getMessageType(), ProofPacketTypes.Proof, thePacket.getContext(), new ProofList(aExplanations)));
        }
        catch (UnknownTransactionException e) {
            // A transaction the server does not recognise is rethrown wrapped in
            // DrasatorException, the exception type handleMessage declares.
            throw new DrasatorException(e);
        } finally {
            closeQuietly(aConn);
        }
    }
}

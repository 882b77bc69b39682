/*
 * Answers a client request to explain how a given statement pattern is inferred. The
 * ExplanationRequest's Expression and options are passed to the explainer of the connection's
 * ConnectableReasonerConnection, and the resulting proofs go back as a ProofList. It registers for
 * the single ExplainInference packet type, throws when the connection has no reasoning support,
 * and closes the connection in a finally block.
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

	@Override
	public Range<Integer> getMessageRange() {
		return Range.singleton(ReasoningPacketTypes.ExplainInference.value());
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return theType == ReasoningPacketTypes.ExplainInference;
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		// The cast and expression lookup run before the try, so no connection is open yet if the
		// payload is not an ExplanationRequest; that ClassCastException propagates as is rather
		// than as a DrasatorException.
		ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
		Expression aExpr = aRequest.getExpression();

		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(thePacket.getContext(), true);

			Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

			if (!aReasonerConn.isPresent()) {
				throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");
			}

			Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(aExpr, aRequest.getOptions());

			// Echoing the incoming message type gives the reply the ExplainInference type, since
			// canHandle accepts no other; the id and context are reused so the client can match
			// the reply.
			theChannel.writeAndFlush(Message.create(thePacket.getId(), thePacket.getMessageType(), ProofPacketTypes.Proof, thePacket.getContext(), new ProofList(aExplanations)));
		}
		catch (UnknownTransactionException e) {
			// The exception is wrapped in a DrasatorException, the only checked exception
			// handleMessage declares.
			throw new DrasatorException(e);
		}
		finally {
			closeQuietly(aConn);
		}
	}
}

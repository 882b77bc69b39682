/*
 * Answers a client request to explain why the database is inconsistent. handleMessage opens a
 * connection for the request's context and requires it to expose a ConnectableReasonerConnection.
 * It then asks that reasoner's explainer for proofs of DrasatorExplainer.INCONSISTENCY, using the
 * request's options, and writes them back as a ProofList. The function claims only the
 * ExplainInconsistency packet type, and the connection is released in a finally block.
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

	@Override
	public Range<Integer> getMessageRange() {
		// A singleton range means this function claims exactly one numeric message code, the one
		// for ExplainInconsistency.
		return Range.singleton(ReasoningPacketTypes.ExplainInconsistency.value());
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return theType == ReasoningPacketTypes.ExplainInconsistency;
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(thePacket.getContext(), true);
			
			// as() yields an absent Optional when the connection has no reasoning support, and
			// that case is turned into an error rather than an empty answer.
			Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);
			
			if (!aReasonerConn.isPresent()) {
				throw new DrasatorException("Cannot get explanations, reasoning is not enabled for this connection");	
			}
			
			// The cast sits inside the try, so a payload that is not an ExplanationRequest raises
			// ClassCastException and is reported as a malformed message.
			ExplanationRequest aRequest = (ExplanationRequest) thePacket.getObject();
			Options aOptions = aRequest.getOptions();
			
			Iterable<Proof> aExplanations = aReasonerConn.get().getExplainer().explain(DrasatorExplainer.INCONSISTENCY, aOptions);
			
			// The reply reuses the request id and context so the client can pair it with its
			// request; its type is fixed to ExplainInconsistency and its payload is typed as
			// Proof.
			theChannel.writeAndFlush(Message.create(thePacket.getId(), ReasoningPacketTypes.ExplainInconsistency, ProofPacketTypes.Proof, thePacket.getContext(), new ProofList(aExplanations)));
						
		}
		catch (UnknownTransactionException e) {
			throw new DrasatorException(e);
		}
		catch (ClassCastException e) {
			throw new DrasatorException("Malformed input message");
		}
		finally {
			// This runs on every exit, and aConn is still null here if getConnection itself threw.
			closeQuietly(aConn);
		}
	}
}

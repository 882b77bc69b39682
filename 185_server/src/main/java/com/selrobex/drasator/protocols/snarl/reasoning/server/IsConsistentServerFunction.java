/*
 * Answers whether the database is consistent with respect to a list of named graphs sent by the
 * client. The payload is read as a list of strings, mapped to URIs and passed to the connection's
 * ConnectableReasonerConnection. The boolean result is written back with the request's id and
 * context. When the connection has no reasoning support, the answer is true rather than an error.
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

	@Override
	public Range<Integer> getMessageRange() {
		return Range.singleton(ReasoningPacketTypes.IsConsistent.value());
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return theType == ReasoningPacketTypes.IsConsistent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws DrasatorException {

		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(thePacket.getContext(), true);

			// Lists.transform returns a lazy view, so each string becomes a URI only when the
			// reasoner reads it; a non-String element then surfaces as ClassCastException inside
			// isConsistent, which the catch below still reports as malformed.
			List<URI> aActiveGraphs = Lists.transform((List<String>) thePacket.getObject(), new Function<String, URI>() {
				@Override
				public URI apply(final String theStr) {
					return Values.uri(theStr);
				}
			});

			Optional<ConnectableReasonerConnection> aReasonerConn = aConn.as(ConnectableReasonerConnection.class);

			// This is the answer sent when the connection has no reasoner.
			boolean isConsistent = true;

			if (aReasonerConn.isPresent()) {
				isConsistent = aReasonerConn.get().isConsistent(aActiveGraphs);
			}

			// Both the message type and the payload type are PrimitiveTypes.Boolean, and the
			// payload is the autoboxed result.
			theChannel.writeAndFlush(Message.create(thePacket.getId(), PrimitiveTypes.Boolean, PrimitiveTypes.Boolean, thePacket.getContext(), isConsistent));

		}
		catch (UnknownTransactionException e) {
			throw new DrasatorException(e);
		}
		catch (ReasoningException e) {
			// Reasoner failures during the consistency check are wrapped the same way as
			// transaction errors.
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

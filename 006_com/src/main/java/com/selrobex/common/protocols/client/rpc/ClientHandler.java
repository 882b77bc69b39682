package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.base.Preconditions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.UUID;

/**
 * <p>Handler at the end of the client pipeline which will receive all results from the server and pass them onto the appropriate listener.</p>
 *
 */
public final class ClientHandler<C extends MessageContext> extends SimpleChannelInboundHandler<Message<C, ?>> {

	/**
	 * The listener which will handle all incoming messages from the server.
	 */
	private final ClientMessageListener<C> mClientListener;

	/**
	 * <p>Create a new ClientHandler using the provided listener to handle all incoming messages</p>
	 *
	 * @param theClientListener the listener to delegate to
	 */
	public ClientHandler(ClientMessageListener<C> theClientListener) {
		mClientListener = Preconditions.checkNotNull(theClientListener);
	}

	/**
	 * <p>This handles various errors arising from the server side.  These should also be relayed to the listener.</p>
	 * <p>Be advised that certain core errors (like DiskErrors) may also result in the server closing the channel to save itself.
	 * Therefore, if the listener keeps a list of pending executions, it should close and clean these as well.</p>
	 *
	 * @param theChannelHandlerContext
	 * @param theCause                 the client should be prepared to handle either all exceptions, matched server exceptions on the client, or errors arising from
	 *                                 the client itself.
	 * @throws Exception
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext theChannelHandlerContext,
	                            Throwable theCause) throws Exception {
		// The request id is looked up in order: first the exception itself, then the channel
		// attribute, then the handler-context attribute. The first non-null value wins.
		UUID aId = null;
		if (theCause instanceof IdAwareException) {
			aId = ((IdAwareException) theCause).getId();
		}

		if (aId == null) {
			// DefaultRPCClient sets this attribute before each write and removes it when the write
			// completes, so it may already be gone here.
			aId = theChannelHandlerContext.channel().attr(RPCConsts.ATTR_ID).get();
		}
		if (aId == null) {
			aId = theChannelHandlerContext.attr(RPCConsts.ATTR_ID).get();
		}

		// aId can still be null here, so the listener must accept a null id and treat the error as
		// not tied to one request.
		mClientListener.errorReceived(aId, theCause);
	}

	/**
	 * <p>Delegates the message onto the listener.</p>
	 *
	 * @param theChannelHandlerContext
	 * @param theCommand               a command sent from the server to the client
	 * @throws Exception
	 */
	@Override
	public void channelRead0(ChannelHandlerContext theChannelHandlerContext,
	                         Message<C, ?> theCommand) throws Exception {
		mClientListener.messageReceived(theCommand);
	}

	/**
	 * <p>Listener which will handle all incoming messages from the server.</p>
	 */
	interface ClientMessageListener<C extends MessageContext> {

		/**
		 * <p>Called when a message is received from the server to be handled by the client listener</p>
		 *
		 * @param theMessage the message that was received from the server
		 */
		<T> void messageReceived(Message<C, T> theMessage);

		/**
		 * <p>Called when an error was received from the server</p>
		 *
		 * @param theId the ID of the message that should get handed the error
		 * @param theCause the error received
		 */
		void errorReceived(UUID theId, Throwable theCause);
	}

	/**
	 * Signals that the server closed the channel. DefaultClientListener treats it like
	 * ClosedChannelException and fails every pending request.
	 */
	public static final class ServerClosedChannelException extends Exception {
		public ServerClosedChannelException() {
			super("The channel to the server was closed, request cannot be completed.");
		}
	}
}

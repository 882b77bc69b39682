package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.base.Preconditions2;
import com.selrobex.common.base.ThrowingSupplier;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Callback;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of an RPCClient.</p>
 *
 */
public class DefaultRPCClient<C extends MessageContext> implements RPCClient<C> {
    /**
     * Our logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRPCClient.class);
    protected final ChannelFuture mChannelFuture;
    /**
     * Guards GROUP and REF_COUNT. All clients share one event loop group, which is created on
     * first acquire and shut down when the last client releases it.
     */
    private static final ReentrantLock GROUP_LOCK = new ReentrantLock();
    /**
     * The number of clients currently using the shared event loop group
     */
    private static int REF_COUNT = 0;
    private static EventLoopGroup GROUP;

    /**
     * The possible authorized requests which have been submitted to the client
     */
    private final Multimap<UUID, Callback<Message<C, ?>, UUID>> mCmds = Multimaps.synchronizedSetMultimap(HashMultimap.<UUID, Callback<Message<C, ?>, UUID>>create());
    private final Channel mChannel;
    private final ClientHandler.ClientMessageListener<C> mClientListener;
    /**
     * Records if the client is closed
     */
    private boolean mClosed = false;
    /**
     * At Long.MAX_VALUE the overall wait in get is effectively unbounded; get ends only on a
     * reply, an error or a closed channel.
     */
    private static final long TIMEOUT = Long.MAX_VALUE;

    /**
     * <p>Create a new DefaultRPCClient connecting to a server at the specified socket address</p>
     *
     * @param theServerAddress   the socket address from which to connect to the server
     * @param theSecure          true if should use SSL to connect to the server
     * @param theProtocolHandler the protocol handler to use on the client
     * @throws ConnectException throws an exception if unable to connect to the server
     */
    public DefaultRPCClient(SocketAddress theServerAddress,
                            boolean theSecure,
                            ClientProtocol theProtocolHandler) throws ConnectException {
        // channel class chosen based on if connecting to remote or local
        boolean isLocal = theServerAddress instanceof LocalAddress;

        // Built before connecting because each ClientHandler created by the initializer reads this
        // field.
        mClientListener = new DefaultClientListener<C>(mCmds);

        // Acquired before bootstrapping because the bootstrap uses GROUP. Every failure path below
        // releases it exactly once, keeping REF_COUNT balanced.
        acquireGroup(isLocal);

        Bootstrap aBootstrap = new Bootstrap().group(GROUP)
                .channel(isLocal? LocalChannel.class : NioSocketChannel.class)
                .handler(createChannelInitializer(theProtocolHandler, isLocal, theSecure));

        // These socket options apply to NIO sockets only; local channels skip them.
        if (!isLocal) {
            aBootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            aBootstrap.option(ChannelOption.TCP_NODELAY, true);
        }

        mChannelFuture = aBootstrap.connect(theServerAddress);

        try {
            // Blocks until the connect attempt finishes; sync rethrows a connect failure into the
            // catch blocks below.
            mChannel = mChannelFuture.sync().channel();
        }
        catch (InterruptedException e) {
            mClosed = true;
            releaseGroup();
            throw new ConnectException(String.format("Failed to connect to %s, connection interrupted.", theServerAddress));
        }
        catch (Exception e) {
            mClosed = true;
            releaseGroup();
            throw new ConnectException(e.getMessage());
        }

        // Covers a connect that completed without success; finally releases the group even though
        // the exception propagates.
        if (!mChannelFuture.isSuccess()) {
            mClosed = true;
            try {
                LOGGER.debug(String.format("Failed to connect to %s", theServerAddress), mChannelFuture.cause());

                throw new ConnectException(mChannelFuture.cause().getMessage());
            }
            finally {
                releaseGroup();
            }
        }
    }

    /**
     * @param theProtocol
     * @param theLocal
     * @param theSecure
     * @return ChannelInitializer
     */
    private ChannelInitializer createChannelInitializer(final ClientProtocol theProtocol, final boolean theLocal, final boolean theSecure) {
        // Local channels get only the ClientHandler: no SSL, and theProtocol is not applied.
        ChannelInitializer aDefaultInitializer;

        if (theLocal) {
            aDefaultInitializer = new ChannelInitializer<Channel>() {
                @Override
                public void initChannel(Channel theChannel) throws Exception {
                    theChannel.pipeline().addLast(new ClientHandler<C>(mClientListener));
                }
            };
        }
        else {
            aDefaultInitializer = new ChannelInitializer<Channel>() {
                @Override
                public void initChannel(Channel theChannel) throws Exception {
                    if (theSecure) {
                        // A new SSL context is built for each channel from the javax.net.ssl trust
                        // store system properties.
                        SSLEngine aEngine = new ClientSSLEngineSupplier().get();
                        aEngine.setUseClientMode(true);
                        SslHandler aHandler = new SslHandler(aEngine);
                        // SSL goes first so that codecs added by theProtocol work on decrypted
                        // bytes.
                        theChannel.pipeline().addLast("ssl", aHandler);
                    }

                    theProtocol.apply(theChannel.pipeline());
                    // Added last so that it receives fully decoded Message objects.
                    theChannel.pipeline().addLast(new ClientHandler<C>(mClientListener));
                }
            };
        }

        return aDefaultInitializer;
    }

    /**
     * Supplies client SSL engines configured from the JVM trust store properties
     */
    private static final class ClientSSLEngineSupplier implements ThrowingSupplier<SSLEngine, SSLException> {

        /**
         * Our ssl context for the client
         */
        private final SSLContext mCxt;

        /**
         * Create a new ClientSSLSupplier
         *
         * @throws SSLException
         */
        private ClientSSLEngineSupplier() throws SSLException {
            String aTrustStorePath = System.getProperty("javax.net.ssl.trustStore");
            // A missing password property becomes an empty char array rather than null.
            char[] aTrustStorePwd = System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            String aTrustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
            mCxt = SSLContextFactory.createSSLContext(null, null, null, aTrustStoreType, aTrustStorePath, aTrustStorePwd);
        }


        public SSLEngine get() throws SSLException {
            return SSLContextFactory.clientEngine(mCxt);
        }

    }

    /**
     * <p>Send the specified RPCCommand to the server and response asynchronously via a Future</p>
     *
     * @param theCmd an RPC command, cannot be null
     * @return the Future represeting the results based on this command
     * @throws ClientException throws an exception if error in command or response
     */
    @Override
    public Future<Message<C, ?>> send(Message<C, ?> theCmd) throws ClientException {
        assertOpen();
        assertAuth(theCmd.getContext());

        // Completes when a reply with the command's id arrives or when an error is routed to that
        // id.
        SettableFuture<Message<C, ?>> aFuture = SettableFuture.create();

        send(theCmd, new FutureSettingCallback<Message<C, ?>, UUID>(aFuture));

        return aFuture;
    }

    /**
     * @param theCmd
     * @param theListener
     */
    private void send(final Message<C, ?> theCmd, final Callback<Message<C, ?>, UUID> theListener) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("RPC CALL: {} {}", theCmd.getId(), theCmd.getMessageType());
        }

        // Registered before writing, so a fast reply always finds its callback.
        mCmds.put(theCmd.getId(), theListener);

        // Set the id and isWrite attributes before sending the packet
        mChannel.attr(RPCConsts.ATTR_ID).set(theCmd.getId());
        // Every command context must define IS_WRITE; without it this throws AssertionError.
        Boolean isWrite = theCmd.getContext().get(RPCConsts.IS_WRITE_OPTION);
        if (isWrite == null) {
            mCmds.remove(theCmd.getId(), theListener);
            throw new AssertionError("IS_WRITE was not defined in the corresponding RPC call.");
        }
        mChannel.attr(RPCConsts.IS_WRITE_ATTR).set(isWrite);

        // A failed write is reported under the command id so its future fails instead of waiting.
        // The id attribute is cleared after every write, whether it succeeded or not.
        mChannel.writeAndFlush(theCmd).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture theChannelFuture) throws Exception {
                if (theChannelFuture.cause() != null) {
                    mClientListener.errorReceived(theCmd.getId(), theChannelFuture.cause());
                }
                mChannel.attr(RPCConsts.ATTR_ID).remove();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isClosed() {
        return mClosed;
    }

    /**
     * Asserts that the session is open
     *
     * @throws ClientException throw exception if closed
     */
    protected final void assertOpen() throws ClientException {
        Preconditions2.check(!mClosed, ClientException.class, "Cannot use a closed client connection.");
    }

    /**
     * Asserts that the session is not open, must be closed.
     *
     * @throws ClientException throws exception if not closed
     */
    protected final void assertNotOpen() throws ClientException {
        Preconditions2.check(mClosed, ClientException.class, "Client connection must be closed to perform this operation");
    }

    /**
     * Asserts that the auth is set.
     *
     * @throws ClientException
     */
    protected static void assertAuth(MessageContext theContext) throws ClientException {
        Preconditions2.check(theContext.getAuth() != null, ClientException.class, "Authentication credentials missing from client request, cannot initiate.");
    }

    /**
     * Close the client connection.
     */
    @Override
    public void close() {
        // Repeat calls return at once, so each client releases the group only once.
        if (isClosed()) {
            return;
        }

        mClosed = true;
        try {
            // Waits for the channel to close before releasing the group, which may shut the group
            // down.
            mChannel.close().sync();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        releaseGroup();
    }

    /**
     * Executes a particular {@link Message} against the server.  Therefore, any request should generate an {@link Message} on the client.
     *
     * @param thePacket the packet to be executed on the server
     * @param <T>       the type of message that should be returned
     * @return the message indicating the results
     * @throws ClientException throws an exception for generic failures.
     */
    public final <T> Message<C, T> execute(Message<C, ?> thePacket) throws ClientException {
        assertOpen();
        assertAuth(thePacket.getContext());
        // Blocks until a reply or an error arrives; see get.
        return this.<T>get(send(thePacket));
    }

    /**
     * Get's a Message from a future which will be executed on the server.
     *
     * @param theFuture the future from which to get the message
     * @param <T>       the type of message to be expected from the future
     * @return the message returned by the future
     * @throws ClientException throws an exception for generic failures.
     */
    @SuppressWarnings("unchecked")
    private <T> Message<C, T> get(Future<Message<C, ?>> theFuture) throws ClientException {
        try {

            long aStart = System.currentTimeMillis();
            // Polls in 5 second slices so a dead channel is noticed between waits. With TIMEOUT at
            // Long.MAX_VALUE the outer limit is never reached in practice.
            while (System.currentTimeMillis() - aStart < TIMEOUT) {
                // by looping on a timeout of 5 sec make sure we wait for the server to respond beyond any timeouts eg. disconnects
                Message aMessage = null;
                try {
                    // Thread interrupts do not end this wait.
                    aMessage = Uninterruptibles.getUninterruptibly(theFuture, 5000, TimeUnit.MILLISECONDS);
                }
                catch (TimeoutException e) {
                    // ignore here since as we have an overall timeout loop.
                }

                if (aMessage != null) {
                    // A reply that carries an exception is thrown: a ClientException as is,
                    // anything else wrapped in one.
                    if (aMessage.hasException()) {
                        Throwable t = aMessage.getException();
                        Throwables.propagateIfInstanceOf(t, ClientException.class);
                        throw new ClientException(t);
                    }
                    return (Message<C, T>) aMessage;
                }

                // Checked only after a wait times out, so a reply that arrived before the close is
                // still returned.
                if (!mChannel.isOpen() || !mChannel.isActive()) {
                    throw new ClientException("Channel closed before response from server, see server logs for more details.",
                            new ConnectException("Channel closed before response from server"));
                }
            }
            throw new ClientException("Request timed out", new ConnectException("Request timed out"));
        }
        catch (ExecutionException e) {
            if (e.getCause() != null) {
                throw new ClientException(e.getCause());
            }
            throw new ClientException(e.getCause());
        }
    }

    private void acquireGroup(boolean theLocal) {
        GROUP_LOCK.lock();
        try {
            // A group shut down by an earlier last release is replaced, not reused.
            if (GROUP == null || GROUP.isShutdown() || GROUP.isTerminated() || GROUP.isShuttingDown()) {
                // Two daemon threads, so the shared group never keeps the JVM alive.
                GROUP = new NioEventLoopGroup(2, new ThreadFactoryBuilder().setDaemon(true).setNameFormat(getClass().getSimpleName() + ".ClientGroup-%d").build());
            }
            REF_COUNT++;
        }
        finally {
            GROUP_LOCK.unlock();
        }
    }

    private void releaseGroup() {
        GROUP_LOCK.lock();
        try {
            // Must pair with exactly one acquireGroup. At zero the group shuts down, and the next
            // acquire builds a new one.
            REF_COUNT--;
            if (REF_COUNT == 0) {
                GROUP.shutdownGracefully();
            }
        }
        finally {
            GROUP_LOCK.unlock();
        }
    }

    /**
     * Shares mCmds with the client. Callbacks are keyed by message id, and the set multimap
     * ignores a duplicate callback for the same id.
     */
    private static class DefaultClientListener<C extends MessageContext> implements ClientHandler.ClientMessageListener<C> {
        private final Multimap<UUID, Callback<Message<C, ?>, UUID>> mCmds;

        private DefaultClientListener(Multimap<UUID, Callback<Message<C, ?>, UUID>> theCmds) {
            mCmds = theCmds;
        }

        @Override
        public <T> void messageReceived(Message<C, T> aCmd) {
            // Multimap.get never returns null; an empty collection means no pending request has
            // this id.
            Collection<Callback<Message<C, ?>, UUID>> aListeners = mCmds.get(aCmd.getId());

            if (aListeners != null && aListeners.size() > 0) {
                //is the id from a success msg, or is it from the exception
                for (Callback<Message<C, ?>, UUID> aListener : aListeners) {
                    aListener.handleResult(aCmd);
                }
            }
            else if (aCmd.getId().equals(Message.UNKNOWN_ID) && mCmds.size() == 1) {
                clearPendingRequestsWithError(aCmd.getException());
            }

            // Removed after notifying, so a second reply with the same id finds no callback.
            mCmds.removeAll(aCmd.getId());
        }

        @Override
        public void errorReceived(UUID theId, Throwable theCause) {
            // Removed before notifying, so each callback receives at most one error from this
            // path.
            Collection<Callback<Message<C, ?>, UUID>> aListeners = mCmds.removeAll(theId);

            // For errors without a matching request, a channel closure fails every pending
            // request, a ConnectException is dropped, and anything else is only logged.
            if (aListeners == null || aListeners.isEmpty() || theId == null) {
                // when our owner has died, new requests cannot be honored
                if (theCause instanceof ClosedChannelException || theCause instanceof ClientHandler.ServerClosedChannelException) {
                    clearPendingRequestsWithError(theCause);
                }
                else if (!(theCause instanceof ConnectException)) {
                    LOGGER.error("Unhandled exception caught on client", theCause);
                }
            }
            else {
                for (Callback<Message<C, ?>, UUID> aListener : aListeners) {
                    aListener.handleThrowable(theId, theCause);
                }
            }
        }

        /**
         * Callbacks are notified but stay in mCmds.
         */
        private void clearPendingRequestsWithError(Throwable theCause) {
            synchronized (mCmds) {
                for (UUID aId : mCmds.keySet()) {
                    for (Callback<Message<C, ?>, UUID> aListener : mCmds.get(aId)) {
                        aListener.handleThrowable(aId, theCause);
                    }
                }
            }
        }

    }
}

package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.ServerOptions;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.ssl.SslHandler;

import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A cursory analyzer of incoming messages, primarily for the purpose of detecting if the incoming message over the
 * network is not encrypted or encrypted, but also the protocol used.  This handlers configuration should look something
 * like:</p>
 * <p/>
 * <pre>
 * channel.pipeline().addFirst("ProtocolHandler", new ProtocolHandler(...));
 * </pre>
 *
 */
public final class ProtocolHandler extends ByteToMessageDecoder {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolHandler.class);

	/**
	 * True if SSL detection should be enabled
	 */
	private final boolean detectSsl;

	/**
	 * True if Gzip detection should be enabled
	 */
	private final boolean detectGzip;

	/**
	 * The options specified for running the agent
	 */
	private final Options mOptions;

	/**
	 * The set of protocols we're able to detect and use
	 */
	private final Set<Protocol> mProtocols;

	/**
	 * Whether or not we require SSL
	 */
	private final boolean mRequiresSSL;

	/**
	 * The number of bytes we need to "sniff" with at least
	 */
	private final int mNumNeededToSniff;

	/**
	 * The SSL context for performing secure communication
	 */
	private SSLContext mSSLContext;

	/**
	 * Creates a new {@link ProtocolHandler}
	 *
	 * @param theProtocols a collection of protocols
	 */
	@Inject
	public ProtocolHandler(final Set<Protocol> theProtocols, final Options theServerOptions) {
		// SSL detection is on when SSL is enabled or required. Gzip detection is off for handlers
		// built this way.
		this(theProtocols, theServerOptions, ServerOptions.isSSLEnabled(theServerOptions), false);
	}

	/**
	 * Creates a new {@link ProtocolHandler}
	 */
	private ProtocolHandler(final Set<Protocol> theProtocols, final Options theServerOptions, final boolean _detectSsl, final boolean _detectGzip) {
		// With no protocols, every non-SSL connection would be closed after sniffing.
		Preconditions.checkArgument(!theProtocols.isEmpty(), "There must be at least one (1) protocol installed in the server.");

		mProtocols = theProtocols;
		mOptions = theServerOptions;
		mRequiresSSL = mOptions.is(ServerOptions.SSL_REQUIRED);
		detectSsl = _detectSsl;
		detectGzip = _detectGzip;

		// Starting from MIN_VALUE lets any protocol's need win before the floor of 5. For example,
		// needs of 3 and 8 give 8, and needs of 2 and 4 give 5.
		int aMax = Integer.MIN_VALUE;
		// find the largest number of bytes any protocol needs to sniff
		for (Protocol aProtocol : theProtocols) {
			if (aMax < aProtocol.numBytesToSniff()) {
				aMax = aProtocol.numBytesToSniff();
			}
		}

		// at least 5 bytes are needed for SSL detection, which also covers the two GZIP magic bytes
		mNumNeededToSniff = Math.max(5, aMax);
	}

	/**
	 * @param theContext the context which called this method
	 * @param theInput   the buffer containing the incoming message
	 * @throws Exception
	 */
	@Override
	protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {
		// make sure we have enough bytes to sniff the buffer against, otherwise wait for more bytes to come
		if (theInput.readableBytes() < mNumNeededToSniff) {
			// Returning with no output keeps the bytes buffered; decode runs again once more data
			// arrives.
			return;
		}

		// SSL is checked first since the client compresses the data before encrypting it
		if (isSsl(theInput)) {
			enableSsl(theContext);
		}
		else {
			// Absolute gets leave the reader index untouched, so these bytes still reach whatever
			// pipeline is installed next.
			final int magic1 = theInput.getUnsignedByte(0);
			final int magic2 = theInput.getUnsignedByte(1);

			if (isGzip(magic1, magic2)) {
				// client will compress the data before SSL'ing it (if they use both), so once decrypted we will now need
				// to inflate it in the server
				enableGzip(theContext);
			}
			else {
				// now we sniff for what protocols we recognize
				for (Protocol aProtocol : mProtocols) {
					if (aProtocol.is(theInput)) {
						final ChannelPipeline aPipeline = theContext.pipeline();

						// A handler re-added after SSL setup finds an SslHandler in the pipeline.
						// Without one, a plain-text client is refused when SSL is required.
						if (mRequiresSSL && theContext.pipeline().get(SslHandler.class) == null) {
							LOGGER.info("Server requires secure connections, but a client attempted to connect insecurely");
							// Discards the unread bytes so they are not decoded again after the
							// error is sent.
							theInput.clear();
							aProtocol.sendError(aPipeline, new SSLException("SSL connections are required by the server."));
							return;
						}

						aProtocol.apply(aPipeline, mOptions);
						// Removing this decoder passes its still-buffered bytes on to the handlers
						// the protocol just installed.
						aPipeline.remove(this);

						return;
					}
				}

				// No protocol matched: drop the bytes and close the connection.
				theInput.clear();

				theContext.close();

				if (LOGGER.isDebugEnabled()) {
					LOGGER.info("A message for a disabled or unsupported protocol was received.");
				}
			}
		}
	}

	/**
	 * Tests if the buffer represents an SSL packet
	 *
	 * @return true if the given buffer is know to contain an encrypted message
	 */
	private boolean isSsl(final ByteBuf theBuffer) {
		// Inspects the 5-byte record header, which the sniff threshold of at least 5 guarantees is
		// readable.
		return detectSsl && SslHandler.isEncrypted(theBuffer);
	}

	private boolean isGzip(final int magic1, final int magic2) {
		// 31 and 139 are the two GZIP header bytes, 0x1f and 0x8b.
		return detectGzip && magic1 == 31 && magic2 == 139;
	}

	public SSLContext getSSLContext() throws SSLException {
		// Built lazily on the first SSL connection and cached in this handler instance.
		if (mSSLContext == null) {
			mSSLContext = RPCServer.createSSLContext(mOptions);
		}
		return mSSLContext;
	}

	/**
	 * Enables SSL on the channel to which the specified handler belongs.
	 *
	 * @param theContext the context which called this method
	 */
	private void enableSsl(final ChannelHandlerContext theContext) throws SSLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Detecting SSL traffic, modifying pipeline");
		}

		final ChannelPipeline p = theContext.pipeline();

		SSLEngine engine = SSLContextFactory.serverEngine(getSSLContext());
		// Server mode: this side answers the client's handshake.
		engine.setUseClientMode(false);

		// we're just going to do all the SSL here, then we'll come back and we can trust we won't see raw SSL traffic
		p.addLast("ssl", new SslHandler(engine));
		// re-add ourselves to see if they're trying to be sneaky and use GZip too
		p.addLast("handler", new ProtocolHandler(mProtocols, mOptions, false, detectGzip));
		// The replacement sits after the SslHandler, so it sees decrypted bytes, and it has SSL
		// detection off. Removing this handler hands the buffered encrypted bytes to the
		// SslHandler.
		p.remove(this);
	}


	/**
	 * Enables ZLIB compression for a channel
	 *
	 * @param theContext the context which called this method
	 */
	private void enableGzip(final ChannelHandlerContext theContext) {

		final ChannelPipeline p = theContext.pipeline();

		p.addLast("gzipdeflater", ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
		p.addLast("gzipinflater", ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));
		// re-add ourselves to see if its actually protocol we know and we don't need compression (in case they're misbehaving clients)
		p.addLast("unificationB", new ProtocolHandler(mProtocols, mOptions, detectSsl, false));
		// Same order as enableSsl: the replacement goes after the inflater, then this handler is
		// removed, so buffered bytes are inflated before sniffing.
		p.remove(this);
	}

	/**
	 * Called when an exception has occurred but we could not have anticipated it
	 *
	 * @param theContext the context which called this method
	 * @param theCause   the cause
	 * @throws Exception
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext theContext, Throwable theCause) throws Exception {
		// Any failure during sniffing or pipeline setup ends that connection.
		theContext.channel().close();
		LOGGER.error("There was an unhandled exception from the protocol handler", theCause);
	}
}

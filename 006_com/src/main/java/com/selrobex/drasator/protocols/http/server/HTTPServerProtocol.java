/*
 * Plugs HTTP into a multi-protocol server. It recognises HTTP connections from their first two
 * bytes, then builds each connection's Netty pipeline: codec, read/write decoding, optional CORS
 * and static file serving, request caching, routing, response encoding and the server handler. The
 * constructor gathers the injected routes, decoders, server functions, channel group and executor
 * once. The same routing handler, encoder, file handler and server handler instances are then
 * added to every pipeline that apply builds. sendError answers a failed connection with an HTTP
 * error response and then closes it.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.protocols.server.rpc.ServerHandler;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.protocols.http.server.io.DefaultThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * <p>Drasator's HTTP protocol server</p>
 *
 */
public final class HTTPServerProtocol implements Protocol {

	/**
	 * The executor to use when servicing connections
	 */
	private final Optional<Provider<EventExecutorGroup>> mServerExecutor;

	private final HttpRoutingHandler mHttpRoutingHandler;
	private final HttpMessageEncoder mHttpMessageEncoder;

	private final FileServerHandler mFileServerHandler;

	private final ServerHandler mServerHandler;

	/**
	 * Holds an optional channel group; optional field injection lets the binding be absent without
	 * failing injection.
	 */
	private static final class ChannelGroupConstructorArg {

		@Inject(optional = true)
		@Named("Server-Channel-Group")
		private ChannelGroup mChannelGroup;

		public Optional<ChannelGroup> asOptional() {
			return Optional.fromNullable(mChannelGroup);
		}
	}

	/**
	 * Same optional-injection holder for the named executor provider.
	 */
	private static final class ServerExecutorConstructorArg {

		@Inject(optional = true)
		@Named("ServerExecutor")
		private Provider<EventExecutorGroup> mServerExecutor;

		public Optional<Provider<EventExecutorGroup>> asOptional() {
			return Optional.fromNullable(mServerExecutor);
		}
	}

	/**
	 * The name of the resource root
	 */
	public static final String WEB_ROOT = "webconsole/stardogweb";

	@Inject
	public HTTPServerProtocol(ChannelGroupConstructorArg theChannelGroup,
							  ServerExecutorConstructorArg theServerExecutor,
							  OptionalConstructorParam<Set<ServerFunction>> theServerFunctions,
	                          Provider<HttpMessageEncoder> theResponseEncoder,
	                          OptionalConstructorParam<Set<HttpRoute>> theRoutes,
	                          OptionalConstructorParam<Set<RequestBodyDecoder>> theDecoders,
	                          org.apache.shiro.mgt.SecurityManager theSecurityManager) {

		Set<ServerFunction> aServerFunctions = theServerFunctions.or(Collections.<ServerFunction>emptySet());
		mServerExecutor = theServerExecutor.asOptional();

		Optional<ChannelGroup> aChannelGroup = theChannelGroup.asOptional();

		// Routes and decoders default to empty sets and are copied into immutable sets before the
		// router is built.
		ImmutableSet<HttpRoute> aRoutes = ImmutableSet.copyOf(theRoutes.or(Collections.<HttpRoute>emptySet()));
		ImmutableSet<RequestBodyDecoder> aDecoders = ImmutableSet.copyOf(theDecoders.or(Collections.<RequestBodyDecoder>emptySet()));
		mHttpRoutingHandler = new HttpRoutingHandler(aRoutes, aDecoders);
		// The provider is resolved once, so every connection shares this one encoder instance.
		mHttpMessageEncoder = theResponseEncoder.get();

		// Static files are served from the web root under the configured location.
		mFileServerHandler = new FileServerHandler(new File(DrasatorConfiguration.LOCATION, WEB_ROOT), "/");

		mServerHandler = new ServerHandler(theSecurityManager, aServerFunctions);
		mServerHandler.setChannelGroup(Optionals.require(aChannelGroup, "ChannelGroup was not specified for the server, cannot create connection Channel"));
	}
	
	@Override
	public void sendError(ChannelPipeline thePipeline, Throwable theCause) {
		// The codec is added first so the response object written below is serialised into HTTP
		// bytes.
		thePipeline.addLast(new HttpServerCodec());
		try {
			// If the throwable cannot be encoded, a plain server error with just its message is
			// sent instead; either way the channel closes once the write completes.
			thePipeline.writeAndFlush(new DefaultThrowableHttpEncoder().encode(theCause))
			           .addListener(ChannelFutureListener.CLOSE);
		}
		catch (EncodingException e) {
			thePipeline.writeAndFlush(HttpResponses.serverError(theCause.getMessage()))
			           .addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public String name() {
		return "HTTP";
	}
	
	@Override
	public int numBytesToSniff() {
		// Two bytes suffice because every method that is() accepts differs from the others in its
		// first two letters.
		return 2;
	}

	@Override
	public boolean is(ByteBuf theBuf) {

		// getByte uses absolute indexes, so the first two bytes of the buffer are read whatever
		// its reader index is.
		if (theBuf.capacity() < 2) {
			throw new IllegalArgumentException("HTTP protocol sniffing requires a buffer of at least 2 bytes");
		}

		byte aMagic1 = theBuf.getByte(0);
		byte aMagic2 = theBuf.getByte(1);

		// e.g. "PUT /x" starts with 'P','U' and is accepted, while a request starting "PR" is
		// rejected.
		return aMagic1 == 'G' && aMagic2 == 'E' || // GET
				aMagic1 == 'P' && aMagic2 == 'O' || // POST
				aMagic1 == 'P' && aMagic2 == 'U' || // PUT
				aMagic1 == 'D' && aMagic2 == 'E' || // DELETE
				aMagic1 == 'H' && aMagic2 == 'E' || // HEAD
				aMagic1 == 'O' && aMagic2 == 'P' || // OPTIONS
				aMagic1 == 'P' && aMagic2 == 'A' || // PATCH
				aMagic1 == 'T' && aMagic2 == 'R' || // TRACE
				aMagic1 == 'C' && aMagic2 == 'O';   // CONNECT
	}

	@Override
	public void apply(ChannelPipeline theChannelPipeline, Options theOptions) {
		mServerHandler.setOptions(theOptions);
		mHttpRoutingHandler.setOptions(theOptions);

		// Order matters: the codec turns raw bytes into HTTP messages before any later handler
		// sees them.
		theChannelPipeline.addLast("HTTP Codec", new HttpServerCodec());
		theChannelPipeline.addLast("R/W Decoder", new ReadWriteDecoder());

		if (theOptions.is(HttpServerOptions.CORS_ENABLED)) {
			theChannelPipeline.addLast("CORS", new CORSHandler());
		}

		if (theOptions.is(HttpServerOptions.WEB_CONSOLE)) {
			// With the web console on, a chunked writer is placed ahead of the file server only
			// when an SslHandler is already in the pipeline.
			if (theChannelPipeline.get(SslHandler.class) != null) {
				theChannelPipeline.addLast("chunked writer", new ChunkedWriteHandler());
			}
			theChannelPipeline.addLast("file server", mFileServerHandler);
		}

		// In inbound order, request caching, routing and encoding come after the CORS and file
		// handlers.
		theChannelPipeline.addLast("stream handler", new CachingRequestInputHandler());
		theChannelPipeline.addLast("router", mHttpRoutingHandler);
		theChannelPipeline.addLast("encoder", mHttpMessageEncoder);
		// The server handler is registered on the injected executor group, so its callbacks run
		// there rather than on the channel's I/O event loop.
		theChannelPipeline.addLast(Optionals.require(mServerExecutor, "Server EventExecutorGroup is not available, cannot create connection Channel").get(), mServerHandler);
	}
}

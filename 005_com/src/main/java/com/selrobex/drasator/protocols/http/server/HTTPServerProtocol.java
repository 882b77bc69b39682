/*
 * Recognizes HTTP from the first two bytes of a connection and builds the Netty pipeline that
 * serves it. The constructor assembles handlers once from injected values, defaulting missing
 * routes, decoders and excluded message types to empty sets. Those single instances are added to
 * every pipeline that apply configures, and apply also passes each connection's options to the
 * server and routing handlers. Inbound requests pass the codec, the optional CORS and web-console
 * file handlers, a request-caching handler and the router before reaching the server handler,
 * which runs on the injected executor group. sendError covers the separate case of answering a
 * pipeline with an error and closing it.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.protocols.server.rpc.Protocol;
import com.selrobex.common.protocols.server.rpc.ServerHandler;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.protocols.http.server.io.DefaultThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.io.RequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HTTPServerProtocol implements Protocol {
    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPServerProtocol.class);

    /**
     * Empty when no "ServerExecutor" binding exists, in which case apply throws.
     */
    private final Optional<Provider<EventExecutorGroup>> mServerExecutor;
    private final HttpRoutingHandler mHttpRoutingHandler;
    private final HttpMessageEncoder mHttpMessageEncoder;
    private final FileServerHandler mFileServerHandler;
    private final ServerHandler mServerHandler;

    /**
     * Guice leaves an optional injected field untouched when its binding is absent, so the field
     * stays null and asOptional turns that into an empty Optional.
     */
    private static final class ServerExecutorConstructorArg {
        @Inject(optional = true)
        @Named("ServerExecutor")
        private Provider<EventExecutorGroup> mServerExecutor;

        public Optional<Provider<EventExecutorGroup>> asOptional() {
            return Optional.ofNullable(mServerExecutor);
        }
    }

    private static final class ExcludedMessageTypesArg {
        @Inject(optional = true)
        @Named("Excluded-Message-Types")
        private Set<MessageType> mTypes;

        public Optional<Set<MessageType>> asOptional() {
            return Optional.ofNullable(mTypes);
        }
    }

    @Inject
    public HTTPServerProtocol(final ServerExecutorConstructorArg theServerExecutor,
                              final Provider<HttpMessageEncoder> theResponseEncoder,
                              final OptionalConstructorParam<Set<HttpRoute>> theRoutes,
                              final OptionalConstructorParam<Set<RequestBodyDecoder>> theDecoders,
                              final ServerHandler theServerHandler,
                              final ExcludedMessageTypesArg theExcludedMessageTypes) {
        mServerExecutor = theServerExecutor.asOptional();

        // Copied into immutable sets so the routing handler sees fixed contents; absent bindings
        // yield empty sets.
        ImmutableSet<HttpRoute> aRoutes = ImmutableSet.copyOf(theRoutes.or(Collections.<HttpRoute>emptySet()));
        ImmutableSet<RequestBodyDecoder> aDecoders = ImmutableSet.copyOf(theDecoders.or(Collections.<RequestBodyDecoder>emptySet()));

        ImmutableSet<MessageType> aExcludedMessageTypes = ImmutableSet.copyOf(theExcludedMessageTypes.asOptional()
                                                                                        .orElse(Collections.emptySet()));

        mHttpRoutingHandler = new HttpRoutingHandler(aRoutes, aDecoders, aExcludedMessageTypes);
        // The provider is asked only once, so every pipeline built by apply shares this one
        // encoder instance.
        mHttpMessageEncoder = theResponseEncoder.get();
        // The web console is served from WEB_ROOT under the Drasator home. The "/" context strips
        // no prefix from request paths.
        mFileServerHandler = new FileServerHandler(new File(DrasatorConfiguration.LOCATION, WEB_ROOT), "/");

        mServerHandler = theServerHandler;
    }

    @Override
    public void sendError(final ChannelPipeline theChannelPipeline, final Throwable theException) {
        // A codec is added first so the error response written below is encoded as HTTP; this is
        // the only handler this method adds.
        theChannelPipeline.addLast(new HttpServerCodec());

        try {
            theChannelPipeline.writeAndFlush(new DefaultThrowableHttpEncoder().encode(theException))
                    .addListener(ChannelFutureListener.CLOSE);
        }
        catch (EncodingException e) {
            // If the throwable cannot be encoded, a generic server error carrying its message is
            // sent instead; either way the connection closes after the write.
            theChannelPipeline.writeAndFlush(HttpResponses.serverError(theException.getMessage()))
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public String name() {
        return "HTTP";
    }

    @Override
    public int numBytesToSniff() {
        // Two bytes are enough to tell the nine method names checked in is apart from other
        // protocols.
        return 2;
    }

    @Override
    public boolean is(ByteBuf theBuf) {
        // Throws rather than returning false when the buffer's capacity is under 2 bytes.
        if (theBuf.capacity() < 2) {
            throw new IllegalArgumentException("HTTP protocol sniffing requires a buffer of at least 2 bytes");
        }

        // need capacity of buf >= 2
        byte magic1 = theBuf.getByte(0);
        // getByte reads by absolute index without moving the reader index, so the sniffed bytes
        // stay in the buffer for the codec. Example: "PATCH /x" gives 'P','A' and matches, while
        // "PRI" gives 'P','R' and does not.
        byte magic2 = theBuf.getByte(1);

        // First 2 letters of all HTTP methods:
        // OPTIONS
        // GET
        // HEAD
        // POST
        // PUT
        // PATCH
        // DELETE
        // TRACE
        // CONNECT
        return (magic1 == 'G' && magic2 == 'E') ||
                (magic1 == 'P' && magic2 == 'O') ||
                (magic1 == 'P' && magic2 == 'U') ||
                (magic1 == 'D' && magic2 == 'E') ||
                (magic1 == 'H' && magic2 == 'E') ||
                (magic1 == 'O' && magic2 == 'P') ||
                (magic1 == 'P' && magic2 == 'A') ||
                (magic1 == 'T' && magic2 == 'R') ||
                (magic1 == 'C' && magic2 == 'O');
    }

    /**
     * The relative web folder for the web console within the drasator home
     */
    public static final String WEB_ROOT = "webconsole/stardogweb";

    @Override
    public void apply(final ChannelPipeline theChannelPipeline, final Options theOptions) {
        // Options are set on the shared server and routing handlers on every call, before any
        // handler is added.
        mServerHandler.setOptions(theOptions);
        mHttpRoutingHandler.setOptions(theOptions);

        if (LOGGER.isTraceEnabled()) {
            theChannelPipeline.addLast(new LoggingHandler("backend.trace", LogLevel.TRACE));
        }

        // The arguments are the maximum initial line length, the maximum header size and the
        // maximum chunk size.
        theChannelPipeline.addLast("HTTP Codec",
                                   new HttpServerCodec(theOptions.get(HttpServerOptions.MAX_LINE_LENGTH),
                                                       8192,  // max header size
                                                       8192)); // chunk size

        if (theOptions.is(HttpServerOptions.CORS_ENABLED)) {
            // A new CORSHandler is made for each pipeline, unlike the shared handlers, because it
            // is not marked sharable and keeps request state on its context.
            theChannelPipeline.addLast("CORS", new CORSHandler(theOptions.get(ServerOptions.CORS_ALLOWED_ORIGINS)));
        }

        if (theOptions.is(HttpServerOptions.WEB_CONSOLE)) {
            // Under SSL the file server writes HttpChunkedInput, which needs a
            // ChunkedWriteHandler; adding it before the file server puts it on that handler's
            // outbound path.
            if(theChannelPipeline.get(SslHandler.class) != null) {
                // HTTPS
                theChannelPipeline.addLast("chunked writer", new ChunkedWriteHandler());
            }
            // One sharable FileServerHandler instance serves all pipelines; requests it does not
            // answer continue to the handlers added below.
            theChannelPipeline.addLast("file server", mFileServerHandler);
        }

        theChannelPipeline.addLast("stream handler", new CachingRequestInputHandler());
        theChannelPipeline.addLast("router", mHttpRoutingHandler);
        theChannelPipeline.addLast("encoder", mHttpMessageEncoder);

        // Adding with an EventExecutorGroup runs mServerHandler on that group instead of the
        // channel's event loop. Without the binding this throws IllegalArgumentException after the
        // earlier handlers have already been added.
        theChannelPipeline.addLast(mServerExecutor.orElseThrow(() -> new IllegalArgumentException("Server " +
                EventExecutorGroup.class.getSimpleName() +
                " is not available, cannot create connection Channel")).get(),
                mServerHandler);
    }
}

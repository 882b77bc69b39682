/*
 * Turns each outbound Message into an HTTP response on a Netty channel and passes every other
 * outbound object through unchanged. For a successful message, write picks a body encoder: the
 * route's own encoder first, then any registered message encoder, then the default one. An
 * exception carried by the message becomes an error response through the composite throwable
 * encoder instead. Encoded bodies are streamed through SendResponseChannelOutputStream, which
 * writes the response head only on the first write, flush or close, so a failure before any output
 * can still become a normal error response. Keep-alive comes from a channel attribute that the
 * routing handler sets for each request and that is removed here once read.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.netty.codec.http.ByteBufHttpOutputStream;
import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.DrasatorVersion;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.CompositeThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.io.DefaultMessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ThrowableHttpEncoder;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import info.aduna.iteration.CloseableIteration;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Turns {@link Message} objects into responses that are sent back to the client and the correct
 * resources are cleaned up.</p>
 */
@Singleton
@ChannelHandler.Sharable
public final class HttpMessageEncoder extends ChannelOutboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageEncoder.class);

    /**
     * The encoders for the types to be returned in the response
     */
    private final ThrowableHttpEncoder mThrowableHttpEncoder;
    /**
     * Registered message encoders. Any one that accepts a message takes precedence over the
     * default encoder, and the first found in the set's iteration order wins.
     */
    private final Set<MessageResponseBodyEncoder> mEncoders;
    /**
     * Fallback encoder built from the plain body encoders. It is used only when no route encoder
     * and no registered message encoder accepts the message.
     */
    private final DefaultMessageResponseBodyEncoder mDefaultEncoder;

    /**
     * The server name used in the responses to the clients
     */
    public static final String SERVER_NAME = String.format("Drasator/%s/v%s", DrasatorVersion.VERSION, Integer.valueOf(4));

    /**
     * A missing optional set becomes an empty set, so the composite and default encoders are
     * always built and the loop in write never iterates a null set.
     */
    @Inject
    public HttpMessageEncoder(OptionalConstructorParam<Set<ResponseBodyEncoder>> theBodyEncoders,
                              OptionalConstructorParam<Set<MessageResponseBodyEncoder>> theMessageEncoders,
                              OptionalConstructorParam<Set<ThrowableHttpEncoder>> theThrowableEncoders) {
        mThrowableHttpEncoder = new CompositeThrowableHttpEncoder(theThrowableEncoders.or(Collections.emptySet()));
        mEncoders = theMessageEncoders.or(Collections.emptySet());
        mDefaultEncoder = new DefaultMessageResponseBodyEncoder(theBodyEncoders.or(Collections.emptySet()));
    }

    /**
     * The caller's promise goes to the one final write: the streamed body, an error response, a
     * 406 reply or the plain response.
     */
    @Override
    public void write(ChannelHandlerContext theContext, Object msg, ChannelPromise promise) throws Exception {

        // Only Message objects are encoded here; anything else, including response objects written
        // directly by earlier handlers, goes on unchanged.
        if (!(msg instanceof Message)) {
            super.write(theContext, msg, promise);
            return;
        }

        HttpResponse aResponse = null;
        boolean empty = false;
        try {
            boolean aKeepAlive = false;
            // getAndRemove clears the per-request value so a later message on the same channel
            // cannot reuse it. When the value is absent, the response is treated as non
            // keep-alive.
            if (theContext.channel().attr(HTTPProtocolConsts.KEEP_ALIVE).get() != null) {
                aKeepAlive = theContext.channel().attr(HTTPProtocolConsts.KEEP_ALIVE).getAndRemove();
            }

            Message theMessage = (Message) msg;

            // An exception carried by the message skips encoder selection entirely and becomes an
            // error response from the throwable encoders.
            if (theMessage.hasException()) {
                aResponse = createErrorResponse(theMessage.getException());
            } else {
                // An empty result has no object and the None datatype. It still goes through
                // encoder selection, and it becomes a bare 200 OK only if no encoder accepts it.
                if (theMessage.getObject() == null && theMessage.getDatatype() == PrimitiveTypes.None) {
                    empty = true;
                }

                MessageResponseBodyEncoder aEncoder = null;

                // A route-specific encoder wins when it accepts at least one of the requested
                // return types for this message's object.
                if (HTTPConnectionContext.route(theMessage.getContext()).getEncoder().isPresent()) {
                    SingletonMessageResponseBodyEncoder aBodyEncoder = new SingletonMessageResponseBodyEncoder(HTTPConnectionContext.route(theMessage.getContext()).getEncoder().get());

                    if (aBodyEncoder.canEncode(theMessage)) {
                        aEncoder = aBodyEncoder;
                    }
                }

                if (aEncoder == null) {
                    // The default encoder is the provisional choice. The loop then replaces it
                    // with the first registered encoder that accepts the message, so registered
                    // encoders override the default.
                    aEncoder = mDefaultEncoder.canEncode(theMessage) ? mDefaultEncoder : null;

                    for (MessageResponseBodyEncoder aCandidate : mEncoders) {
                        if (aCandidate.canEncode(theMessage)) {
                            aEncoder = aCandidate;
                            break;
                        }
                    }
                }

                if (empty && aEncoder == null) {
                    aResponse = HttpResponses.ok();
                } else if (aEncoder != null) {
                    // The status comes from the chosen encoder; the route's singleton encoder
                    // always reports 200.
                    aResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, aEncoder.status(theMessage));
                    aResponse.headers().set(HttpHeaders.Names.SERVER, SERVER_NAME);
                    // Keep-alive is set before streaming starts. Closing after a non keep-alive
                    // response is handled by the stream's last-write hook, not by the listener at
                    // the end of this method.
                    HttpHeaders.setKeepAlive(aResponse, aKeepAlive);

                    // Headers set by the encoder go into this separate map and are copied into the
                    // response only when the head is written, so encoders can add headers until
                    // their first byte of output.
                    HttpHeaders aHeaders = new DefaultHttpHeaders();
                    // Gzip is used when Accept-Encoding contains the text gzip anywhere: "gzip,
                    // deflate" turns it on and "identity" does not. A missing header counts as
                    // empty.
                    boolean aGzip = Strings.nullToEmpty(HTTPConnectionContext.headers(theMessage.getContext()).get(HttpHeaders.Names.ACCEPT_ENCODING)).contains(HttpHeaders.Values.GZIP);
                    final SendResponseChannelOutputStream aOutput = new SendResponseChannelOutputStream(aResponse, aHeaders, theContext, promise, aGzip);
                    // Any exception other than EncodingException, such as an IOException from the
                    // stream, still runs the finally block below and then reaches the outer catch,
                    // which cleans up the message and fires exceptionCaught.
                    boolean success = false;
                    try {
                        aEncoder.encode(theMessage, aHeaders, aOutput);
                        success = true;
                    } catch (EncodingException aEncodingError) {
                        success = false;
                        // When an EncodingException has a cause, that cause is reported instead of
                        // the wrapper.
                        Throwable aError = aEncodingError;
                        if (aEncodingError instanceof EncodingException) {
                            if (aError.getCause() != null) {
                                aError = aEncodingError.getCause();
                            }
                        }
                        // Once the head has been written, a second response cannot follow it for
                        // the same request, so the channel is closed instead.
                        if (aOutput.isResponseSent()) {
                            theContext.close();
                            return;
                        }
                        // Nothing has reached the client yet, so the error response is sent as a
                        // normal reply on the original promise.
                        theContext.writeAndFlush(createErrorResponse(aError), promise);
                        return;
                    } finally {
                        // On success, closing the stream writes the head if the encoder produced
                        // no bytes and then ends the body. On failure, only the channel-side
                        // stream is released and no head is written.
                        if (success) {
                            aOutput.close();
                        } else {
                            aOutput.closeStreamOnly();
                        }
                    }
                    // the response has been streamed through aOutput
                    return;
                }
            }

            // A null response here means a successful, non-empty message that no encoder accepted.
            // Its object is released and the client gets 406 Not Acceptable.
            if (aResponse == null) {
                LOGGER.debug("The server received a response it could not encode, response was: " + theMessage);

                cleanUpMessage(theMessage);
                theContext.writeAndFlush(HttpResponses.notAcceptable(), promise);
            } else {
                HttpHeaders.setKeepAlive(aResponse, aKeepAlive);
                aResponse.headers().set(HttpHeaders.Names.SERVER, SERVER_NAME);

                // A non-streamed response closes the channel once it is written, unless the
                // request asked for keep-alive.
                ChannelFuture aResponseFuture = theContext.writeAndFlush(aResponse, promise);
                if (!aKeepAlive) {
                    aResponseFuture.addListener(ChannelFutureListener.CLOSE);
                }
            }
        } catch (Throwable aThrowable) {
            // clean up our object in case of an error
            cleanUpMessage((Message) msg);
            // Same unwrapping as the inner catch: an EncodingException with a cause is reported as
            // that cause.
            Throwable aError = aThrowable;
            if (aThrowable instanceof EncodingException) {
                if (aError.getCause() != null) {
                    aError = aThrowable.getCause();
                }
            }
            theContext.fireExceptionCaught(aError);
        } finally {
            // This flush runs on every path, including the early returns above, and pushes out
            // anything the writes queued.
            theContext.flush();
        }
    }

    /**
     * Releases the resource a message carries. Only the first matching type, in the order
     * Closeable, Iteration, CloseableIteration, Disposable, is closed. Any failure is logged at
     * debug level and swallowed, so cleanup never replaces the error being handled.
     */
    private void cleanUpMessage(Message<?,?> theMessage) {
        try {
            Object aObj = theMessage.getObject();

            if (aObj != null) {
                if (aObj instanceof Closeable) {
                    ((Closeable) aObj).close();
                }
                else if (aObj instanceof Iteration) {
                    ((Iteration) aObj).close();
                }
                else if (aObj instanceof CloseableIteration) {
                    ((CloseableIteration) aObj).close();
                }
                else if (aObj instanceof Disposable) {
                    ((Disposable)aObj).dispose();
                }
            }
        }
        catch (Throwable e) {
            // if there is an exception while trying to clean up, we just need to log it
            // and continue on
            LOGGER.debug("There was an unexpected error while trying to clean up a message", e);
        }
    }

    /**
     * The throwable encoders get the first chance. If they reject the error, a 500 is built from
     * the error's message, or from a generic text when that message is null.
     */
    private HttpResponse createErrorResponse(Throwable theError) {
        HttpResponse aResponse;
        try {
            aResponse = mThrowableHttpEncoder.encode(theError);
        } catch (EncodingException e) {
            aResponse = HttpResponses.serverError(theError.getMessage() == null ? "There was a fatal error on the server" : theError.getMessage());
            LOGGER.debug("The result encoder received an error message it could not encode, error was:", theError);
        }
        return aResponse;
    }

    /**
     * Adapts a route's single ResponseBodyEncoder to the message encoder interface by trying the
     * request's acceptable return types in their listed order.
     */
    private static final class SingletonMessageResponseBodyEncoder implements MessageResponseBodyEncoder {

        private final ResponseBodyEncoder mEncoder;

        private SingletonMessageResponseBodyEncoder(ResponseBodyEncoder theEncoder) {
            mEncoder = theEncoder;
        }

        @Override
        public boolean canEncode(Message theObject) {
            // Example: with return types [application/json, text/plain] and an encoder that
            // handles only text/plain, the second type matches and the message is accepted.
            for (MediaType aType : HTTPConnectionContext.returnTypes(theObject.getContext())) {
                if (mEncoder.canEncode(theObject.getObject(), aType)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public HttpResponseStatus status(Message theObject) {
            return HttpResponseStatus.OK;
        }

        @Override
        public void encode(Message theObj, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
            // The same search as canEncode, so the body is written with the media type that made
            // the message acceptable.
            for (MediaType aType : HTTPConnectionContext.returnTypes(theObj.getContext())) {
                if (mEncoder.canEncode(theObj.getObject(), aType)) {
                    mEncoder.encode(theObj.getObject(), aType, theHeaders, theOutput);
                    return;
                }
            }

            // Reached only when no listed return type fits. write handles it like any other
            // EncodingException, and since it has no cause, the exception itself becomes the error
            // response.
            throw new EncodingException("Unsupported encoding");
        }
    }

    /**
     * An OutputStream which avoids writing out the response until we actually have data to write
     * to the stream.
     */
    public final class SendResponseChannelOutputStream extends OutputStream {

        /**
         * Headers supplied by the encoder, merged into mResponse when the head is written.
         */
        private final HttpHeaders mHeaders;
        private final HttpResponse mResponse;
        private final ChannelHandlerContext mHandlerContext;
        private final boolean          mGzip;
        private final ByteBufHttpOutputStream mChannelOutputStream;
        /**
         * Encoders' bytes go into this stream: either the channel stream itself or a gzip wrapper
         * around it, so the channel side sees only compressed bytes when gzip is on.
         */
        private final OutputStream mStreamToWriteTo;

        /**
         * Set once the head has been written and never reset, so the head goes out at most once.
         */
        private boolean mWroteResponse = false;
        /**
         * Set by the listener when the head write fails; every later write, flush or close then
         * throws.
         */
        private boolean mInErrorState = false;
        private Throwable mException = null;
        private final FailedWriteListener mFailedWriteListener = new FailedWriteListener();

        /**
         * The caller's promise belongs to the channel-side stream, while the head write uses a
         * promise of its own.
         */
        public SendResponseChannelOutputStream(HttpResponse theResponse, HttpHeaders theHeaders, ChannelHandlerContext theContext, ChannelPromise thePromise, boolean theGzip) throws IOException {
            mResponse = theResponse;
            mHeaders = theHeaders;
            mHandlerContext = theContext;
            mChannelOutputStream = ByteBufHttpOutputStream.create(theContext, thePromise);
            mGzip = theGzip;

            if (mGzip) {
                mStreamToWriteTo = new GZIPOutputStream(mChannelOutputStream);
            } else {
                mStreamToWriteTo = mChannelOutputStream;
            }
        }

        public boolean isResponseSent() {
            return mWroteResponse;
        }

        /**
         * Called after an encoding failure. It flushes and disposes the channel stream without
         * writing the head and without closing the gzip wrapper.
         */
        public void closeStreamOnly() throws IOException {
            mStreamToWriteTo.flush();
            mChannelOutputStream.dispose();
        }

        @Override
        public void flush() throws IOException {
            // Every output method starts the same way: write the head if it has not gone out yet,
            // then fail if the head write has already failed.
            if (!mWroteResponse) {
                writeResponse();
            }

            assertNoError();

            mStreamToWriteTo.flush();
            // The context flush pushes queued channel writes, including the head.
            mHandlerContext.flush();
        }

        @Override
        public void close() throws IOException {
            if (!mWroteResponse) {
                writeResponse();
            }

            assertNoError();

            // Closing the gzip wrapper finishes the compressed data and closes the channel stream
            // below it.
            mStreamToWriteTo.close();
            mHandlerContext.flush();
        }

        @Override
        public void write(int i) throws IOException {
            if (!mWroteResponse) {
                writeResponse();
            }

            assertNoError();

            mStreamToWriteTo.write(i);
        }

        @Override
        public void write(byte[] theBytes) throws IOException {
            if (!mWroteResponse) {
                writeResponse();
            }

            assertNoError();

            mStreamToWriteTo.write(theBytes);
        }

        /**
         * The flag is set first, so if anything below throws, later calls do not try to write the
         * head again.
         */
        private void writeResponse() throws IOException {
            mWroteResponse = true;
            if (mGzip) {
                mHeaders.add(HttpHeaders.Names.CONTENT_ENCODING, HttpHeaders.Values.GZIP);

                // A length declared by the encoder would be the uncompressed size, which no longer
                // matches the bytes actually sent.
                if (mHeaders.contains(HttpHeaders.Names.CONTENT_LENGTH)) {
                    // we have to remove the content length if there's gzip present or it will be wrong at the end
                    mHeaders.remove(HttpHeaders.Names.CONTENT_LENGTH);
                }
            }

            // now set up the response
            for (String aName : mHeaders.names()) {
                // set replaces existing values, so an encoder header with the same name as one
                // already on the response, such as Server, overrides it.
                mResponse.headers().set(aName, mHeaders.getAll(aName));
            }

            // do we have a content-length, if not, needed to use chunked encoding
            if (!mResponse.headers().contains(HttpHeaders.Names.CONTENT_LENGTH)) {
                // Without a length the body is sent chunked. With gzip this always applies,
                // because the length was removed above.
                HttpHeaders.setTransferEncodingChunked(mResponse);
            }

            // A separate promise lets the listener record a failed head write without touching the
            // caller's promise.
            final ChannelPromise aPromise = mHandlerContext.newPromise();
            aPromise.addListener(mFailedWriteListener);
            mHandlerContext.writeAndFlush(mResponse, aPromise);

            // The channel is closed after the last body write when keep-alive is off or when the
            // body is chunked.
            if (!HttpHeaders.isKeepAlive(mResponse) || HttpHeaders.isTransferEncodingChunked(mResponse)) {
                mChannelOutputStream.setOnLastWrite(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {
            if (!mWroteResponse) {
                writeResponse();
            }

            assertNoError();

            mStreamToWriteTo.write(theBytes, theOffset, theLength);
        }

        /**
         * Turns a recorded head-write failure into an IOException, wrapping the recorded cause
         * when there is one.
         */
        private void assertNoError() throws IOException {
            if (mInErrorState) {
                if (mException == null) {
                    throw new IOException("Stream in undefined error state");
                }

                throw new IOException(mException);
            }
        }

        private final class FailedWriteListener implements ChannelFutureListener {

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // Only failures are recorded; a successful head write leaves the stream usable.
                if (!future.isSuccess()) {
                    mInErrorState = true;
                    mException = future.cause();
                }
            }
        }
    }
}

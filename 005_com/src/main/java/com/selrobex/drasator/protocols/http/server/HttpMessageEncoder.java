/*
 * Turns outbound rpc Message objects into Netty HTTP responses and passes any other object down
 * the pipeline unchanged. A message carrying an exception becomes an error response built by the
 * throwable encoder. Otherwise a body encoder is chosen: first the route's own encoder, then the
 * first injected message encoder that accepts, then the default one. The body then streams through
 * SendResponseChannelOutputStream, which writes the response head only on its first write, flush
 * or close. The keep-alive flag is read and removed from a channel attribute for each message, and
 * failures are passed on as pipeline exception events.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.inject.OptionalConstructorParam;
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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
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
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An outbound channel handler which encodes {@link Message} instances as HTTP responses, picking a
 * {@link MessageResponseBodyEncoder} for the given {@link Message} if possible</p>
 */
@ChannelHandler.Sharable
@Singleton
public final class HttpMessageEncoder extends ChannelOutboundHandlerAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageEncoder.class);

	/**
	 * Builds error responses for messages that carry exceptions and for encoding failures that
	 * happen before any response head has been written.
	 */
	private final ThrowableHttpEncoder mThrowableHttpEncoder;

	/**
	 * Injected message encoders; the first one in set iteration order whose canEncode accepts a
	 * message replaces the default encoder.
	 */
	private final Set<MessageResponseBodyEncoder> mEncoders;

	/**
	 * Fallback encoder built from the injected ResponseBodyEncoders, used only when neither the
	 * route encoder nor any entry of mEncoders accepts the message.
	 */
	private final DefaultMessageResponseBodyEncoder mDefaultEncoder;

	/**
	 * Set as the Server header on the OK and error responses this handler builds, but not on the
	 * 406 response.
	 */
	public static final String SERVER_NAME = String.format("Drasator/%s", DrasatorVersion.VERSION);

	/**
	 * Each of the three injected sets is optional, and an absent one becomes an empty set.
	 */
	@Inject
	public HttpMessageEncoder(final OptionalConstructorParam<Set<ResponseBodyEncoder>> theBodyEncoders,
	                          final OptionalConstructorParam<Set<MessageResponseBodyEncoder>> theMessageEncoders,
	                          final OptionalConstructorParam<Set<ThrowableHttpEncoder>> theThrowableEncoders) {
		super();

		mThrowableHttpEncoder = new CompositeThrowableHttpEncoder(theThrowableEncoders.or(Collections.emptySet()));
		mEncoders = theMessageEncoders.or(Collections.emptySet());
		mDefaultEncoder = new DefaultMessageResponseBodyEncoder(theBodyEncoders.or(Collections.emptySet()));
	}

	/**
	 * The class is sharable and a singleton, so all per-response state lives in locals and in the
	 * per-call output stream rather than in fields.
	 */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void write(final ChannelHandlerContext theContext, final Object msg, final ChannelPromise promise) throws Exception {
		if (!(msg instanceof Message)) {
			// Nothing to encode
			super.write(theContext, msg, promise);
			return;
		}

		Message theMessage = (Message) msg;

		HttpResponse aResponse = null;

		boolean empty = false;

		try {
			boolean aKeepAlive = false;
			// Keep-alive defaults to false when the attribute is unset. getAndRemove consumes the
			// flag, so a later message on the same channel sees false unless the attribute is set
			// again.
			if (theContext.channel().attr(HTTPProtocolConsts.KEEP_ALIVE).get() != null) {
				aKeepAlive = theContext.channel().attr(HTTPProtocolConsts.KEEP_ALIVE).getAndRemove();
			}

			if (theMessage.hasException()) {
				aResponse = createErrorResponse((Throwable) theMessage.getException());
			}
			else {
				// A null object with datatype None counts as empty, but it still goes through
				// encoder selection and falls back to a bare OK only when no encoder accepts it.
				if (theMessage.getObject() == null && theMessage.getDatatype() == PrimitiveTypes.None) {
					empty = true;
				}

				MessageResponseBodyEncoder aEncoder = null;

				// The route's encoder wins only when it can encode the object in one of the
				// requested return types; otherwise selection continues below.
				if (HTTPConnectionContext.route(theMessage.getContext()).getEncoder().isPresent()) {
					SingletonMessageResponseBodyEncoder aBodyEncoder = new SingletonMessageResponseBodyEncoder(
						(ResponseBodyEncoder) HTTPConnectionContext.route(theMessage.getContext()).getEncoder().get());

					if (aBodyEncoder.canEncode(theMessage)) {
						aEncoder = aBodyEncoder;
					}
				}

				if (aEncoder == null) {
					// The default is taken first and the loop then overwrites it with the first
					// injected encoder that accepts, so injected encoders take precedence over the
					// default.
					aEncoder = mDefaultEncoder.canEncode(theMessage)
						? mDefaultEncoder
						:
						null;

					for (MessageResponseBodyEncoder e : mEncoders) {
						if (e.canEncode(theMessage)) {
							aEncoder = e;
							break;
						}
					}
				}

				// This OK response goes on to the shared path below, which adds the keep-alive and
				// Server headers.
				if (empty && aEncoder == null) {
					aResponse = HttpResponses.ok();
				}
				else if (aEncoder != null) {
					aResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
					HttpHeaders.setKeepAlive(aResponse, aKeepAlive);
					aResponse.headers().set("Server", SERVER_NAME);
					// Gzip is chosen by a substring match on Accept-Encoding. For example, "gzip,
					// deflate" enables it, while a missing header becomes "" and disables it.
					boolean aGzip = Strings.nullToEmpty(HTTPConnectionContext.headers(theMessage.getContext()).get("Accept-Encoding")).contains("gzip");
					SendResponseChannelOutputStream aOutput
							= new SendResponseChannelOutputStream(aResponse, theContext, promise, aGzip);

					// success decides how the finally block closes the stream, and isOutputClosed
					// stops a second close after the partial-send path has already closed it.
					boolean success = true;
					boolean isOutputClosed = false;
					try {
						aEncoder.encode(theMessage, aOutput);
					}
					catch (Exception theE) {
						LOGGER.error("There was an error while encoding the response", theE);
						success = false;

						Throwable aError = theE;
						// An EncodingException that wraps a cause is unwrapped, so the log and the
						// error response describe the underlying failure.
						if (aError instanceof EncodingException && theE.getCause() != null) {
							aError = theE.getCause();
						}

						LOGGER.error("There was an error writing the HTTP response", aError);
						// Once the head is written the status can no longer change, so the only
						// choice is to drop the connection. Before that, a complete error response
						// can still be sent.
						if (aOutput.isResponseSent()) {
							// Have to close the connection, since the entire response won't be sent
							isOutputClosed = true;
							try {
								aOutput.close();
							}
							catch (Throwable theE1) {
								// Counts ClosedChannelException entries in the cause chain; a
								// close that fails because the channel is already closed is not
								// logged.
								long aClosedExceptions = Throwables.getCausalChain(theE1).stream()
										.map(Throwable::getClass)
										.filter(ClosedChannelException.class::equals)
										.count();
								if (aClosedExceptions == 0) {
									LOGGER.warn("A response could not be fully encoded, but was partially sent, and an error occurred while closing the connection", theE1);
								}
							}
							finally {
								theContext.close();
							}
						}
						else {
							theContext.writeAndFlush(createErrorResponse(aError), promise);
						}
					}
					finally {
						// On success, close writes the head if the encoder wrote nothing, finishes
						// the wrapped streams and flushes. On failure, only the stream's buffers
						// are flushed and disposed.
						if (success) {
							aOutput.close();
						}
						else {
							if (!isOutputClosed) {
								aOutput.closeStreamOnly();
							}
						}
					}
					// The response has already been written through the output stream
					return;
				}
			}

			// Null here only for a non-empty message that no encoder accepted.
			if (aResponse == null) {
				LOGGER.debug("The server received a response it could not encode, response was: " + theMessage);
				cleanUpMessage(theMessage);

				// We don't support the requested response representation, so send a 406
				theContext
						.writeAndFlush(HttpResponses.notAcceptable(), promise);
			}
			else {
				HttpHeaders.setKeepAlive(aResponse, aKeepAlive);
				aResponse.headers().set("Server", SERVER_NAME);
				final ChannelFuture aResponseFuture = theContext
						.writeAndFlush(aResponse, promise);

				// Without keep-alive, the channel is closed once this response write completes.
				if (!aKeepAlive) {
					aResponseFuture.addListener(ChannelFutureListener.CLOSE);
				}
			}
		}
		catch (Throwable theE) {
			// Any throwable, including one from encoder selection, releases the message object and
			// is forwarded to the pipeline, with an EncodingException cause unwrapped as above.
			cleanUpMessage(theMessage);
			Throwable aError = theE;
			if (theE instanceof EncodingException && theE.getCause() != null) {
				aError = theE.getCause();
			}
			theContext.fireExceptionCaught(aError);
		}
		finally {
			// Runs on every path, including the streamed one that returns early.
			theContext.flush();
		}
	}

	/**
	 * Releases resources held by the message object when it will not be streamed. AutoCloseable is
	 * checked first, so an object that is also Disposable is only closed. Errors are logged at
	 * debug level and swallowed, so cleanup never replaces the original outcome.
	 */
	private void cleanUpMessage(Message<?, ?> theMessage) {
		try {
			Object aObj = theMessage.getObject();
			if (aObj != null) {
				if (aObj instanceof AutoCloseable) {
					((AutoCloseable) aObj).close();
				}
				else if (aObj instanceof CloseableIteration) {
					((CloseableIteration) aObj).close();
				}
				else if (aObj instanceof Disposable) {
					((Disposable) aObj).dispose();
				}
			}
		}
		catch (Throwable theE) {
			LOGGER.debug("There was an unexpected error while trying to clean up a message", theE);
		}
	}

	/**
	 * If the throwable encoder rejects the error, a server error response is built from the
	 * error's message, or from a generic text when that message is null.
	 */
	private HttpResponse createErrorResponse(final Throwable theError) {
		HttpResponse aResponse;
		try {

			aResponse = (HttpResponse) mThrowableHttpEncoder.encode(theError);
		}
		catch (EncodingException aE) {
			aResponse = HttpResponses.serverError(theError.getMessage() == null ? "There was a fatal error on the server" : theError.getMessage());

			LOGGER.error("The result encoder received an error message it could not encode, error was:", theError);
		}
		return aResponse;
	}

	/**
	 * Output stream handed to body encoders. The head is held back until the first write, flush or
	 * close, so encoders can still call setStatus and change getHeaders before producing bytes.
	 * Bytes pass through gzip when requested and then into a ByteBufHttpOutputStream bound to the
	 * caller's promise.
	 */
	public final class SendResponseChannelOutputStream extends HttpOutputStream {
		private final HttpResponse mResponse;
		private final ChannelHandlerContext mHandlerContext;
		private final boolean mGzip;
		private final ByteBufHttpOutputStream mChannelOutputStream;
		private final OutputStream mStreamToWriteTo;
		/**
		 * Becomes true once the head is queued. From then on, setStatus and getHeaders throw, and
		 * write, flush and close skip writeResponse.
		 */
		private boolean mWroteResponse = false;
		/**
		 * Set by FailedWriteListener when the head write fails, after which every write, flush or
		 * close throws an IOException.
		 */
		private boolean mInErrorState = false;
		private Throwable mException = null;
		private final FailedWriteListener mFailedWriteListener = new FailedWriteListener();

		public SendResponseChannelOutputStream(final HttpResponse theResponse,
		                                       final ChannelHandlerContext theContext,
		                                       final ChannelPromise thePromise,
		                                       final boolean theGzip)
				throws IOException {
			mResponse = theResponse;
			mHandlerContext = theContext;
			mChannelOutputStream = ByteBufHttpOutputStream.create(theContext, thePromise);
			mGzip = theGzip;
			if (mGzip) {
				mStreamToWriteTo = new GZIPOutputStream(mChannelOutputStream);
			}
			else {
				mStreamToWriteTo = mChannelOutputStream;
			}
		}


		@Override
		public void setStatus(final HttpResponseStatus theStatus) {
			Preconditions.checkState(!isResponseSent(), "Cannot modify status after response is sent");
			mResponse.setStatus(theStatus);
		}

		@Override
		public HttpHeaders getHeaders() {
			Preconditions.checkState(!isResponseSent(), "Cannot modify headers after response is sent");
			return mResponse.headers();
		}

		public boolean isResponseSent() {
			return mWroteResponse;
		}

		/**
		 * Used after a failed encode. It flushes buffered bytes and disposes the channel stream
		 * without closing the wrapped streams, so unlike close it neither writes the head nor
		 * flushes the context.
		 */
		public void closeStreamOnly()
				throws IOException {
			mStreamToWriteTo.flush();
			mChannelOutputStream.dispose();
		}

		@Override
		public void flush() throws IOException {
			if (!mWroteResponse) {
				writeResponse();
			}
			assertNoError();
			mStreamToWriteTo.flush();
			mHandlerContext.flush();
		}

		@Override
		public void close()
				throws IOException {
			if (!mWroteResponse) {
				writeResponse();
			}
			// The streams are closed even if the head write failed, but the context is flushed
			// only when there was no error.
			boolean aNoError = false;
			try {
				assertNoError();
				aNoError = true;
			}
			finally {
				mStreamToWriteTo.close();
				if (aNoError) {
					mHandlerContext.flush();
				}
			}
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
		public void write(final byte[] theBytes)
				throws IOException {
			if (!mWroteResponse) {
				writeResponse();
			}
			assertNoError();
			mStreamToWriteTo.write(theBytes);
		}

		private void writeResponse() throws IOException {
			mWroteResponse = true;
			// Compression changes the body size, so any declared Content-Length is removed. A
			// 1000-byte body declared as 1000 would otherwise be announced with the wrong length.
			if (mGzip) {
				mResponse.headers().add("Content-Encoding", "gzip");
				if (mResponse.headers().contains("Content-Length")) {
					mResponse.headers().remove("Content-Length");
				}
			}
			// With no known length, the body is sent chunked; after gzip this is always the case.
			if (!mResponse.headers().contains("Content-Length")) {
				// The body length is unknown, so send it chunked
				HttpHeaders.setTransferEncodingChunked(mResponse);
			}
			// A separate promise keeps the caller's promise for the body stream, while the
			// listener records a failed head write for assertNoError.
			ChannelPromise aPromise = mHandlerContext.newPromise();
			aPromise.addListener(mFailedWriteListener);
			mHandlerContext.writeAndFlush(mResponse, aPromise);
			// CLOSE is registered for the last body write when keep-alive is off or the body is
			// chunked. A gzip response is always chunked, so it always closes the channel.
			if (!HttpHeaders.isKeepAlive(mResponse) || HttpHeaders.isTransferEncodingChunked(mResponse)) {
				mChannelOutputStream.setOnLastWrite(ChannelFutureListener.CLOSE);
			}
		}

		@Override
		public void write(final byte[] theBytes,
		                  final int theOffset,
		                  final int theLength)
				throws IOException {
			if (!mWroteResponse) {
				writeResponse();
			}
			assertNoError();
			mStreamToWriteTo.write(theBytes, theOffset, theLength);
		}

		/**
		 * Reports a failed head write on the next stream call, wrapping the cause when one was
		 * recorded.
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
			public void operationComplete(final ChannelFuture theChannelFuture)
					throws Exception {
				if (!theChannelFuture.isSuccess()) {
					mInErrorState = true;
					mException = theChannelFuture.cause();
				}
			}
		}
	}

	/**
	 * Adapts the route's single ResponseBodyEncoder by trying the requested return types in order
	 * and using the first media type it accepts for the object.
	 */
	private static final class SingletonMessageResponseBodyEncoder implements MessageResponseBodyEncoder {
		private final ResponseBodyEncoder mEncoder;

		private SingletonMessageResponseBodyEncoder(final ResponseBodyEncoder theEncoder) {
			mEncoder = theEncoder;
		}

		@Override
		public boolean canEncode(final Message theObject) {
			for (final MediaType aType : HTTPConnectionContext.returnTypes(theObject.getContext())) {
				if (mEncoder.canEncode(theObject.getObject(), aType)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void encode(final Message theObj,
		                   final HttpOutputStream theOutput)
				throws EncodingException, IOException {
			for (final MediaType aType : HTTPConnectionContext.returnTypes(theObj.getContext())) {
				if (mEncoder.canEncode(theObj.getObject(), aType)) {
					mEncoder.encode(theObj.getObject(), aType, theOutput);
					return;
				}
			}

			// Reached when none of the requested return types is accepted, for example when encode
			// is called without a successful canEncode.
			throw new EncodingException("Unsupported encoding");
		}
	}
}

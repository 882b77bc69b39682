/*
 * Static helpers around Undertow's HttpServerExchange for reading requests and writing responses.
 * Requests resolves the request charset, headers, parameters and the whole body, with header
 * lookups going through HeaderMaps. Responses sets the status and headers, then sends plain text,
 * JSON or RDF, and most of its send methods end the exchange. Senders streams an InputStream
 * through the non-blocking Sender, using callbacks that read and send one chunk at a time. The
 * toString and writeRDF methods call startBlocking before they use the exchange's streams.
 */
package com.drasator.common.undertow;

import com.drasator.http.server.undertow.RequiredParameterMissing;
import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import io.undertow.io.DefaultIoCallback;
import io.undertow.io.IoCallback;
import io.undertow.io.Sender;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpServerExchanges {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerExchanges.class);

    /**
     * The constructor throws, so even reflective instantiation fails; every member is static.
     */
    private HttpServerExchanges() {
        throw new AssertionError();
    }

    /**
     * Set the given {@link Runnable} to be invoked when the exchange completes, after the remaining completion
     * listeners have run, regardless of success or failure
     */
    public static HttpServerExchange onExchangeComplete(@Nonnull HttpServerExchange theExchange, @Nonnull Runnable theHandler) {
        // The listener calls proceed before running the handler, and runs the handler in a finally
        // block. So theHandler runs after the other completion listeners, and still runs when one
        // of them throws.
        theExchange.addExchangeCompleteListener((e, theNextListener) -> {
            try {
                theNextListener.proceed();
            }
            finally {
                theHandler.run();
            }
        });

        return theExchange;
    }

    public static final class Requests {
        private Requests() {
            throw new AssertionError();
        }

        /**
         * Return the charset for the request, or the default {@link Charsets#ISO_8859_1} if there is none or it is
         * not supported
         */
        public static Charset charset(@Nonnull HttpServerExchange theExchange) {
            // UnsupportedCharsetException is caught and falls back to ISO-8859-1, the same value
            // returned when the request names no charset.
            try {
                String aCharset = theExchange.getRequestCharset();

                if (aCharset == null) {
                    return Charsets.ISO_8859_1;
                }

                return Charset.forName(aCharset);
            }
            catch (UnsupportedCharsetException e) {
                return Charsets.ISO_8859_1;
            }
        }

        /**
         * Return the value of the Content-Type header, if present
         */
        @Nonnull
        public static Optional<MediaType> contentType(@Nonnull HttpServerExchange theExchange) {
            // MediaType.valueOf parses the raw header value, for example text/turtle;
            // charset=UTF-8, into type, subtype and parameters.
            return header(theExchange, "Content-Type").map(MediaType::valueOf);
        }

        /**
         * Return the value of the Content-Length header, if present
         */
        @Nonnull
        public static OptionalLong contentLength(@Nonnull HttpServerExchange theExchange) {
            final String aLen = header(theExchange, "Content-Length").orElse(null);
            // A non-numeric header value makes Long.parseLong throw NumberFormatException rather
            // than return an empty result.
            return aLen == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(aLen));
        }

        /**
         * Return the named header, if present
         */
        @Nonnull
        public static Optional<String> header(@Nonnull HttpServerExchange theExchange, @Nonnull String theHeaderName) {
            return HeaderMaps.get(theExchange.getRequestHeaders(), theHeaderName);
        }

        /**
         * Get the given parameter, if it exists.
         *
         * <p>When obtaining the parameter the following priority is used:</p>
         *
         * <ol>
         * <li>Query parameters</li>
         * <li>Path parameters</li>
         * </ol>
         */
        @Nonnull
        public static Optional<String> parameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            // Query parameters are checked first. Path parameters are consulted only when the
            // query has no entry or an empty deque for the name.
            Deque<String> aValues = theExchange.getQueryParameters().get(theParamName);

            if (aValues == null || aValues.isEmpty()) {
                aValues = theExchange.getPathParameters().get(theParamName);
            }

            if (aValues == null || aValues.isEmpty()) {
                return Optional.empty();
            }

            // Only the first value is returned, so for ?tag=a&tag=b the result is a.
            return Optional.ofNullable(aValues.peek());
        }

        /**
         * The given parameter, as {@link #parameter}, or empty when it is absent.
         */
        @Nonnull
        public static Optional<String> optionalParameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            return parameter(theExchange, theParamName);
        }

        /**
         * The given parameter, as {@link #parameter}; a request without it fails with {@link RequiredParameterMissing}
         * (answered with a 400).
         */
        @Nonnull
        public static String requiredParameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            // The exception is built lazily, only when the parameter is absent in both the query
            // and the path.
            return parameter(theExchange, theParamName).orElseThrow(() -> RequiredParameterMissing.create(theParamName));
        }

        /**
         * The given parameter, as {@link #requiredParameter}, URL-decoded (UTF-8).
         */
        @Nonnull
        public static String requiredDecodedParameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            try {
                // URLDecoder turns %20 and + into spaces, so a%20b+c becomes "a b c". UTF-8 is a
                // charset every Java runtime must support, so the catch below should not be
                // reached.
                return java.net.URLDecoder.decode(requiredParameter(theExchange, theParamName), "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Get the values of the given parameter, if it exists.
         *
         * <p>When obtaining the parameters the following priority is used:</p>
         *
         * <ol>
         * <li>Query parameters</li>
         * <li>Path parameters</li>
         * </ol>
         */
        @Nonnull
        public static Collection<String> parameters(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            // This uses the same priority as parameter, but returns every value for the name.
            Deque<String> aValues = theExchange.getQueryParameters().get(theParamName);

            if (aValues == null || aValues.isEmpty()) {
                aValues = theExchange.getPathParameters().get(theParamName);
            }

            // Only a null deque maps to an empty list. A present but empty deque is returned as it
            // is.
            if (aValues == null) {
                return Collections.emptyList();
            }

            // The deque held by the exchange's parameter map is returned directly, not copied.
            return aValues;
        }

        @Nonnull
        public static String toString(@Nonnull HttpServerExchange theExchange) {
            // Blocking mode is required before getInputStream can be read synchronously. The whole
            // body is then read into memory.
            theExchange.startBlocking();

            try {
                byte[] aBytes = ByteStreams.toByteArray(theExchange.getInputStream());

                Charset aCharset;

                try {
                    // a body that names no charset is UTF-8 (JSON, SPARQL), not Undertow's ISO-8859-1 default
                    final String aType = theExchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE);
                    // Content-Type application/json with no charset parameter decodes as UTF-8.
                    // text/plain; charset=UTF-16 decodes as UTF-16 through getRequestCharset.
                    aCharset = aType == null || Headers.extractQuotedValueFromHeader(aType, "charset") == null ? Charsets.UTF_8 : Charset.forName(theExchange.getRequestCharset());
                }
                catch (UnsupportedCharsetException e) {
                    // This branch is reached only when a charset parameter is present but not
                    // supported by the runtime.
                    LOGGER.warn("Unsupported charset {} provided, defaulting to ISO_8859_1", theExchange.getRequestCharset());
                    aCharset = Charsets.ISO_8859_1;
                }

                return new String(aBytes, aCharset);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static final class Responses {
        private Responses() {
            throw new AssertionError();
        }

        /**
         * Return the charset for the response, or the default {@link Charsets#UTF_8} if there is none or it is not
         * supported
         */
        @Nonnull
        public static Charset charset(@Nonnull HttpServerExchange theExchange) {
            // Unlike Requests.charset, the fallback here is UTF-8, both when no charset is set and
            // when it is unsupported.
            try {
                String aCharset = theExchange.getResponseCharset();

                if (aCharset == null) {
                    return Charsets.UTF_8;
                }

                return Charset.forName(aCharset);
            }
            catch (UnsupportedCharsetException e) {
                return Charsets.UTF_8;
            }
        }

        /**
         * Send a bad request response with the given message and end the exchange.
         */
        public static void sendBadRequest(@Nonnull HttpServerExchange theExchange, @Nonnull String theMessage) {
            // The status must be set before send, because sending commits the response headers.
            theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        /**
         * Send an ok response and end the exchange
         */
        public static void sendOk(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(StatusCodes.OK).endExchange();
        }

        /**
         * Set the response to be {@code 200 OK} with the given message
         */
        public static void sendOk(@Nonnull HttpServerExchange theExchange, String theMessage) {
            // This overload does not call endExchange itself, unlike the message-less sendOk above
            // it.
            theExchange.setStatusCode(StatusCodes.OK).getResponseSender().send(theMessage);
        }

        /**
         * Send an created response and end the exchange
         */
        public static void sendCreated(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(StatusCodes.CREATED).endExchange();
        }

        /**
         * Send a no content response and end the exchange
         */
        public static void sendNoContent(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(StatusCodes.NO_CONTENT).endExchange();
        }

        /**
         * Send a not found request response with the given message and end the exchange.
         */
        public static void sendNotFound(@Nonnull HttpServerExchange theExchange, @Nonnull String theMessage) {
            theExchange.setStatusCode(StatusCodes.NOT_FOUND);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        /**
         * Send a method not allowed response
         */
        public static void sendMethodNotAllowed(@Nonnull HttpServerExchange theExchange, @Nonnull Iterable<HttpString> theAllowedMethods) {
            theExchange.setStatusCode(StatusCodes.METHOD_NOT_ALLOWED);
            // The allowed methods are joined with ", ", so GET and POST give the header Allow:
            // GET, POST. No body is sent.
            theExchange.getResponseHeaders().add(Headers.ALLOW, Streams.stream(theAllowedMethods).map(Objects::toString).collect(Collectors.joining(", ")));
            theExchange.endExchange();
        }

        /**
         * Send a not acceptable request response with the given message and end the exchange.
         */
        public static void sendNotAcceptable(@Nonnull HttpServerExchange theExchange, @Nonnull String theMessage) {
            theExchange.setStatusCode(StatusCodes.NOT_ACCEPTABLE);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        public static void sendServerError(@Nonnull HttpServerExchange theExchange, @Nonnull String theMessage) {
            theExchange.setStatusCode(StatusCodes.INTERNAL_SERVER_ERROR);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        public static void sendUnauthorized(@Nonnull HttpServerExchange theExchange, @Nonnull String theMessage) {
            theExchange.setStatusCode(StatusCodes.UNAUTHORIZED);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        public static void sendStatusMessage(@Nonnull HttpServerExchange theExchange, int theStatus, @Nonnull String theMessage) {
            // Any status code is accepted unchecked, and the message is sent as the body before
            // the exchange is ended.
            theExchange.setStatusCode(theStatus).getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        @Nonnull
        public static HttpServerExchange contentType(@Nonnull HttpServerExchange theExchange, @Nonnull MediaType theValue) {
            // This overload adds a value without removing an existing Content-Type, whereas the
            // String overload below replaces it.
            return addHeader(theExchange, Headers.CONTENT_TYPE, theValue.toString());
        }

        @Nonnull
        public static HttpServerExchange contentType(@Nonnull HttpServerExchange theExchange, @Nonnull String theValue) {
            // The existing value is removed first so the header ends up with exactly one value.
            theExchange.getResponseHeaders().remove(Headers.CONTENT_TYPE);
            return addHeader(theExchange, Headers.CONTENT_TYPE, theValue);
        }

        @Nonnull
        public static HttpServerExchange contentDisposition(@Nonnull HttpServerExchange theExchange, @Nonnull String theValue) {
            theExchange.getResponseHeaders().remove(Headers.CONTENT_DISPOSITION);
            return addHeader(theExchange, Headers.CONTENT_DISPOSITION, theValue);
        }

        @Nonnull
        public static HttpServerExchange contentLength(@Nonnull HttpServerExchange theExchange, long theValue) {
            // This goes through Undertow's dedicated setter instead of adding a raw Content-Length
            // header.
            theExchange.setResponseContentLength(theValue);
            return theExchange;
        }

        @Nonnull
        public static HttpServerExchange addHeader(@Nonnull HttpServerExchange theExchange, @Nonnull HttpString theHeader, @Nonnull String theValue) {
            theExchange.getResponseHeaders().add(theHeader, theValue);
            return theExchange;
        }

        public static void writeJSON(@Nonnull HttpServerExchange theExchange, @Nonnull JsonElement theJSON) {
            // JsonElement.toString produces the serialised JSON text, which is sent through the
            // String overload.
            writeJSON(theExchange, theJSON.toString());
        }

        public static void writeJSON(@Nonnull HttpServerExchange theExchange, @Nonnull String theFormat, @Nonnull Object... theArgs) {
            final Object[] theEscapedArgs = new Object[theArgs.length];
            for (int i = 0; i < theArgs.length; i++) {
                // String arguments are escaped as in a JSON string literal, so backslashes, quotes and
                // control characters survive, e.g. a\b becomes a\\b and a line break \n. Other
                // argument types are formatted unchanged.
                theEscapedArgs[i] = theArgs[i] instanceof String ? new String(JsonStringEncoder.getInstance().quoteAsString((String) theArgs[i])) : theArgs[i];
            }
            // The escaped arguments only keep the output valid when each %s sits inside quotes in
            // theFormat.
            writeJSON(theExchange, String.format(theFormat, theEscapedArgs));
        }

        public static void writeJSON(@Nonnull HttpServerExchange theExchange, @Nonnull Object theObject) throws JsonProcessingException {
            // A new ObjectMapper is created on each call. Serialisation failures surface as
            // JsonProcessingException before anything is sent.
            final ObjectMapper mapper = new ObjectMapper();
            writeJSON(theExchange, mapper.writeValueAsString(theObject));
        }

        public static void writeJSON(@Nonnull HttpServerExchange theExchange, @Nonnull String theJSON) {
            contentType(theExchange, "application/json");
            // The length counts UTF-8 bytes, not characters. For example, {"a":"é"} is 9
            // characters but 10 bytes.
            contentLength(theExchange, theJSON.getBytes(Charsets.UTF_8).length);
            // No status is set here, so the exchange keeps whatever status it already has.
            theExchange.getResponseSender().send(theJSON);
        }

        public static void missingFieldJSON(@Nonnull HttpServerExchange theExchange, @Nonnull String theFieldName) {
            contentType(theExchange, "application/json");
            // The field name is inserted unescaped. For name the body reads: Missing required
            // field \"name\" or it is the wrong type.
            final String aJSON = String.format("{ \"message\" : \"Missing required field \\\"%s\\\" or it is the wrong type\"}", theFieldName);
            // As in writeJSON, the length is the UTF-8 byte count of the message.
            contentLength(theExchange, aJSON.getBytes(Charsets.UTF_8).length);
            theExchange.getResponseSender().send(aJSON);
        }

        public static void writeRDF(@Nonnull HttpServerExchange theExchange,
                                    @Nonnull Iterable<Namespace> theNamespaces,
                                    @Nonnull Iterable<Statement> theStatements) {
            // A list of statements is turned into a writer callback that writes them all, which
            // reuses the callback overload below.
            writeRDF(theExchange, theNamespaces, (theWriter) -> RDFWriters.write(theWriter, theStatements));
        }

        public static void writeRDF(@Nonnull HttpServerExchange theExchange,
                                    @Nonnull Iterable<Namespace> theNamespaces,
                                    @Nonnull Consumer<RDFWriter> theWriter) {
            try {
                // Blocking mode is required because the RDF writer writes synchronously to
                // getOutputStream.
                theExchange.startBlocking();

                // The router stores the negotiated acceptable media types on the exchange under
                // this attachment key.
                Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);

                // The first accepted type chooses the format. Turtle is used when the list is
                // empty or the MIME type maps to no known RDF format.
                RDFFormat aFormat = RDFFormats.forMime(Iterables.getFirst(aProducesList, ProtocolUtils.TURTLE_TYPE).toString()).orElse(RDFFormats.TURTLE);

                RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(), aFormat, theNamespaces).get();

                // Chunked transfer encoding is used because the size of the serialised RDF is
                // unknown before writing.
                theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());

                // The headers and the 200 status are set before theWriter runs, since its first
                // write may commit the response.
                contentType(theExchange, aFormat.defaultMimeType())
                        .setStatusCode(StatusCodes.OK);

                theWriter.accept(aWriter);
            }
            catch (Throwable theThrowable) {
                // Any failure, including a checked exception from the writer, is rethrown wrapped
                // in DrasatorException.
                throw new DrasatorException(theThrowable);
            }
            finally {
                // The finally block ends the exchange whether writing succeeded or failed.
                theExchange.endExchange();
            }
        }
    }

    public static final class HeaderMaps {
        @Nonnull
        public static Optional<String> get(@Nonnull HeaderMap theHeaders, @Nonnull String theHeaderName) {
            final HeaderValues aHeaders = theHeaders.get(theHeaderName);
            if (aHeaders != null && !aHeaders.isEmpty()) {
                // Only the first of several values for the header is returned. Both a missing
                // header and one with no values give an empty result.
                return Optional.of(aHeaders.get(0));
            }

            return Optional.empty();
        }
    }

    public static final class Senders {
        public static void send(final Sender theSender, final InputStream theInputStream) throws IOException {
            // One 8192-byte array is reused for every chunk. Each new read happens only in
            // onComplete, after the previous send has finished with the array.
            final byte[] aBuffer = new byte[8192];

            int aRead = theInputStream.read(aBuffer);
            final ByteBuffer aWrap = ByteBuffers.wrap(aBuffer, ByteOrder.BIG_ENDIAN);
            // The read returns -1 for an empty stream, so Math.max makes the first buffer empty
            // instead of setting an invalid limit.
            aWrap.limit(Math.max(aRead, 0));

            // Each completed send triggers the next read, so the stream is pumped chunk by chunk
            // through callbacks without blocking on the sender.
            theSender.send(aWrap, new IoCallback() {
                @Override
                public void onComplete(HttpServerExchange exchange, Sender sender) {
                    try {
                        int aRead = theInputStream.read(aBuffer);
                        final ByteBuffer aWrap = ByteBuffers.wrap(aBuffer, ByteOrder.BIG_ENDIAN);

                        // At end of stream, an empty buffer is sent with END_EXCHANGE so the
                        // exchange ends once that send completes.
                        if (aRead == -1) {
                            aWrap.limit(0);
                            theSender.send(aWrap, DefaultIoCallback.END_EXCHANGE);
                        }
                        else {
                            aWrap.limit(aRead);
                            // Passing this as the callback continues the loop with the next chunk.
                            theSender.send(aWrap, this);
                        }
                    }
                    catch (IOException e) {
                        onException(exchange, sender, e);
                    }
                }

                @Override
                public void onException(HttpServerExchange exchange, Sender sender, IOException exception) {
                    // A read or send failure ends the exchange without sending the remaining data.
                    exchange.endExchange();
                }
            });
        }
    }
}

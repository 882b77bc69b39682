/*
 * Helpers around the Apache HTTP client for building requests and reading responses. Parameters
 * builds lists of name-value pairs, and URIs turns them into a UTF-8 query string. Entities reads
 * a response body as text, a number, a boolean, a UUID or a JSON-mapped object, and consumes the
 * body in a finally block. HttpResponses wraps those readers and then closes the response, so the
 * response should not be read again afterwards. Entities.create turns an RDF statement source into
 * an upload body: a JSON file reference, a raw file or stream, or the serialising
 * StatementSourceEntity. getHttpTrailers finds chunked-encoding trailers by reflection.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StreamStatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.JSON;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WritingFailed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that contains all of the Apache HTTP stuff to make things easier.
 */
public final class ApacheHttp {

    /**
     * Used only by consumeQuietly, for warnings, and by getHttpTrailers, for fields it cannot
     * read.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttp.class);

    /**
     * Only static
     */
    private ApacheHttp() {
        // Throwing keeps the class from being instantiated even through reflection; all of its
        // members are static or nested.
        throw new AssertionError();
    }

    /**
     * Utility methods for URIs
     */
    public static final class URIs {

        /**
         * Varargs form of the list overload; a call with no pairs returns the base unchanged.
         */
        public static URI uri(String theBase, NameValuePair... thePairs) {
            return uri(theBase, Lists.newArrayList(thePairs));
        }

        /**
         * Uses toString, so the base is kept as the URI renders it, unlike
         * ParameterListBuilder.uri(URI), which uses the ASCII form.
         */
        public static URI uri(URI theBase, List<? extends NameValuePair> thePairs) {
            return uri(theBase.toString(), thePairs);
        }

        public static URI uri(String theBase, List<? extends NameValuePair> thePairs) {
            return URI.create(theBase + ((thePairs != null && thePairs.size() > 0)
                              ? ("?" + URLEncodedUtils.format(thePairs, Charsets.UTF_8.displayName()))
                              : ""));
        }
    }

    /**
     * Utility methods for HTTP Parameters
     */
    public static final class Parameters {

        /**
         * Turns every option in theOptions into one or more pairs keyed by the option's toString,
         * in the order the options are iterated.
         */
        public static List<NameValuePair> params(Options theOptions) {

            final ParameterListBuilder aBuilder = builder();

            for (Option<?> aOption : theOptions) {
                final Object aValue = theOptions.get(aOption);

                // Each element of an iterable value becomes its own pair under the same key; for
                // example, key "graph" with [g1, g2] yields graph=g1 and graph=g2. Any other value
                // becomes one pair from its toString.
                if (aValue instanceof Iterable<?>) { // handle multi-value parameters
                    for (Object aObj : ((Iterable) aValue)) {
                        aBuilder.parameter(aOption.toString(), aObj.toString());
                    }
                }
                else {
                    aBuilder.parameter(aOption.toString(), aValue.toString());
                }
            }

            return aBuilder.build();
        }

        public static List<NameValuePair> params(String theKey, String theValue) {
            return ImmutableList.of(new BasicNameValuePair(theKey, theValue));
        }

        public static String format(String theKey, String theValue) {
            return format(params(theKey, theValue));
        }

        /**
         * Unlike URIs.uri, no '?' is added; the result is the bare encoded text, so format("q",
         * "a&b") gives "q=a%26b".
         */
        public static String format(List<NameValuePair> theParams) {
            return URLEncodedUtils.format(theParams, Charsets.UTF_8);
        }

        public static ParameterListBuilder builder() {
            return new ParameterListBuilder();
        }

        /**
         * A helper class for building lists of parameters to add to a request
         */
        public static class ParameterListBuilder {
            /**
             * Holds pairs in the order they were added. build can be called many times, and each
             * call returns every pair added so far, so uri and postBody see the same list.
             */
            private ImmutableList.Builder<NameValuePair> mBuilder = ImmutableList.builder();

            public ParameterListBuilder() {
            }

            /**
             * A repeated key is kept as a separate pair, not replaced. Returns this so calls can
             * be chained.
             */
            public ParameterListBuilder parameter(String theKey, String theValue) {
                mBuilder.add(new BasicNameValuePair(theKey, theValue));
                return this;
            }

            public ParameterListBuilder parameter(String theKey, boolean theValue) {
                // The value is written as "true" or "false".
                return parameter(theKey, Boolean.toString(theValue));
            }

            public List<NameValuePair> build() {
                return mBuilder.build();
            }

            public URI uri(String theBase) {
                return URIs.uri(theBase, build());
            }

            public URI uri(URI theBase) {
                // toASCIIString percent-encodes any non-ASCII characters of the base before the
                // query is appended.
                return URIs.uri(theBase.toASCIIString(), build());
            }

            public HttpEntity postBody() {
                // Sends the same UTF-8 encoding as a query string, as a body of type
                // application/x-www-form-urlencoded.
                return new StringEntity(URLEncodedUtils.format(build(), Charsets.UTF_8.displayName()), ContentType.APPLICATION_FORM_URLENCODED);
            }
        }
    }

    /**
     * A collection of utilities for converting typical REST API responses to the proper format and consuming them.
     */
    public static final class Entities {

        /**
         * Appended to a format's default MIME type to form the Content-Type of RDF uploads.
         */
        public static final String CHARSET_DECLARATION = "; charset=utf-8";

        private Entities() {
            throw new AssertionError();
        }

        /**
         * Converts the input entity to a long.  The entity will be consumed and closed.
         *
         * @param theEntity the entity
         * @return the entity as a long
         * @throws NumberFormatException if the entity could not be understood as a long
         */
        public static long toLong(HttpEntity theEntity) throws IOException, NumberFormatException {
            try {
                // The whole body text is parsed, so surrounding whitespace such as a trailing
                // newline makes Long.parseLong fail.
                return Long.parseLong(EntityUtils.toString(theEntity, Charsets.UTF_8));
            }
            catch (NumberFormatException e) {
                // Rethrown with a prefix that names the response as the source; the original
                // exception is not attached as a cause.
                throw new NumberFormatException("Error parsing response as a long, " + e.getMessage());
            }
            finally {
                // Consuming in finally releases the underlying stream even when reading or parsing
                // throws; for a body that was already read fully it does nothing more.
                EntityUtils.consume(theEntity);
            }
        }

        /**
         * Converts the input entity to a String.  The entity will be consumed and closed.
         *
         * @param theEntity the entity
         * @return the entity as a String
         */
        public static String toString(HttpEntity theEntity) throws IOException {
            try {
                // A charset declared by the entity takes precedence; UTF-8 applies only when none
                // is declared.
                return EntityUtils.toString(theEntity, Charsets.UTF_8);
            }
            finally {
                EntityUtils.consume(theEntity);
            }
        }

        /**
         * Convert the input entity to a UUID.  The entity will be consumed and closed.
         *
         * @param theEntity the entity
         * @return the entity as a UUID
         * @throws IllegalArgumentException if the entity could not be understood as a UUID
         */
        public static UUID toUUID(HttpEntity theEntity) throws IOException {
            try {
                // UUID.fromString throws IllegalArgumentException for text that is not in the
                // hyphenated UUID form; consume still runs.
                return UUID.fromString(EntityUtils.toString(theEntity, Charsets.UTF_8));
            }
            finally {
                EntityUtils.consume(theEntity);
            }
        }

        /**
         * Converts the input entity to a boolean.  The entity will be consumed and closed.
         *
         * @param theEntity the entity
         * @return the entity as a boolean
         */
        public static boolean toBoolean(HttpEntity theEntity)
            throws IOException {
            try {
                // Boolean.valueOf is true only for "true" in any letter case. Anything else,
                // including "yes" or "true" followed by a newline, gives false rather than an
                // error.
                return Boolean.valueOf(EntityUtils.toString(theEntity, Charsets.UTF_8));
            }
            finally {
                EntityUtils.consume(theEntity);
            }
        }

        public static <T> T toObject(HttpEntity theEntity, Class<T> theType) throws IOException {
            try {
                // The decoded body text is mapped to theType by JSON.fromJsonString, and the
                // entity is consumed afterwards.
                return JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
            }
            finally {
                EntityUtils.consume(theEntity);
            }
        }

        public static <T> T toObject(HttpEntity theEntity, Type theType) throws IOException {
            try {
                // Type overload, for generic targets such as parameterized lists.
                return JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
            }
            finally {
                EntityUtils.consume(theEntity);
            }
        }

        public static HttpEntity create(String theContent, String theContentType) {
            Preconditions.checkNotNull(theContent);
            Preconditions.checkNotNull(theContentType);

            // StringEntity sets a text/plain type here, which the next line replaces with the
            // caller's value verbatim; theContentType should carry its own charset if one is
            // needed.
            final StringEntity aEntity = new StringEntity(theContent, Charsets.UTF_8);
            aEntity.setContentType(theContentType);
            return aEntity;
        }

        public static HttpEntity create(InputStream theStream, String theContentType) {
            Preconditions.checkNotNull(theStream);
            Preconditions.checkNotNull(theContentType);

            // BasicHttpEntity leaves the length unknown and is not repeatable, so the stream is
            // read once when the request is sent.
            final BasicHttpEntity aEntity = new BasicHttpEntity();
            aEntity.setContent(theStream);
            aEntity.setContentType(theContentType);

            return aEntity;
        }

        /**
         * Create an entity to stream data into an HTTP post or put
         *
         * @param theSource the source to be entitled
         * @param defaultFormat the format used when the data is streamed from the statements of the source
         * @return a suitable HTTP entity that can write the data from the source
         */
        public static HttpEntity create(StatementSource theSource, RDFFormat defaultFormat) {
            // A file reference is not uploaded as data; a JSON description of the reference is
            // sent instead.
            if (theSource instanceof RDFFileReference) {
                final FileReferenceOptions aOpts = new FileReferenceOptions((RDFFileReference)theSource);

                final StringEntity aEntity = new StringEntity(aOpts.toJsonString(), Charsets.UTF_8);
                aEntity.setContentType("application/json; charset=utf-8");
                return aEntity;
            }

            if (theSource instanceof RDFFileSupplier) {
                final RDFFileSupplier supplier = (RDFFileSupplier) theSource;

                final RDFFormat format = supplier.format();

                // we only need to decompress ZIP and BZip files, otherwise we can set the appropriate Content-Encoding
                // header.
                FileFormat.Compression compression = RDFFormats.compressionOf(format);

                // ZIP and BZIP2 cannot be declared through Content-Encoding, so these fall through
                // to the serialising entity, which re-writes the statements in defaultFormat.
                // Other compressions, including none and GZIP, are sent as they are.
                boolean aDecompressFirst = compression == FileFormat.Compression.ZIP || compression == FileFormat.Compression.BZIP2;

                try {
                    if (!aDecompressFirst) {
                        // A local path is used when there is one, since FileEntity knows its
                        // length and can be sent again. With no path, the stream from openStream
                        // is sent once with an unknown length.
                        Path path = supplier.get();

                        if (path != null)
                            return create(new FileEntity(path.toFile()), format);

                        return create(new InputStreamEntity(supplier.openStream()), format);
                    }
                }
                catch (IOException e) {
                    // An IOException from get or openStream is wrapped, so this method throws no
                    // checked exceptions.
                    throw new DrasatorException(e);
                }
            }

            // Reached for any other kind of source, and for ZIP or BZIP2 suppliers; the statements
            // are serialised in defaultFormat when the request is written.
            return create(new StatementSourceEntity(theSource, defaultFormat), defaultFormat);
        }

        private static HttpEntity create(AbstractHttpEntity theEntity, RDFFormat theFormat) {
            // For example, a format whose default MIME type is text/turtle gets "text/turtle;
            // charset=utf-8".
            theEntity.setContentType(theFormat.defaultMimeType() + CHARSET_DECLARATION);
            FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
            // Only GZIP gets a Content-Encoding header; the bytes themselves are left compressed,
            // for the receiver to decode.
            boolean aGzip = aCompression == FileFormat.Compression.GZIP;
            if (aGzip) {
                theEntity.setContentEncoding("gzip");
            }
            return theEntity;
        }
    }

    /**
     * An entity that will stream the data from a {@link StatementSource} directly to the {@link OutputStream} of the
     * connection.
     */
    private static class StatementSourceEntity extends AbstractHttpEntity {

        /**
         * Source of the statements to serialise; it is asked for new statements or streams on
         * every getContent or writeTo call.
         */
        private final StatementSource mSource;

        private final RDFFormat mFormat;

        private StatementSourceEntity(StatementSource theSource, RDFFormat theFormat) {
            mSource = theSource;
            mFormat = theFormat;
        }

        public boolean isRepeatable() {
            // Reported as repeatable because each write asks the source for its streams again
            // instead of reusing a consumed stream.
            return true;
        }

        public long getContentLength() {
            // A length of -1 means unknown, so the client sends the body without a Content-Length.
            return -1;
        }

        @Override
        public InputStream getContent() {
            // Lets callers pull the body as a stream instead of having it pushed; the statements
            // are rendered in mFormat as the stream is read.
            return new StatementIterationInputStream(mSource.statements(), mFormat);
        }

        @Override
        public void writeTo(OutputStream theOutputStream) throws IOException {
            // RDFWriters.to gives no writer for an unsupported format, which becomes an
            // IllegalArgumentException before anything is written.
            RDFWriter aWriter = RDFWriters.to(theOutputStream, mFormat)
                                          .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided"));

            try {
                // Pushes every statement from the source's streams into the writer, which writes
                // straight to the connection's stream.
                RDFStreams.parse(mSource.streams(), aWriter);
            }
            catch (WritingFailed theEx) {
                // An I/O failure inside the writer arrives wrapped in WritingFailed. Unwrapping it
                // keeps the IOException contract of writeTo, while other failures propagate
                // unchanged.
                if (theEx.getCause() instanceof IOException) {
                    throw (IOException)theEx.getCause();
                }
                throw theEx;
            }
        }

        @Override
        public boolean isStreaming() {
            return mSource instanceof StreamStatementSource;
        }
    }

    public static final class HttpRequests {

        private HttpRequests() {
            throw new AssertionError();
        }

        public static void accept(HttpMessage theMessage, String theAccept) {
            Preconditions.checkNotNull(theMessage);
            Preconditions.checkNotNull(theAccept);
            // addHeader adds rather than replaces, so calling this twice gives two Accept headers.
            theMessage.addHeader(new BasicHeader("Accept", theAccept));
        }

        public static void appendURIParameter(HttpMessage message, String theParam, String theValue) {
            // if the request has a Uri, update the Uri by adding the specified param as query params.
            if (message instanceof HttpRequestBase) {
                // The parameter is added to any query already present; an existing parameter with
                // the same name is kept, so both are sent.
                URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) message).getURI());
                aBuilder.addParameter(theParam, theValue);
                try {
                    ((HttpRequestBase) message).setURI(aBuilder.build());
                } catch (URISyntaxException e) {
                    // impossible
                    throw new AssertionError(e);
                }
            } else {
                // Only a request that carries a URI can take query parameters, so any other
                // message is rejected.
                throw new IllegalArgumentException();
            }
        }
    }

    public static final class HttpResponses {

        private HttpResponses() {
            throw new AssertionError();
        }

        public static void consume(HttpResponse theResponse) throws IOException {
            // The entity is consumed before the response is closed; a response with no entity is
            // just closed.
            final HttpEntity aEntity = theResponse.getEntity();
            if (aEntity != null) {
                EntityUtils.consume(aEntity);
            }
            close(theResponse);
        }

        public static void close(HttpResponse theResponse) throws IOException {
            // Only CloseableHttpResponse instances are closed; other responses are left as they
            // are.
            if (theResponse instanceof CloseableHttpResponse) {
                ((CloseableHttpResponse) theResponse).close();
            }
        }

        public static void consumeQuietly(HttpResponse theResponse) {
            // Accepts null, so it can be called unconditionally from cleanup code.
            if (theResponse == null) {
                return;
            }

            final HttpEntity aEntity = theResponse.getEntity();
            try {
                if (aEntity != null) {
                    EntityUtils.consumeQuietly(aEntity);
                }
                close(theResponse);
            }
            catch (Exception e) {
                // Any failure is logged and swallowed, so this method never throws.
                LOGGER.warn("Unexpected error closing response", e);
            }
        }

        public static String toString(HttpResponse theResponse) throws IOException {
            return toString(theResponse, Charsets.UTF_8);
        }

        public static String toString(HttpResponse theResponse, Charset theCharset) throws IOException {
            try {
                // A charset declared by the entity takes precedence over theCharset. The response
                // is closed even when reading fails.
                return EntityUtils.toString(theResponse.getEntity(), theCharset);
            }
            finally {
                close(theResponse);
            }
        }

        public static long toLong(HttpResponse theResponse) throws IOException {
            try {
                // Entities.toLong consumes the body, and the finally then closes the response.
                // toBoolean, toUUID and both toObject overloads follow the same pattern.
                return Entities.toLong(theResponse.getEntity());
            }
            finally {
                close(theResponse);
            }
        }

        public static boolean toBoolean(HttpResponse theResponse) throws IOException {
            try {
                return Entities.toBoolean(theResponse.getEntity());
            }
            finally {
                close(theResponse);
            }
        }

        public static UUID toUUID(HttpResponse theResponse) throws IOException {
            try {
                return Entities.toUUID(theResponse.getEntity());
            }
            finally {
                close(theResponse);
            }
        }

        public static <T> T toObject(HttpResponse theResponse, Class<T> theType) throws IOException {
            try {
                return Entities.toObject(theResponse.getEntity(), theType);
            }
            finally {
                close(theResponse);
            }
        }

        public static <T> T toObject(HttpResponse theResponse, Type theType) throws IOException {
            try {
                return Entities.toObject(theResponse.getEntity(), theType);
            }
            finally {
                close(theResponse);
            }
        }

        public static <T> T handleResponse(HttpResponse theResponse, Function<InputStream, T> theHandler) throws IOException {
            try {
                // The response is closed as soon as the handler returns, so the handler must
                // finish reading the stream before returning and must not keep it.
                return theHandler.apply(theResponse.getEntity().getContent());
            }
            finally {
                close(theResponse);
            }
        }

        /**
         * Shared empty result, returned whenever no chunked stream is found, so callers never get
         * null.
         */
        private static final Header[] NO_TRAILERS = new Header[0];

        public static Header[] getHttpTrailers(final HttpResponse response) {
            final HttpEntity entity = response.getEntity();

            // if the entity is non-null and chunk encoded then crawl
            if (entity != null && entity.isChunked()) {
                // possible stream
                ChunkedInputStream stream = null;

                // reflectively walk the various layers between this and the response to locate a chunk input stream, if one is there
                Set<Object> visited = Sets.newHashSet();
                // Breadth-first walk over the objects reachable through fields of InputStream or
                // HttpEntity type, going from the entity down through its wrappers to the raw
                // stream.
                Deque<Object> todo = Queues.newArrayDeque();
                todo.add(response.getEntity());
                Object next = null;
                // Stops at the first ChunkedInputStream found, or when no queued objects remain.
                while ((next = todo.poll()) != null) {
                    if (next instanceof ChunkedInputStream) {
                        stream = (ChunkedInputStream) next;
                        break;
                    }
                    else {
                        // Walks up the class chain only while the classes are streams or entities,
                        // so fields declared by other ancestors, such as Object, are not read.
                        for (Class<?> clazz = next.getClass(); clazz != null && (InputStream.class.isAssignableFrom(clazz) || HttpEntity.class.isAssignableFrom(clazz)); clazz = clazz.getSuperclass()) {
                            for (Field field : clazz.getDeclaredFields()) {
                                Class<?> fieldType = field.getType();
                                if (InputStream.class.isAssignableFrom(fieldType) || HttpEntity.class.isAssignableFrom(fieldType)) {
                                    // Needed because these fields may be private; the value is
                                    // then read reflectively below.
                                    field.setAccessible(true);
                                    try {
                                        Object value = field.get(next);
                                        // The visited set keeps an object reached by more than one
                                        // path, or through a cycle, from being queued twice; null
                                        // fields are skipped.
                                        if (value != null && visited.add(value)) {
                                            todo.add(value);
                                        }
                                    }
                                    catch (Exception e) {
                                        // A field that cannot be read is logged, and the walk goes
                                        // on with the remaining fields.
                                        LOGGER.info("Error inspecting the field {} of {}", new Object[]{ field, clazz, e });
                                    }
                                }
                            }
                        }
                    }
                }

                // Trailers come after the last chunk, so the footers are filled in only once the
                // body has been read to its end.
                return stream == null ? NO_TRAILERS : stream.getFooters();
            }
            else {
                // no chunked input stream, so no trailers
                return NO_TRAILERS;
            }
        }
    }
}

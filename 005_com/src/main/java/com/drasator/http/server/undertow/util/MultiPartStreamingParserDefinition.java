package com.drasator.http.server.undertow.util;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Preconditions;

import io.undertow.UndertowMessages;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.MalformedMessageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Implements a multi part parser which has a streaming reader. A streaming reader assumes a non-blocking IO, a
 * non-threaded copy into memory. That is, the stream is read on the same thread, as closely corresponding to the the
 * stream chunks that are read in by the underlying servlet container.
 * <p>
 * <p>
 * Also assumes that the only file data exists in a specific part (represented by finalPartName); so that file data can
 * be read on the fly as it comes into the network. The file part could contain other POST data (key-value pairs). If
 * those values come after the file part; incorrect results will appear. The POST data will be accessible as usual,
 * and the file part will be read through streaming.
 * <p>
 * So remember, this parser definition will not pre-read naively every part of the multi part.
 * <p>
 */
public class MultiPartStreamingParserDefinition extends MultiPartParserDefinition {

    private static final byte[] BOUNDARY_PREFIX = {'\r', '\n', '-', '-'};

    /**
     * The name of the form field who's content will be streamed from HTTP
     */
    private final String finalPartName;

    private Executor executor;
    private String defaultEncoding = StandardCharsets.ISO_8859_1.displayName();
    private long maxIndividualFileSize = -1L;

    public MultiPartStreamingParserDefinition(final String finalPartName) {
        this.finalPartName = finalPartName;
    }

    @Override
    protected MultiPartUploadHandler newMultiPartUploadHandler(HttpServerExchange exchange, String boundary) {
        return new MultiPartStreamingUploadHandler(exchange, boundary, maxIndividualFileSize, defaultEncoding);
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public MultiPartStreamingParserDefinition setExecutor(Executor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    @Override
    public MultiPartStreamingParserDefinition setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
        return this;
    }

    @Override
    public long getMaxIndividualFileSize() {
        return maxIndividualFileSize;
    }

    @Override
    public void setMaxIndividualFileSize(final long maxIndividualFileSize) {
        this.maxIndividualFileSize = maxIndividualFileSize;
    }

    public final class MultiPartStreamingUploadHandler extends MultiPartUploadHandler {


        private boolean isStreamRead;

        MultiPartStreamingUploadHandler(HttpServerExchange exchange, String boundary, long maxIndividualFileSize, String defaultEncoding) {
            super(exchange, boundary, maxIndividualFileSize, defaultEncoding);
        }

        @Override
        public void parse(final HttpHandler next) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FormData parseBlocking() {
            throw new UnsupportedOperationException();
        }

        /**
         * Reads till the the current part name is read. Keeps it on hold; won't read any more.
         * Based on {@link MultiPartParserDefinition}
         */
        public String parseNextName() throws IOException {
            if (isStreamRead) { //we got a problem
                throw new DrasatorException("Multi-part " + streams.keySet().iterator().next() + " was already streamed. Cannot read more data.");
            }
            FormData formData = exchange.getAttachment(FORM_DATA);
            if (formData == null || !formData.iterator().hasNext()) {
                //no data has been parsed yet.
                InputStream inputStream = exchange.getInputStream();
                if (inputStream == null) {
                    throw new IOException(UndertowMessages.MESSAGES.requestChannelAlreadyProvided());
                }

                byte[] buf = new byte[1];
                try {
                    while (!data.iterator().hasNext()) {
                        int c = inputStream.read(buf);
                        if (c == -1) {
                            if (!parser.isComplete()) {
                                throw UndertowMessages.MESSAGES.connectionTerminatedReadingMultiPartData();
                            }
                            //early termination, nothing we can do
                            break;
                        }
                        //even if we are stream reading, we want to make sure
                        //this next header is only from the request and isn't
                        //a bogus header embedded in the previous multi-part's body.
                        if (c != 0) {
                            //wrap the heap byte array directly, no pooled buffer needed
                            ByteBuffer byteBuffer = ByteBuffers.wrap(buf, 0, c, ByteOrder.BIG_ENDIAN);
                            parser.parse(byteBuffer);
                        }

                        if (MultiPartStreamingParserDefinition.this.finalPartName.equals(currentName)) {
                            //TODO: How do we check that the only content in this part was excuse the content headers, immediately preceded the request headers.

                            Preconditions.checkNotNull(contentBytes);
                            Preconditions.checkState(contentBytes.size() == 0);

                            BoundaryFilteringInputStream boundaryFilteringInputStream = new BoundaryFilteringInputStream(
                                    inputStream,
                                    prefixBoundary(boundary)
                            );

                            data.add(currentName, Paths.get(currentName), currentName, headers);
                            streams.put(currentName, boundaryFilteringInputStream);
                        }
                    }
                    exchange.putAttachment(FORM_DATA, data);
                } catch (MalformedMessageException e) {
                    throw new IOException(e);
                }
            }
            Iterator<String> iterator = exchange.getAttachment(FORM_DATA).iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            } else {
                return null;
            }
        }

        /**
         * @see MultiPartParserDefinition
         */ @Override
        public void beginPart(final HeaderMap headers) {
            currentFileSize = 0L;

            this.headers = headers;
            final String contentDispositionHeader = headers.getFirst(Headers.CONTENT_DISPOSITION);
            if (contentDispositionHeader != null && contentDispositionHeader.startsWith("form-data")) {
                currentName = Headers.extractQuotedValueFromHeader(
                        contentDispositionHeader,
                        "name");
            }
        }

        /**
         * @see MultiPartParserDefinition
         */
        @Override
        public void data(final ByteBuffer buf) throws IOException {
            currentFileSize += buf.remaining();
            if (maxIndividualFileSize > 0 && currentFileSize > maxIndividualFileSize) {
                throw UndertowMessages.MESSAGES.maxFileSizeExceeded(maxIndividualFileSize);
            }
            while (buf.hasRemaining()) {
                contentBytes.write(buf.get());
            }
        }

        /**
         * @see MultiPartParserDefinition
         */
        @Override
        public void endPart() {
            try {
                String charset = MultiPartStreamingParserDefinition.this.defaultEncoding;
                String contentType = headers.getFirst(Headers.CONTENT_TYPE);
                if (contentType != null) {
                    String cs = Headers.extractQuotedValueFromHeader(contentType, "charset");
                    if (cs != null) {
                        charset = cs;
                    }
                }
                data.add(currentName, new String(contentBytes.toByteArray(), charset), headers);
            } catch (final UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            contentBytes.reset();
        }

        private FormData.FormValue getValue(String name) {
            final FormData formData = exchange.getAttachment(FORM_DATA);
            final Deque<FormData.FormValue> formValues = formData.get(name);
            if (formValues == null) {
                return null;
            }
            if (formValues.size() == 1) {
                formData.remove(name);
            }
            return formValues.removeFirst();
        }

        public String getStringValue(String name) {
            final FormData.FormValue formValue = getValue(name);
            if (formValue == null) {
                return null;
            }
            if (formValue.isFile()) {
                throw new DrasatorException("Was expecting String type for form part " + name + " but found a file.");
            }
            return formValue.getValue();
        }

        public InputStream getStream(String name) {
            final FormData.FormValue formValue = getValue(name);
            if (formValue == null) {
                return null;
            }
            if (!formValue.isFile()) {
                String requestCharset = exchange.getRequestCharset();
                if (requestCharset == null) {
                    requestCharset = Charset.defaultCharset().name();
                }
                try {
                    return new ByteArrayInputStream(formValue.getValue().getBytes(requestCharset));
                } catch (UnsupportedEncodingException e) {
                    throw new DrasatorException("UnsupportedEncoding " + requestCharset + " for part " + name);
                }
            } else {
                isStreamRead = true;
                return streams.get(name);
            }
        }

        private byte[] prefixBoundary(final String boundary) {
            final byte[] boundaryBytes = boundary.getBytes();
            final byte[] boundaryToken = new byte[boundaryBytes.length + BOUNDARY_PREFIX.length];
            System.arraycopy(BOUNDARY_PREFIX, 0, boundaryToken, 0, BOUNDARY_PREFIX.length);
            System.arraycopy(boundaryBytes, 0, boundaryToken, BOUNDARY_PREFIX.length, boundaryBytes.length);
            return boundaryToken;
        }

    }

}

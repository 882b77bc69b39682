/*
 * Configures and creates multipart body parsers for Undertow's form parser factory. create checks
 * the request's Content-Type and boundary, builds a handler through the overridable
 * newMultiPartUploadHandler, and hands it the configured executor. The encoding, size limit and
 * executor are plain mutable settings that are read each time a parser is created, so a change
 * affects only parsers created afterwards.
 */
package com.drasator.http.server.undertow.util;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Makes the parser of {@code multipart/form-data} request bodies, a {@link MultiPartUploadHandler}; subclasses
 * give their own handler with {@link #newMultiPartUploadHandler}.
 */
public class MultiPartParserDefinition implements FormParserFactory.ParserDefinition<MultiPartParserDefinition> {

    public static final String MULTIPART_FORM_DATA = "multipart/form-data";

    private Executor executor;

    /**
     * Used as the charset when the request states none, and for text parts that name no charset of
     * their own.
     */
    private String defaultEncoding = StandardCharsets.ISO_8859_1.displayName();

    /**
     * Zero or a negative value, including the default -1, means no per-part size limit, because
     * the handler applies the limit only when it is above zero.
     */
    private long maxIndividualFileSize = -1L;

    /**
     * The parser of the exchange's body, or null when the body is not multipart form data with a boundary.
     */
    @Override
    public FormDataParser create(final HttpServerExchange exchange) {
        final String aMimeType = exchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE);
        // The header is lower-cased and only its prefix is checked, so "Multipart/Form-Data;
        // boundary=x" is accepted.
        if (aMimeType == null || !aMimeType.toLowerCase().startsWith(MULTIPART_FORM_DATA)) {
            return null;
        }

        final String aBoundary = Headers.extractQuotedValueFromHeader(aMimeType, "boundary");
        if (aBoundary == null) {
            return null;
        }

        final MultiPartUploadHandler aHandler = newMultiPartUploadHandler(exchange, aBoundary);
        // A null executor makes the handler dispatch to the exchange's default worker.
        aHandler.setExecutor(getExecutor());
        return aHandler;
    }

    protected MultiPartUploadHandler newMultiPartUploadHandler(final HttpServerExchange exchange, final String boundary) {
        return new MultiPartUploadHandler(exchange, boundary, getMaxIndividualFileSize(), getDefaultEncoding());
    }

    public Executor getExecutor() {
        return executor;
    }

    public MultiPartParserDefinition setExecutor(final Executor executor) {
        this.executor = executor;
        return this;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    @Override
    public MultiPartParserDefinition setDefaultEncoding(final String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
        return this;
    }

    public long getMaxIndividualFileSize() {
        return maxIndividualFileSize;
    }

    public void setMaxIndividualFileSize(final long maxIndividualFileSize) {
        this.maxIndividualFileSize = maxIndividualFileSize;
    }
}

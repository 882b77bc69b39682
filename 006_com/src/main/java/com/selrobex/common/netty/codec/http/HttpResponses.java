/*
 * Builds Netty HTTP/1.1 responses for common statuses as full responses, setting Content-Length
 * explicitly. Variants that take a reason build a custom status whose phrase is first passed
 * through scrubReasonPhrase. The unauthorized response also carries a Basic authentication
 * challenge.
 */
package com.selrobex.common.netty.codec.http;

import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Helper methods for creating HTTP responses
 */
public final class HttpResponses {

    private HttpResponses() {
        throw new AssertionError();
    }

    /**
     * Combined with DRASATOR_REALM into CHALLENGE_RESPONSE, the WWW-Authenticate value that
     * unauthorized sends.
     */
    private static final String BASIC_AUTH = "BASIC";

    private static final String DRASATOR_REALM = "realm=\"Stardog\"";
    public static final String CHALLENGE_RESPONSE = BASIC_AUTH + " " + DRASATOR_REALM;

    /**
     * Responses from this helper carry no body, so Content-Length is fixed at 0.
     */
    private static HttpResponse createResponse(HttpResponseStatus theStatus) {
        HttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, theStatus);
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    /**
     * Content-Length is taken from the content's readable bytes at this moment; the ByteBuf
     * becomes the response body.
     */
    public static HttpResponse createResponse(final MediaType theContentType, final ByteBuf theContent, final HttpResponseStatus theStatus) {
        HttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, theStatus, theContent);
        aResponse.headers().set("Content-Type", theContentType.toString());
        aResponse.headers().set("Content-Length", theContent.readableBytes());
        return aResponse;
    }

    public static HttpResponse notAcceptable(final String theReason) {
        // A custom status object keeps code 406 but replaces the standard reason phrase with the
        // caller's text.
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, new HttpResponseStatus(406, scrubReasonPhrase(theReason)));
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    public static HttpResponse notFound(final String theReason) {
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, new HttpResponseStatus(404, scrubReasonPhrase(theReason)));
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    public static HttpResponse badRequest() {
        return createResponse(HttpResponseStatus.BAD_REQUEST);
    }

    public static HttpResponse notFound() {
        return createResponse(HttpResponseStatus.NOT_FOUND);
    }

    public static HttpResponse notAcceptable() {
        return createResponse(HttpResponseStatus.NOT_ACCEPTABLE);
    }

    public static HttpResponse badRequest(String theReason) {
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, new HttpResponseStatus(400, scrubReasonPhrase(theReason)));
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    public static HttpResponse serverError() {
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    public static HttpResponse serverError(final String theReason) {
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, new HttpResponseStatus(500, scrubReasonPhrase(theReason)));
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    public static HttpResponse ok() {
        return createResponse(HttpResponseStatus.OK);
    }

    public static HttpResponse created() {
        return createResponse(HttpResponseStatus.CREATED);
    }

    public static HttpResponse unauthorized() {
        DefaultHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
        aResponse.headers().set(HttpHeaders.Names.WWW_AUTHENTICATE, CHALLENGE_RESPONSE);
        aResponse.headers().set("Content-Length", 0);
        return aResponse;
    }

    /**
     * Replaces each CR and LF with a space, so the reason phrase stays on the single status line.
     * Example: "bad\r\ninput" becomes "bad  input".
     */
    public static String scrubReasonPhrase(final String theReasonPhrase) {
        return theReasonPhrase.replaceAll("\r", " ").replaceAll("\n", " ");
    }
}

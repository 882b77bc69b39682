/*
 * Turns an exception raised while serving an HTTP request into an error response. The root cause
 * is mapped to an ErrorCode through ErrorCodes, and the code's formatted string picks the HTTP
 * status from a fixed table, with 500 as the fallback. The severity and the status then decide
 * what gets logged. If nothing of the response has been sent yet, a JSON body with message and
 * code is written along with an SD-Error-Code header; otherwise the same two values go out as
 * response trailers and the exchange is ended. Constructing the handler registers an
 * HttpServerErrorParser with ErrorCodes, the registry every lookup here goes through.
 */
package com.selrobex.drasator.protocols.http.server;

import com.amazonaws.util.Throwables;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.IndexErrorParser;
import com.selrobex.drasator.DrasatorErrorParser;
import com.selrobex.drasator.pack.replication.ClusterErrorParser;
import com.selrobex.drasator.security.SecurityErrorParser;
import com.selrobex.drasator.server.DatabaseErrorParser;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.drasator.ErrorCode;
import com.drasator.LoggedError;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.ErrorHandling;

import io.undertow.io.UndertowOutputStream;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.protocol.http.HttpAttachments;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.StatusCodes;

import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because test accepts every throwable, this handler takes any error that the error-handling chain
 * passes to it.
 */
public class DrasatorUndertowErrorHandler implements ErrorHandling.ErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorUndertowErrorHandler.class);

    /**
     * Constructs a new, default HTTP server error handler.
     */
    public DrasatorUndertowErrorHandler() {
        // Each construction registers a new parser instance with ErrorCodes. That registry is what
        // getErrorCode queries, and some HttpErrorCode entries in the status table come from this
        // parser.
        ErrorCodes.registerParser(new HttpServerErrorParser());
    }

    /**
     * Handle the given exception and render an error response.
     *
     * @param theThrowable            the exception to handle
     * @param theHttpServerExchange the current HTTP request context
     */
    @Override
    public void accept(final Throwable theThrowable, final HttpServerExchange theHttpServerExchange) {

        // The error code and the logged stack trace come from the innermost cause. The logged-flag
        // check and the client-facing message use the throwable as it was passed in.
        Throwable t = Throwables.getRootCause(theThrowable);

        ErrorCode ec = getErrorCode(t);
        // A LoggedError that already reports itself as logged skips all three logging branches
        // below.
        boolean isLogged = isLogged(theThrowable);
        int httpStatus = getHttpStatus(ec);
        ErrorCode.Severity severity = ec.getSeverity();

        // The branches are tried in order, so the most verbose enabled level decides what happens.
        // With debug on, every unlogged error is logged. With warn as the most verbose level, only
        // severities at or above OPERATION_FAILURE are logged. Only when error is the most verbose
        // level do the 400 and CRITICAL rules apply.
        if(LOGGER.isDebugEnabled() && !isLogged) {
            LOGGER.debug("Unexpected exception was handled by the server", t);
        }
        else if(LOGGER.isWarnEnabled() && !isLogged) {
            if(severity.compareTo(ErrorCode.Severity.OPERATION_FAILURE) >= 0) {
                LOGGER.warn("Unexpected exception was handled by the server", t);
            }
        }
        else if(LOGGER.isErrorEnabled() && !isLogged) {
            // A 400 status means the table mapped the code to a client error, so the stack trace
            // is left out.
            if(httpStatus == 400) {
                // For client errors log only the message
                LOGGER.error("An exception was handled by the server: {}", t.getMessage());
            }
            else if(severity.compareTo(ErrorCode.Severity.CRITICAL) >= 0){
                LOGGER.error("An unexpected exception was handled by the server", t);
            }
        }

        // The message comes from the outer throwable, not the root cause, so any wrapping message
        // reaches the client.
        String message = theThrowable.getMessage();

        if(message == null) {
            // A null message becomes text built from the throwable's toString, so the JSON message
            // field is never null.
            message = "Server Error (" + theThrowable + "), check logs for details";
        }

        // Headers and status can only be changed before the response starts. After that, the error
        // can only travel in trailers.
        if (!theHttpServerExchange.isResponseStarted()) {
            if (theHttpServerExchange.isBlocking()) {
                OutputStream out = theHttpServerExchange.getOutputStream();
                if (out instanceof UndertowOutputStream) {
                    UndertowOutputStream uout = (UndertowOutputStream) out;
                    // Discards output that was buffered but not yet sent, so the error JSON is not
                    // appended to a partial body.
                    uout.resetBuffer();
                }
            }
            final JsonObject aObj = new JsonObject();

            aObj.addProperty("message", message);
            aObj.addProperty("code", ec.getFormattedString());

            // The bytes use the platform default charset, and their count is what the
            // Content-Length header reports.
            byte[] aBytes = aObj.toString().getBytes();

            theHttpServerExchange.setStatusCode(httpStatus);

            // The same formatted code goes in the header and in the body, so clients can read it
            // without parsing JSON.
            HttpServerExchanges.Responses.addHeader(theHttpServerExchange, new HttpString("SD-Error-Code"), ec.getFormattedString());

            //todo: consider if this is really only for login, consider other base endpoints (/query, /update, etc)
            if(httpStatus == StatusCodes.UNAUTHORIZED) {
                // A 401 carries a Basic challenge so that clients know to send credentials.
                HttpServerExchanges.Responses.addHeader(theHttpServerExchange, Headers.WWW_AUTHENTICATE, "BASIC realm=\"Drasator\"");
            }

            // a chunked transfer-encoding header must not remain alongside the content length set below
            Optional.ofNullable(theHttpServerExchange.getResponseHeaders().get(Headers.TRANSFER_ENCODING))
                    .ifPresent(theHeader -> {
                        // The header is removed only when its first value is exactly the chunked
                        // token; any other transfer encoding stays.
                        if (theHeader.getFirst().equals(Headers.CHUNKED.toString())) {
                            theHttpServerExchange.getResponseHeaders().remove(Headers.TRANSFER_ENCODING);
                        }
                    });
                // The length is set from the encoded bytes, so the whole body is sent in a single
                // send call.
                HttpServerExchanges.Responses.contentLength(theHttpServerExchange, aBytes.length);
                HttpServerExchanges.Responses.contentType(theHttpServerExchange, "application/json");
                theHttpServerExchange.getResponseSender().send(ByteBuffers.wrap(aBytes, ByteOrder.BIG_ENDIAN));
        }
        else {

            // A fresh trailer map holds the message and the code under their own header names.
            final HeaderMap trailers = new HeaderMap();
            // the response has already started, so the error is reported in trailers
            trailers.add(HttpString.tryFromString("Drasator-Error-Message"), message);
            trailers.add(new HttpString("SD-Error-Code"), ec.getFormattedString());

            // The trailers are attached to the exchange, and ending it completes the response that
            // is already under way.
            theHttpServerExchange.putAttachment(HttpAttachments.RESPONSE_TRAILERS, trailers);
            theHttpServerExchange.endExchange();

        }
    }

    /**
     * True only for a LoggedError whose flag is set. Any other throwable counts as not yet logged.
     */
    private boolean isLogged(Throwable error) {
        return error instanceof LoggedError && ((LoggedError) error).isLogged();
    }

    @Override
    public boolean test(final Throwable theThrowable) {

        // Accepting every throwable makes this handler the catch-all for the server.
        return true;
    }

    private ErrorCode getErrorCode(Throwable theError) {
        // Resolution goes through the parsers registered with ErrorCodes, including the one added
        // in the constructor.
        return ErrorCodes.parseCode(theError);
    }

    //Drasator code to http code mapping
    private static final Map<String, Integer> ecToHttpCodeMap = ImmutableMap.<String, Integer>builder().
        put(DatabaseErrorParser.DatabaseErrorCode.DATABASE_EXISTS.getFormattedString(), 400).
        put(DatabaseErrorParser.DatabaseErrorCode.INVALID_CONFIGURATION.getFormattedString(), 422).
        put(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_NAME.getFormattedString(), 400).
        put(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_STATE.getFormattedString(), 422).
        put(DatabaseErrorParser.DatabaseErrorCode.DATABASE_UNKNOWN.getFormattedString(), 404).
        put(DatabaseErrorParser.DatabaseErrorCode.TRANSACTION_UNKNOWN.getFormattedString(), 400).
        put(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_EXISTS.getFormattedString(), 422).
        put(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_NOT_FOUND.getFormattedString(), 400).
        put(DatabaseErrorParser.DatabaseErrorCode.OPERATION_NOT_SUPPORTED.getFormattedString(), 501).
        put(DatabaseErrorParser.DatabaseErrorCode.QUERY_EXISTS.getFormattedString(), 422).
        put(DatabaseErrorParser.DatabaseErrorCode.QUERY_NOT_FOUND.getFormattedString(), 404).
        put(DatabaseErrorParser.DatabaseErrorCode.INVALID_QUERY_TYPE.getFormattedString(), 422).
        put(DatabaseErrorParser.DatabaseErrorCode.MALFORMED_QUERY.getFormattedString(), 400).
        put(DatabaseErrorParser.DatabaseErrorCode.PARSE_EXCEPTION.getFormattedString(), 400).
        put(IndexErrorParser.IndexErrorCode.QUERY_PARSE_EXCEPTION.getFormattedString(), 400).
        put(IndexErrorParser.IndexErrorCode.CANNOT_TRANSLATE_PLAN.getFormattedString(),422).
        put(DatabaseErrorParser.DatabaseErrorCode.INVALID_RDF.getFormattedString(), 400).
        put(ClusterErrorParser.ClusterErrorCode.NOT_IN_CLUSTER.getFormattedString(), StatusCodes.SERVICE_UNAVAILABLE).
        put("BIUDE2", StatusCodes.NOT_FOUND).
        put(HttpServerErrorParser.HttpErrorCode.JSON_EXCEPTION.getFormattedString(), StatusCodes.UNPROCESSABLE_ENTITY).
        put(HttpServerErrorParser.HttpErrorCode.JSON_SYNTAX_EXCEPTION.getFormattedString(), StatusCodes.BAD_REQUEST).
        put(SecurityErrorParser.SecurityErrorCode.ILLEGAL_PASSWORD.getFormattedString(), 422).
        put(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_EXISTS.getFormattedString(), 400).
        put(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_IN_USE.getFormattedString(), StatusCodes.LOCKED).
        put(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_NOT_FOUND.getFormattedString(), 404).
        put(SecurityErrorParser.SecurityErrorCode.AUTHENTICATION_EXCEPTION.getFormattedString(), 403).
        put(SecurityErrorParser.SecurityErrorCode.AUTHORIZATION_EXCEPTION.getFormattedString(), 403).
        put(DrasatorErrorParser.GenericErrorCode.SHUTTING_DOWN.getFormattedString(), StatusCodes.SERVICE_UNAVAILABLE).
        put(DrasatorErrorParser.GenericErrorCode.ILLEGAL_ARGUMENT.getFormattedString(), 400).
        put(DrasatorErrorParser.GenericErrorCode.UNSUPPORTED_OPERATION.getFormattedString(), 501).
        build();


    /**
     * This should only be used for errors where a 1:1 mapping to a status is required.
     */
    private int getHttpStatus(ErrorCode ec) {
        // The lookup compares formatted code strings. For example, the code of SHUTTING_DOWN gives
        // 503, and a code not in the table gives 500. Because the table is a Guava ImmutableMap, a
        // duplicate key makes the class fail to initialise.
        return ecToHttpCodeMap.getOrDefault(ec.getFormattedString(), 500);
    }

}

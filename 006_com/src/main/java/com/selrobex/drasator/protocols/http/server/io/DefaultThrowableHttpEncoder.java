/*
 * Converts exceptions into complete HTTP responses. Each exception is first unwrapped to the cause
 * that matters, then looked up in a fixed table that gives the status code and, for Drasator
 * errors, a value for the SD-Error-Code header. The exception's message becomes both the
 * plain-text body and the reason phrase. canEncode and encode share the same unwrapping and table,
 * so any exception that canEncode accepts is one that encode can turn into a response. Both tables
 * are static and built once, and no per-request state is kept.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonSyntaxException;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFParseException;

public final class DefaultThrowableHttpEncoder implements ThrowableHttpEncoder {

    /**
     * Lookup is by exact class, so a subclass of a listed exception is not matched. That is why
     * the generic and the Drasator-specific auth exceptions each need their own entry.
     */
    private static final ImmutableMap<Class<? extends Throwable>, ErrorCode> mExceptionToErrorCodes = ImmutableMap.<Class<? extends Throwable>,ErrorCode>builder()
        .put(AuthenticationException.class, new ErrorCode(HttpResponseStatus.UNAUTHORIZED))
        .put(DrasatorAuthenticationException.class, new ErrorCode(HttpResponseStatus.UNAUTHORIZED, HTTPProtocolConsts.Error.Authentication))
        .put(AuthorizationException.class, new ErrorCode(HttpResponseStatus.FORBIDDEN, HTTPProtocolConsts.Error.Authorization))
        .put(DrasatorAuthorizationException.class, new ErrorCode(HttpResponseStatus.FORBIDDEN, HTTPProtocolConsts.Error.Authorization))
        .put(QueryEvaluationException.class, new ErrorCode(HttpResponseStatus.INTERNAL_SERVER_ERROR, HTTPProtocolConsts.Error.QueryEval))
        .put(UnknownTransactionException.class, new ErrorCode(HttpResponseStatus.NOT_FOUND, HTTPProtocolConsts.Error.UnknownTx))
        .put(UnknownDatabaseException.class, new ErrorCode(HttpResponseStatus.NOT_FOUND, HTTPProtocolConsts.Error.UnknownDatabase))
        .put(DatabaseExistsException.class, new ErrorCode(HttpResponseStatus.CONFLICT, HTTPProtocolConsts.Error.DatabaseExists))
        .put(InvalidDatabaseNameException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST, HTTPProtocolConsts.Error.InvalidDatabaseName))
        .put(ResourceExistsException.class, new ErrorCode(HttpResponseStatus.CONFLICT, HTTPProtocolConsts.Error.ResourceExists))
        .put(InvalidConnectionConfigurationException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST, HTTPProtocolConsts.Error.InvalidConnectionConfiguration))
        .put(InvalidDatabaseStateException.class, new ErrorCode(HttpResponseStatus.INTERNAL_SERVER_ERROR, HTTPProtocolConsts.Error.InvalidDatabaseState))
        .put(ResourceInUseException.class, new ErrorCode(HttpResponseStatus.CONFLICT, HTTPProtocolConsts.Error.ResourceInUse))
        .put(ResourceNotFoundException.class, new ErrorCode(HttpResponseStatus.NOT_FOUND, HTTPProtocolConsts.Error.ResourceNotFound))
        .put(OperationNotSupportedException.class, new ErrorCode(HttpResponseStatus.INTERNAL_SERVER_ERROR, HTTPProtocolConsts.Error.NotSupported))
        .put(IllegalPasswordException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST, HTTPProtocolConsts.Error.InvalidPassword))
        .put(MalformedQueryException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST, HTTPProtocolConsts.Error.MalformedQuery))
        .put(QueryNotFoundException.class, new ErrorCode(HttpResponseStatus.NOT_FOUND, HTTPProtocolConsts.Error.UnknownQuery))
        .put(RDFParseException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST))
        .put(JSONException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST))
        .put(JsonSyntaxException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST))
        .put(IllegalArgumentException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST))
        .put(DecodingException.class, new ErrorCode(HttpResponseStatus.BAD_REQUEST))
        .put(EncodingException.class, new ErrorCode(HttpResponseStatus.INTERNAL_SERVER_ERROR))
        .put(SSLException.class, new ErrorCode(HttpResponseStatus.FORBIDDEN))
        .put(UnsupportedOperationException.class, new ErrorCode(HttpResponseStatus.NOT_IMPLEMENTED))
        .build();

    /**
     * Lists exact classes that are never unwrapped, even when they are of a wrapping kind and
     * carry a cause. SSLException, for example, is an IOException; without this entry it would be
     * replaced by its cause instead of mapping to 403 through the table.
     */
    private static Set<Class<? extends Throwable>> UNWRAPPABLE_TYPES = ImmutableSet.<Class<? extends Throwable>>builder()
        .add(SSLException.class)
        .add(MissingIdException.class)
        .add(IdAwareException.class)
        .add(DrasatorSecurityException.class)
        .build();

    @Override
    public boolean canEncode(Throwable theThrowable) {
        // Checks the unwrapped exception, so a DecodingException whose cause is a
        // JsonSyntaxException is judged as that JsonSyntaxException.
        return mExceptionToErrorCodes.keySet().contains(sanitizeException(theThrowable).getClass());
    }

    @Override
    public HttpResponse encode(Throwable theThrowable) throws EncodingException {
        final Throwable aException = sanitizeException(theThrowable);

        // Trace: a DatabaseException wrapping an UnknownDatabaseException that has no cause of its
        // own unwraps to the latter and gives 404 with SD-Error-Code UnknownDatabase. A plain
        // DatabaseException with no cause stays as it is and, having no table entry, goes to the
        // throw below.
        final ErrorCode aCode = mExceptionToErrorCodes.get(aException.getClass());

        if (aCode == null) {
            // The message names the exception as it was passed in, not the unwrapped one.
            throw new EncodingException("Cannot handle exception of type " + theThrowable);
        }

        // exceptions without a message produce an empty body
        final String aMessage = Strings.nullToEmpty(aException.getMessage());

        // A non-empty message replaces the standard reason phrase after
        // HttpResponses.scrubReasonPhrase, and the body is encoded in the platform default
        // charset.
        DefaultFullHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, 
                                                                        aCode.status(aMessage),
                                                                        Unpooled.copiedBuffer(aMessage, Charset.defaultCharset()));

        // getBytes() also uses the default charset, so the declared length matches the buffer
        // built above.
        HttpHeaders.setContentLength(aResponse, aMessage.getBytes().length);

        if (aCode.mSdErrorCode != null) {
            // Only table entries that carry a Drasator error code add this header. Plain library
            // exceptions such as JSONException send the status alone.
            aResponse.headers().set("SD-Error-Code", aCode.mSdErrorCode);
        }

        // Reference comparison works because mStatus always holds the constant taken from the
        // table. status() creates new status objects only for the response line and never changes
        // mStatus.
        if (aCode.mStatus == HttpResponseStatus.UNAUTHORIZED) {
            aResponse.headers().set("WWW-Authenticate", "BASIC realm=\"Drasator\"");
        }

        return aResponse;

    }

    /**
     * Follows the cause chain for as long as canUnwrap allows. A chain of an EncodingException
     * wrapping an IOException wrapping an RDFParseException therefore ends at the
     * RDFParseException, which maps to 400.
     */
    private static Throwable sanitizeException(Throwable theException) {
        Throwable e = theException;

        while (canUnwrap(e)) {
            e = e.getCause();
        }

        return e;
    }

    /**
     * Unwrapping needs all three of these: a cause, a class not listed in UNWRAPPABLE_TYPES, and
     * one of the four wrapping kinds. Subclasses count for those four kinds because instanceof is
     * used, unlike the exact-class checks against the two tables.
     */
    private static boolean canUnwrap(Throwable theThrowable) {
        return theThrowable != null
                     && theThrowable.getCause() != null
                     && !UNWRAPPABLE_TYPES.contains(theThrowable.getClass())
                     && (theThrowable instanceof DatabaseException
                               || theThrowable instanceof DecodingException
                               || theThrowable instanceof EncodingException
                               || theThrowable instanceof IOException);
    }

    /**
     * One table entry: a required status plus an optional Drasator error code.
     */
    private static final class ErrorCode {
        HttpResponseStatus mStatus;
        HTTPProtocolConsts.Error mSdErrorCode;

        ErrorCode(HttpResponseStatus theStatus) {
            this(theStatus, null);
        }

        ErrorCode(HttpResponseStatus theStatus, HTTPProtocolConsts.Error theSdErrorCode) {
            mStatus = Preconditions.checkNotNull(theStatus);
            mSdErrorCode = theSdErrorCode;
        }

        /**
         * For example, status 404 with the message "no such db" yields code 404 with a scrubbed
         * form of that message as the reason. A null or empty message yields the stored status
         * unchanged.
         */
        public HttpResponseStatus status(String theReason) {
            return Strings.isNullOrEmpty(theReason)
                    ? mStatus
                    : new HttpResponseStatus(mStatus.code(), HttpResponses.scrubReasonPhrase(theReason));
        }

        /**
         * hashCode and equals both use the status and the error code, so two entries built from
         * the same pair compare equal.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mStatus, mSdErrorCode);
        }

        @Override
        public boolean equals(Object theObject) {
            if (theObject instanceof ErrorCode) {
                final ErrorCode theCompare = (ErrorCode) theObject;
                return (theCompare.mStatus == mStatus && theCompare.mSdErrorCode == mSdErrorCode);
            }
            return false;
        }
    }
}

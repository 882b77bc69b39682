/*
 * Maps exceptions to HTTP error responses. A throwable is first unwrapped by sanitizeException,
 * then its exact class is looked up in a fixed table that gives a status and an optional Error
 * value. encode builds a full HTTP/1.1 response whose body is the exception message. It adds an
 * SD-Error-Code header when the entry has an Error, and a Basic challenge for 401. canEncode runs
 * the same unwrap and lookup.
 */
package com.selrobex.drasator.protocols.http.server.io;

import static com.selrobex.common.netty.codec.http.HttpResponses.scrubReasonPhrase;
import static com.google.common.base.Preconditions.checkNotNull;
import static io.netty.handler.codec.http.HttpHeaders.setContentLength;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.CONFLICT;
import static io.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_IMPLEMENTED;
import static io.netty.handler.codec.http.HttpResponseStatus.REQUEST_URI_TOO_LONG;
import static io.netty.handler.codec.http.HttpResponseStatus.UNAUTHORIZED;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts.Error;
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
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Singleton;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFParseException;

@Singleton
public final class DefaultThrowableHttpEncoder implements ThrowableHttpEncoder {

	/**
	 * Lookup is by exact class, not by inheritance. NumberFormatException extends
	 * IllegalArgumentException but has no entry, so it is not encodable here even though its
	 * parent maps to 400. A new subtype needs its own entry. Entries without an Error value
	 * produce no SD-Error-Code header.
	 */
	private static final ImmutableMap<Class<? extends Throwable>, ErrorCode> mExceptionToErrorCodes = ImmutableMap.<Class<? extends Throwable>, ErrorCode>builder()
                .put(AuthenticationException.class, new ErrorCode(UNAUTHORIZED))
                .put(DrasatorAuthenticationException.class, new ErrorCode(UNAUTHORIZED, Error.Authentication))
                .put(AuthorizationException.class, new ErrorCode(FORBIDDEN, Error.Authorization))
                .put(DrasatorAuthorizationException.class, new ErrorCode(FORBIDDEN, Error.Authorization))
                .put(QueryEvaluationException.class, new ErrorCode(INTERNAL_SERVER_ERROR, Error.QueryEval))
                .put(UnknownTransactionException.class, new ErrorCode(NOT_FOUND, Error.UnknownTx))
                .put(UnknownDatabaseException.class, new ErrorCode(NOT_FOUND, Error.UnknownDatabase))
				.put(DatabaseExistsException.class, new ErrorCode(CONFLICT, Error.DatabaseExists))
				.put(InvalidDatabaseNameException.class, new ErrorCode(BAD_REQUEST, Error.InvalidDatabaseName))
				.put(ResourceExistsException.class, new ErrorCode(CONFLICT, Error.ResourceExists))
				.put(InvalidConnectionConfigurationException.class, new ErrorCode(BAD_REQUEST, Error.InvalidConnectionConfiguration))
				.put(InvalidDatabaseStateException.class, new ErrorCode(INTERNAL_SERVER_ERROR, Error.InvalidDatabaseState))
				.put(ResourceInUseException.class, new ErrorCode(CONFLICT, Error.ResourceInUse))
				.put(ResourceNotFoundException.class, new ErrorCode(HttpResponseStatus.NOT_FOUND, Error.ResourceNotFound))
				.put(OperationNotSupportedException.class, new ErrorCode(INTERNAL_SERVER_ERROR, Error.NotSupported))
				.put(IllegalPasswordException.class, new ErrorCode(BAD_REQUEST, Error.InvalidPassword))
				.put(MalformedQueryException.class, new ErrorCode(BAD_REQUEST, Error.MalformedQuery))
				.put(QueryParseException.class, new ErrorCode(BAD_REQUEST, Error.MalformedQuery))
                .put(QueryNotFoundException.class, new ErrorCode(NOT_FOUND, Error.UnknownQuery))
				.put(RDFParseException.class, new ErrorCode(BAD_REQUEST))
				.put(JSONException.class, new ErrorCode(BAD_REQUEST))
				.put(JsonSyntaxException.class, new ErrorCode(BAD_REQUEST))
				.put(IllegalArgumentException.class, new ErrorCode(BAD_REQUEST))
				.put(DecodingException.class, new ErrorCode(BAD_REQUEST))
				.put(EncodingException.class, new ErrorCode(INTERNAL_SERVER_ERROR))
				.put(SSLException.class, new ErrorCode(FORBIDDEN))
				.put(UnsupportedOperationException.class, new ErrorCode(NOT_IMPLEMENTED))
				.put(HeuristicRollbackException.class, new ErrorCode(INTERNAL_SERVER_ERROR))
				.put(FatalException.class, new ErrorCode(INTERNAL_SERVER_ERROR))
				.put(HeuristicMixedException.class, new ErrorCode(INTERNAL_SERVER_ERROR))
                .put(TooLongFrameException.class, new ErrorCode(REQUEST_URI_TOO_LONG))
			.build();
	/**
	 * Causes of these exact classes are never followed. SSLException is an IOException, so without
	 * this entry an SSL failure that has a cause would be reported as that cause instead of as
	 * 403. The check is by exact class, so a subclass that is also a wrapper type in canUnwrap is
	 * still unwrapped.
	 */
	private static Set<Class<? extends Throwable>> UNWRAPPABLE_TYPES = ImmutableSet.<Class<? extends Throwable>>builder()
		.add(SSLException.class)
		.add(MissingIdException.class)
		.add(IdAwareException.class)
		.add(DrasatorSecurityException.class)
		.build();
	
	
	@Override
	public boolean canEncode(Throwable theThrowable) {
		// Uses the same unwrapping and exact-class lookup as encode, so a true result means encode
		// will not throw its unmapped-type EncodingException.
		return mExceptionToErrorCodes.keySet().contains(sanitizeException(theThrowable).getClass());
	}

	@Override
	public HttpResponse encode(Throwable theThrowable) throws EncodingException {
		Throwable aException = sanitizeException(theThrowable);

		ErrorCode aCode = mExceptionToErrorCodes.get(aException.getClass());

		if (aCode == null) {
			// The message names the original throwable, not the unwrapped one that failed the
			// lookup.
			throw new EncodingException("Cannot handle exception of type " + theThrowable);
		}

		// A null message gives an empty body with a Content-Length of 0.
		String aMessage = Strings.nullToEmpty(aException.getMessage());
		// status(null) returns the table's own status constant, so the standard reason phrase is
		// sent and the identity check against UNAUTHORIZED below holds.
		DefaultFullHttpResponse aResponse = new DefaultFullHttpResponse(HTTP_1_1,
		                                                                aCode.status(null),
		                                                                Unpooled.copiedBuffer(aMessage, Charset.defaultCharset()));
		// getBytes uses the platform default charset, the same one used for the buffer, so the
		// length is the byte count sent rather than the character count.
		setContentLength(aResponse, aMessage.getBytes().length);

		if (aCode.mSdErrorCode != null) {
			aResponse.headers().set("SD-Error-Code", aCode.mSdErrorCode);
		}

		// Reference comparison works because mStatus holds the shared UNAUTHORIZED constant from
		// the table. The header lets HTTP clients answer the 401 with Basic credentials.
		if (aCode.mStatus == UNAUTHORIZED) {
			aResponse.headers().set("WWW-Authenticate", "BASIC realm=\"Drasator\"");
		}

		return aResponse;
	}
	
	/**
	 * Follows causes while the current exception is a wrapper that has one. An IOException caused
	 * by a JSONException becomes the JSONException and maps to 400. An EncodingException caused by
	 * an unmapped RuntimeException becomes that RuntimeException, so the whole throwable is not
	 * encodable.
	 */
	private static Throwable sanitizeException(Throwable theException) {
		Throwable e = theException;
		while(canUnwrap(e)) {
			e = e.getCause();
		}
		
		return e;
	}
	
	private static boolean canUnwrap(Throwable theThrowable) {
		// A wrapper with no cause is kept as it is, which is how a plain DecodingException still
		// reaches its own 400 entry.
		if(theThrowable == null || theThrowable.getCause() == null || UNWRAPPABLE_TYPES.contains(theThrowable.getClass())) {
			return false;
		}
		
		// Unlike the table lookup, instanceof here also matches subclasses of the four wrapper
		// types.
		return theThrowable instanceof DatabaseException
		       || theThrowable instanceof DecodingException
		       || theThrowable instanceof EncodingException
		       || theThrowable instanceof IOException;
	}

	/**
	 * Pairs an HTTP status with an optional Error value that is sent as the SD-Error-Code header;
	 * mSdErrorCode is null for entries built with the one-argument constructor.
	 */
	private static final class ErrorCode {

		HttpResponseStatus mStatus;

		Error mSdErrorCode;

		ErrorCode(HttpResponseStatus theStatus) {
			this(theStatus, null);
		}

		ErrorCode(HttpResponseStatus theStatus, Error theSdErrorCode) {
			mStatus = checkNotNull(theStatus);
			mSdErrorCode = theSdErrorCode;
		}

		/**
		 * With a non-empty reason, returns a new status with the same code and the reason passed
		 * through scrubReasonPhrase; otherwise returns the stored constant itself.
		 */
		public HttpResponseStatus status(String theReason) {
			if (Strings.isNullOrEmpty(theReason)) {
				return mStatus;
			}

			return new HttpResponseStatus(mStatus.code(), scrubReasonPhrase(theReason));
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mStatus, mSdErrorCode);
		}

		@Override
		public boolean equals(Object theObject) {
			if (theObject instanceof ErrorCode) {
				ErrorCode theCompare = (ErrorCode)theObject;

				// Both fields are compared by reference, and hashCode uses the same two fields, so
				// equal codes hash alike.
				return theCompare.mStatus == mStatus && theCompare.mSdErrorCode == mSdErrorCode;
			}

			return false;
		}
	}
}

/*
 * Converts between exceptions from the HTTP server layer and string error codes in the "HS"
 * category, for the SkeletonErrorParser base class. Each enum constant pairs a test that
 * recognises a thrown exception with a factory that builds an exception of that kind from a
 * message. The overrides route matching and rebuilding through the constants and limit parsing to
 * codes that carry the prefix.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.DrasatorException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

import javax.net.ssl.SSLException;

import org.json.JSONException;

public class HttpServerErrorParser extends SkeletonErrorParser {

	public static final String HTTP_PREFIX = "HS";

	public enum HttpErrorCode implements ErrorCode {

		JSON_EXCEPTION("JSO", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof JSONException;
			}
			@Override
			Throwable toThrowable(String errorMsg) {
				return new JSONException(errorMsg);
			}
		},
		JSON_SYNTAX_EXCEPTION("JSE", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof JSONException;
			}
			@Override
			Throwable toThrowable(String errorMsg) {
				return new JSONException(errorMsg);
			}
		},
		SSL_EXCEPTION("SSL", Severity.CRITICAL) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof SSLException;
			}
			@Override
			Throwable toThrowable(String errorMsg) {
				return new SSLException(errorMsg);
			}
		},
		/**
		 * applies always returns false, so this code never matches a thrown exception. It is only
		 * reached from a code string, and yields a DrasatorException.
		 */
		UNKNOWN_CONNECTION_EXCEPTION("001", Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return false;
			}
			@Override
			Throwable toThrowable(String errorMsg) {
				return new DrasatorException(errorMsg);
			}
		};
		private final String formattedCode;
		private final Severity severity;

		HttpErrorCode(final String theFTE, final Severity severity) {
			// The code string is the prefix, then the short code, then the severity's encoded
			// string. For example, SSL_EXCEPTION gives "HS", then "SSL", then the encoding of
			// CRITICAL.
			this.formattedCode = HTTP_PREFIX + theFTE + severity.getEncodedString();
			this.severity = severity;
		}
		public String getFormattedString() {
			return this.formattedCode;
		}
		public Severity getSeverity() {
			return this.severity;
		}
		public String getCategory() {
			return HTTP_PREFIX;
		}
		abstract boolean applies(Throwable t);
		abstract Throwable toThrowable(String errorMsg);
	}

	/**
	 * thePec must be an HttpErrorCode. Any other ErrorCode makes the cast throw
	 * ClassCastException.
	 */
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		return HttpErrorCode.class.cast(thePec).toThrowable(theErrorMsg);
	}

	/**
	 * Only codes starting with "HS" are claimed, so codes from other categories are left to other
	 * parsers.
	 */
	protected boolean canBeParsed(final String theErrorCode) {
		return theErrorCode.startsWith(HTTP_PREFIX);
	}

	protected ErrorCode[] getErrorCodes() {
		return HttpErrorCode.values();
	}

	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		return HttpErrorCode.class.cast(thePec).applies(theT);
	}

}

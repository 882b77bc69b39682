/*
 * Converts between analytics exceptions and formatted error-code strings for the skeleton parser.
 * Each enum constant pairs a code with a test of whether a throwable matches it and a factory that
 * rebuilds such a throwable from a message. The parser's overrides cast the given ErrorCode to the
 * enum and delegate to it.
 */
package com.selrobex.drasator.analytics;

import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class AnalyticsErrorParser extends SkeletonErrorParser {

	/**
	 * Category identifier for analytics
	 */
	public static final String ANALYTICS_PREFIX = "0A";

	/**
	 * Constants are listed in the order values() returns them. An UnsupportedAnalyticsOperation
	 * passes both applies tests, since it extends AnalyticsException.
	 */
	public enum AnalyticsErrorCode implements ErrorCode {

		UNSUPPORTED_ANALYTICS_EXCEPTION("000", ErrorCode.Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof UnsupportedAnalyticsOperation;
			}

			@Override
			Throwable toThrowable(String errorMsg) {
				return new UnsupportedAnalyticsOperation(errorMsg);
			}
		},
		UNKNOWN_ANALYTICS_EXCEPTION("001", ErrorCode.Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(Throwable t) {
				return t instanceof AnalyticsException;
			}

			@Override
			Throwable toThrowable(String errorMsg) {
				return new AnalyticsException(errorMsg);
			}
		};

		private final String formattedCode;
		private final ErrorCode.Severity severity;

		AnalyticsErrorCode(String theFTE, ErrorCode.Severity severity) {
			// The code is the prefix, the three-character number, then the severity's encoding, so
			// UNKNOWN_ANALYTICS_EXCEPTION yields "0A001" followed by that encoding.
			this.formattedCode = ANALYTICS_PREFIX + theFTE + severity.getEncodedString();
			this.severity = severity;
		}

		@Override
		public String getFormattedString() {
			return formattedCode;
		}

		@Override
		public ErrorCode.Severity getSeverity() {
			return severity;
		}

		@Override
		public String getCategory() {
			return ANALYTICS_PREFIX;
		}

		/**
		 * Given the throwable, determine if this error code applies
		 */
		abstract boolean applies(Throwable t);

		/**
		 * create a new throwable for this error code
		 */
		abstract Throwable toThrowable(String errorMsg);

	}

	@Override
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		// Precondition: thePec must be an AnalyticsErrorCode, or the cast throws
		// ClassCastException.
		return ((AnalyticsErrorCode) thePec).toThrowable(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(final String theErrorCode) {
		// Only the category prefix is checked, so any string starting with "0A" is accepted here.
		return theErrorCode.startsWith(ANALYTICS_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return AnalyticsErrorCode.values();
	}

	@Override
	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		return ((AnalyticsErrorCode) thePec).applies(theT);
	}



}

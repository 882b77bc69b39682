/*
 * Maps cluster error codes to exceptions and back for the SkeletonErrorParser base. Each
 * ClusterErrorCode constant pairs a short code and a severity with a factory that builds its
 * exception from a message and a test that recognises that exception type. The parser casts the
 * base's ErrorCode to ClusterErrorCode and delegates to those two methods. It only claims codes
 * that start with the "CL" prefix.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.server.InvalidConfigurationException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class ClusterErrorParser extends SkeletonErrorParser {

	public enum ClusterErrorCode implements ErrorCode {
		EXPEL_FAILED("OEF", Severity.CRITICAL) {
			@Override
			Throwable toException(final String theMessage) {
				return new ExpelFailedException(theMessage);
			}

			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof ExpelFailedException;
			}
		},
		NOT_IN_CLUSTER("NIC", Severity.CRITICAL) {
			@Override
			Throwable toException(final String theMessage) {
				return new NotInCluster(theMessage);
			}

			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof NotInCluster;
			}
		},
		MISCONFIGURED_CLUSTER("0MC", Severity.CRITICAL) {
			@Override
			Throwable toException(final String theMessage) {
				return new InvalidConfigurationException(theMessage);
			}

			@Override
			boolean applies(final Throwable theT) {
				return theT instanceof InvalidConfigurationException;
			}
		};
		private final String formattedCode;
		private final Severity severity;

		ClusterErrorCode(String theCode, Severity theSeverity) {
			// CLUSTER_ERROR_PREFIX is a compile-time constant, so it is already set while the
			// constants are built; the result is "CL" plus the code plus the severity's encoding,
			// for example "CL" + "OEF" + the encoding of CRITICAL.
			formattedCode = getCategory() + theCode + theSeverity.getEncodedString();
			severity = theSeverity;
		}

		public String getFormattedString() {
			return formattedCode;
		}

		public Severity getSeverity() {
			return severity;
		}

		public String getCategory() {
			return CLUSTER_ERROR_PREFIX;
		}

		abstract Throwable toException(final String theMessage);
		abstract boolean applies(final Throwable theT);
	}

	/**
	 * This is the single instance, because the constructor is private.
	 */
	static final ClusterErrorParser INSTANCE = new ClusterErrorParser();

	public static final String CLUSTER_ERROR_PREFIX = "CL";

	private ClusterErrorParser() {}

	@Override
	protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
		// The cast requires that the code is one of the values from getErrorCodes; any other
		// ErrorCode type throws ClassCastException.
		return ((ClusterErrorCode) thePec).toException(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(String theErrorCode) {
		return theErrorCode.startsWith(CLUSTER_ERROR_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return ClusterErrorCode.values();
	}

	@Override
	protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
		// Matching uses instanceof, so a subclass of a listed exception also matches that code.
		return ((ClusterErrorCode) thePec).applies(theT);
	}
}

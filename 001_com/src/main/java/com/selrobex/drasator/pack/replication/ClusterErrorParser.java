/*
 * Translates between cluster error codes and exceptions for the SkeletonErrorParser base class.
 * Each ClusterErrorCode constant builds its code string once, creates its own exception type from
 * a message, and recognizes that type by instanceof. The parser's overrides only cast the given
 * ErrorCode to ClusterErrorCode and delegate to the constant, so passing any other ErrorCode
 * implementation throws ClassCastException. canBeParsed claims only codes beginning with "CL".
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.server.InvalidConfigurationException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class ClusterErrorParser extends SkeletonErrorParser {

	/**
	 * Single shared instance; the private constructor keeps other classes from creating more.
	 */
	static final ClusterErrorParser INSTANCE = new ClusterErrorParser();
	public static final String CLUSTER_ERROR_PREFIX = "CL";

	private ClusterErrorParser() {}

	public enum ClusterErrorCode implements ErrorCode {

		EXPEL_FAILED("OEF", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new ExpelFailedException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof ExpelFailedException;
			}
		},
		NOT_IN_CLUSTER("NIC", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new NotInCluster(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof NotInCluster;
			}
		},
		MISCONFIGURED_CLUSTER("0MC", Severity.CRITICAL) {
			@Override
			Throwable toException(String msg) {
				return new InvalidConfigurationException(msg);
			}

			@Override
			boolean applies(Throwable t) {
				return t instanceof InvalidConfigurationException;
			}
		};

		private final String formattedCode;
		private final Severity severity;

		ClusterErrorCode(final String formattedCode, final Severity severity) {
			// The stored code joins the prefix, the constant's three-character code and the
			// severity's encoded string, so NOT_IN_CLUSTER with CRITICAL becomes "CLNIC" followed
			// by that encoding.
			this.formattedCode = CLUSTER_ERROR_PREFIX+formattedCode+severity.getEncodedString();
			this.severity = severity;
		}

		@Override
		public String getFormattedString() {
			return formattedCode;
		}

		@Override
		public Severity getSeverity() {
			return severity;
		}

		@Override
		public String getCategory() {
			return CLUSTER_ERROR_PREFIX;
		}

		abstract Throwable toException(String msg);

		abstract boolean applies(Throwable t);
	}

	@Override
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		return ((ClusterErrorCode) thePec).toException(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(final String theErrorCode) {
		return theErrorCode.startsWith(CLUSTER_ERROR_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return ClusterErrorCode.values();
	}

	@Override
	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		return ((ClusterErrorCode) thePec).applies(theT);
	}

}

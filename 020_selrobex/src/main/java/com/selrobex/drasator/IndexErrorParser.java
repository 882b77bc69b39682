/*
 * Maps query-execution throwables to error codes and back, supplying the parent parser with the
 * code table, a prefix test and per-code conversion. Each enum constant decides with instanceof
 * whether a throwable belongs to it, and can build a throwable from a message.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * An error parser for error codes beginning with a prefix of "QE"
 *
 */
public class IndexErrorParser extends SkeletonErrorParser {

	private static final String QUERY_EXECUTION_PREFIX = "QE";

	public enum IndexErrorCode implements ErrorCode {

		QUERY_PARSE_EXCEPTION(QUERY_EXECUTION_PREFIX,"QPE",
			Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable t) {
				return t instanceof QueryParseException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return null;
			}
		},
		OPERATOR_EXCEPTION(QUERY_EXECUTION_PREFIX, "QOE",
			Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable t) {
				return t instanceof OperatorException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new OperatorException(errorMsg);
			}
		},
		CANNOT_TRANSLATE_PLAN(QUERY_EXECUTION_PREFIX,"CTP",
			Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable t) {
				return t instanceof TranslateException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new TranslateException(errorMsg);
			}
		},
		WRITE_CONFLICT_EXCEPTION(QUERY_EXECUTION_PREFIX,"WCE",
			Severity.OPERATION_FAILURE) {
			@Override
			boolean applies(final Throwable t) {
				return t instanceof WriteConflictException;
			}

			@Override
			Throwable toThrowable(final String errorMsg) {
				return new WriteConflictException(errorMsg);
			}
		};

		private final String formattedCode;

		private final Severity severity;

		IndexErrorCode(final String typePrefix, final String code, final Severity seveerity) {
			// Combines the shared prefix, the code's own letters and the severity's encoded text,
			// so each constant's string starts with "QE".
			formattedCode = typePrefix + code + seveerity.getEncodedString();
			severity = seveerity;
		}

		@Override
		public String getFormattedString() {
			return formattedCode;
		}

		public Severity getSeverity() {
			return severity;
		}

		public String getCategory() {
			return QUERY_EXECUTION_PREFIX;
		}

		abstract boolean applies(Throwable t);

		abstract Throwable toThrowable(String errorMsg);

	}

	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		// The cast assumes the code came from getErrorCodes. Any other ErrorCode type throws
		// ClassCastException.
		return ((IndexErrorCode) thePec).toThrowable(theErrorMsg);
	}

	protected boolean canBeParsed(final String theErrorCode) {
		// Only the leading "QE" is tested, so any code with that prefix is accepted here whether
		// or not it matches a constant.
		return theErrorCode.startsWith(QUERY_EXECUTION_PREFIX);
	}

	protected ErrorCode[] getErrorCodes() {
		// Returns the constants in declaration order.
		return IndexErrorCode.values();
	}

	protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
		// Same cast rule as toThrowable: the code must be an IndexErrorCode.
		return ((IndexErrorCode) thePec).applies(theT);
	}
}

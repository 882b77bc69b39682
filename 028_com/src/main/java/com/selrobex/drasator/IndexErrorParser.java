/*
 * Maps query-execution exceptions to error codes and back for the SkeletonErrorParser base class.
 * Each IndexErrorCode constant pairs an instanceof test (applies) with a factory that builds an
 * exception from a message (toThrowable). The overridden hooks cast the given ErrorCode to
 * IndexErrorCode and delegate to that constant. All codes share the "QE" prefix, which canBeParsed
 * uses to accept only strings in this family.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class IndexErrorParser extends SkeletonErrorParser {

    private static final String QUERY_EXECUTION_PREFIX = "QE";

    public enum IndexErrorCode implements ErrorCode {

        QUERY_PARSE_EXCEPTION(QUERY_EXECUTION_PREFIX, "QPE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof QueryParseException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return null;
            }
        },
        OPERATOR_EXCEPTION(QUERY_EXECUTION_PREFIX, "QOE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof OperatorException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new OperatorException(errorMsg);
            }
        },
        CANNOT_TRANSLATE_PLAN(QUERY_EXECUTION_PREFIX, "CTP", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof TranslateException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new TranslateException(errorMsg);
            }
        },
        WRITE_CONFLICT_EXCEPTION(QUERY_EXECUTION_PREFIX, "WCE", Severity.OPERATION_FAILURE) {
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

        private IndexErrorCode(final String typePrefix, final String code, final Severity seveerity) {
            // The formatted code joins prefix, code and severity encoding; for example
            // OPERATOR_EXCEPTION gives "QE" + "QOE" + the encoded string of OPERATION_FAILURE.
            formattedCode = typePrefix + code + seveerity.getEncodedString();
            severity = seveerity;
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
            // Every constant reports the same category, the shared prefix, whatever its own code
            // is.
            return QUERY_EXECUTION_PREFIX;
        }

        abstract boolean applies(final Throwable t);
        abstract Throwable toThrowable(final String errorMsg);
    }

    @Override
    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // Precondition: thePec must be an IndexErrorCode; any other ErrorCode makes this cast
        // throw ClassCastException.
        return ((IndexErrorCode) thePec).toThrowable(theErrorMsg);
    }

    @Override
    protected boolean canBeParsed(final String theErrorCode) {
        // This is a prefix test only, so any code starting with "QE" passes even if no constant
        // here has that exact formatted string.
        return theErrorCode.startsWith(QUERY_EXECUTION_PREFIX);
    }

    @Override
    protected ErrorCode[] getErrorCodes() {
        // values() returns a new array on each call, so a caller that changes it does not affect
        // the enum.
        return IndexErrorCode.values();
    }

    @Override
    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        // Same cast precondition as toThrowable; the instanceof test of the given constant decides
        // the match.
        return ((IndexErrorCode) thePec).applies(theT);
    }
}

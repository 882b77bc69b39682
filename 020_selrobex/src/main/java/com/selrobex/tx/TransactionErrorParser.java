/*
 * Maps the three transaction exceptions to error codes and back, for use by `SkeletonErrorParser`.
 * Each enum constant pairs one exception type with a formatted code and knows how to test for that
 * type and how to rebuild it from a message. The parser's overrides only cast the given code and
 * delegate to the constant, so all per-error logic lives in the enum. A code string is handled
 * here only if it starts with "TX".
 */
package com.selrobex.tx;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class TransactionErrorParser extends SkeletonErrorParser {

    public static final String TXN_PREFIX = "TX";

    /**
     * Error enumeration for transaction error codes.
     *
     */
    public enum TransactionErrorCode implements ErrorCode {


        HEURISTIC_ROLLBACK("HRE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable theT) {
                // `instanceof` means subclasses of the exception also match this code.
                return theT instanceof HeuristicRollbackException;
            }

            @Override
            Throwable toThrowable(final String theErrorMsg) {
                return new HeuristicRollbackException(theErrorMsg);
            }
        },

        HEURISTIC_MIXED_EXCEPTION("HME",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable theT) {
                return theT instanceof HeuristicMixedException;
            }

            @Override
            Throwable toThrowable(final String theErrorMsg) {
                return new HeuristicMixedException(theErrorMsg);
            }
        },

        FATAL_TRANSACTION_EXCEPTION("FTE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable theT) {
                return theT instanceof FatalException;
            }

            @Override
            Throwable toThrowable(final String theErrorMsg) {
                return new FatalException(theErrorMsg);
            }
        };


        private final String formattedCode;

        private final Severity severity;

        TransactionErrorCode(final String theFTE, final Severity theSeverity) {
            // The code is the "TX" prefix, the three-letter id and the severity's encoded string,
            // e.g. "TX" + "HRE" + the `OPERATION_FAILURE` encoding.
            this.formattedCode = TXN_PREFIX + theFTE + theSeverity.getEncodedString();
            this.severity = theSeverity;
        }

        public String getFormattedString() {
            return this.formattedCode;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getCategory() {
            return TXN_PREFIX;
        }

        abstract boolean applies(Throwable theT);

        abstract Throwable toThrowable(final String theErrorMsg);

    }

    @Override
    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // The cast assumes `thePec` is one of this enum's constants; any other `ErrorCode`
        // implementation would throw `ClassCastException`.
        return ((TransactionErrorCode) thePec).toThrowable(theErrorMsg);
    }

    @Override
    protected boolean canBeParsed(final String theErrorCode) {
        // Only the prefix is checked here. A string such as "TXZZZ" passes this test even though
        // no constant has that code.
        return theErrorCode.startsWith(TXN_PREFIX);
    }

    @Override
    protected ErrorCode[] getErrorCodes() {
        return TransactionErrorCode.values();
    }

    @Override
    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        return ((TransactionErrorCode) thePec).applies(theT);
    }


}

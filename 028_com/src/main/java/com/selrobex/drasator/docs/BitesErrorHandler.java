package com.selrobex.drasator.docs;

import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * <p>Custom error handler for errors in BITES.</p>
 *
 *
 */
public class BitesErrorHandler extends SkeletonErrorParser {

    public static String BITES_PREFIX = "BI";

    public enum BitesErrorCode implements ErrorCode {
        /**
         * Each constant must override both toThrowable and applies, and applies must accept what
         * toThrowable builds so an error can go to a code and back again.
         */
        MISSING_DOCUMENT("UDE", Severity.OPERATION_FAILURE) {
            Throwable toThrowable(final String theErrorMsg) {
                return new UnknownDocumentException(theErrorMsg);
            }

            boolean applies(final Throwable theT) {
                return theT instanceof UnknownDocumentException;
            }
        };

        private final String formattedCode;

        private final Severity severity;

        BitesErrorCode(final String theCode, final Severity theSeverity) {
            // The code is built once, when the enum is created, as prefix, code, then severity
            // encoding: MISSING_DOCUMENT starts with "BIUDE".
            formattedCode = BITES_PREFIX + theCode + theSeverity.getEncodedString();
            severity = theSeverity;
        }

        public String getFormattedString() {
            return formattedCode;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getCategory() {
            return BITES_PREFIX;
        }

        /**
         * Return the corresponding Throwable for this specific ErrorCode
         *
         * @param theErrorMsg - The error message that will be used in this Throwable if new Throwables needs to be created
         * @return the Throwable for this ErrorCode
         */
        abstract Throwable toThrowable(String theErrorMsg);

        /**
         * Does the given Throwable represent this
         * @param theT - the throwable in question
         * @return true is theT represents this Error Code
         */
        abstract boolean applies(Throwable theT);
    }


    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // The cast requires codes from getErrorCodes(); any other ErrorCode type throws
        // ClassCastException.
        return ((BitesErrorCode) thePec).toThrowable(theErrorMsg);
    }

    protected boolean canBeParsed(final String theErrorCode) {
        // Any code starting with BITES_PREFIX is claimed here; all other codes are refused by this
        // handler.
        return theErrorCode.startsWith(BITES_PREFIX);
    }

    protected ErrorCode[] getErrorCodes() {
        return BitesErrorCode.values();
    }

    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        return ((BitesErrorCode) thePec).applies(theT);
    }
}

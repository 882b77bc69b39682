/*
 * Translates between Java exceptions and a small fixed set of generic error codes. Each enum
 * constant tests whether a Throwable is of its exception type and can rebuild such an exception
 * from a message. The protected overrides give the parent parser the constant list, the prefix
 * test and these two per-code operations. They cast each ErrorCode back to GenericErrorCode, so
 * only constants of this enum may be passed to them.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.server.ShutdownException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

/**
 * The DrasatorErrorParser is used to parse errors that originate within the
 * Drasator codebase, or otherwise leak out of Drasator without being properly
 * encoded by Drasator into an ErrorCode.
 *
 */
public class DrasatorErrorParser extends SkeletonErrorParser {

    /**
     * Prepended to every constant's formatted code and returned as its category, so every code
     * built here passes canBeParsed.
     */
    public static final String GENERIC_PREFIX = "00";

    public static enum GenericErrorCode implements ErrorCode {

        SHUTTING_DOWN("0SD", Severity.FATAL) {
            boolean applies(final Throwable t) {
                return t instanceof ShutdownException;
            }

            Throwable toThrowable(final String errorMsg) {
                return new ShutdownException(errorMsg);
            }
        }, 

        ILLEGAL_ARGUMENT("0IA", Severity.OPERATION_FAILURE) {
            boolean applies(final Throwable t) {
                return t instanceof IllegalArgumentException;
            }

            Throwable toThrowable(final String errorMsg) {
                return new IllegalArgumentException(errorMsg);
            }
        },
        
        UNSUPPORTED_OPERATION("UOE", Severity.OPERATION_FAILURE) {
            boolean applies(final Throwable t) {
                return t instanceof UnsupportedOperationException;
            }

            Throwable toThrowable(final String errorMsg) {
                return new UnsupportedOperationException(errorMsg);
            }
        }, 
        
        /**
         * applies always returns false, so matching by exception type never selects UNKNOWN;
         * rebuilding it gives a DrasatorException.
         */
        UNKNOWN("001", Severity.OPERATION_FAILURE) {
            boolean applies(final Throwable t) {
                return false;
            }

            Throwable toThrowable(final String errorMsg) {
                return new DrasatorException(errorMsg);
            }
        };

        private final String formattedCode;
        private final Severity severity;

        GenericErrorCode(final String theFTE, final Severity severity) {
            // Joins the prefix, the three-letter code and the severity's encoded string; for
            // ILLEGAL_ARGUMENT that is "00", then "0IA", then the OPERATION_FAILURE encoding.
            this.formattedCode = GENERIC_PREFIX + theFTE + severity.getEncodedString();
            this.severity = severity;
        }

        @Override
        public String getFormattedString() {
            return formattedCode;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getCategory() {
            return GENERIC_PREFIX;
        }

        /**
         * Returns true if this ErrorCode applies to Throwable t, can be used
         * during error parsing.
         */
        abstract boolean applies(Throwable t);

        /**
         * Maps a given error message and condition (this) to a specific
         * Throwable.
         */
        abstract Throwable toThrowable(String errorMsg);
    }

    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // A code that is not a GenericErrorCode throws ClassCastException here rather than falling
        // back to a default.
        return ((GenericErrorCode) thePec).toThrowable(theErrorMsg);
    }

    protected boolean canBeParsed(final String theErrorCode) {
        // A string passes only if it starts with "00", whatever follows; a null string throws
        // NullPointerException.
        return theErrorCode.startsWith(GENERIC_PREFIX);
    }

    protected ErrorCode[] getErrorCodes() {
        return GenericErrorCode.values();
    }

    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        // Delegates to the constant's instanceof test, so subclasses of the matched exception type
        // also match.
        return ((GenericErrorCode) thePec).applies(theT);
    }
}

/*
 * Translates exceptions to string error codes and back. Each GenericErrorCode constant tests a
 * Throwable by its type and builds a new exception of that type from a message. The protected
 * hooks give SkeletonErrorParser the constants, a prefix test, and casts that reach these
 * per-constant methods.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.server.ProcessDuplicateIDException;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.selrobex.drasator.server.ShutdownException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

import java.util.concurrent.CancellationException;

public class DrasatorErrorParser extends SkeletonErrorParser {


    /**
     * Category prefix that begins every formatted code built here, which is why canBeParsed
     * accepts all of them.
     */
    public static final String GENERIC_PREFIX = "00";

    /**
     * Matching uses instanceof, so subclasses match too: a NumberFormatException fits
     * ILLEGAL_ARGUMENT, and toThrowable turns it back into a plain IllegalArgumentException that
     * carries only the message.
     */
    public enum GenericErrorCode implements ErrorCode {
        /**
         * The only constant with FATAL severity; every other constant uses OPERATION_FAILURE.
         */
        SHUTTING_DOWN("0SD", Severity.FATAL) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof ShutdownException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new ShutdownException(errorMsg);
            }
        },
        ILLEGAL_ARGUMENT("0IA", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof IllegalArgumentException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new IllegalArgumentException(errorMsg);
            }
        },
        UNSUPPORTED_OPERATION("UOE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof UnsupportedOperationException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new UnsupportedOperationException(errorMsg);
            }
        },
        /**
         * Its own code has two characters where the others have three, so its formatted code is
         * one character shorter.
         */
        PROCESS_EXISTS("PE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof ProcessDuplicateIDException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new ProcessDuplicateIDException(errorMsg);
            }
        },
        PROCESS_NOT_FOUND("PNE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof ProcessNotFoundException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new ProcessNotFoundException(errorMsg);
            }
        },
        PROCESS_CANCELLED("PCE", Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return t instanceof CancellationException;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new CancellationException(errorMsg);
            }
        },
        /**
         * THIS CONSTANT MUST BE DECLARED LAST!!!!!
         */
        UNKNOWN("001", Severity.OPERATION_FAILURE) {
            // Never matches a throwable, so it is used only when no other code applies. Parsing it
            // gives a DrasatorException.
            @Override
            boolean applies(final Throwable t) {
                return false;
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new DrasatorException(errorMsg);
            }
        };

        /**
         * formatted error code
         */
        private final String formattedCode;

        /**
         * The severity of this error code
         */
        private final Severity severity;

        GenericErrorCode(final String theFTE, final Severity theSeverity) {
            // The formatted code is the prefix, then the constant's own code, then the severity's
            // encoded string, e.g. "00" + "PNE" + the encoding of OPERATION_FAILURE for
            // PROCESS_NOT_FOUND.
            formattedCode = GENERIC_PREFIX + theFTE + theSeverity.getEncodedString();
            severity = theSeverity;
        }

        @Override
        public String getFormattedString() {
            return formattedCode;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getCategory() {
            // Every constant returns the same category, whatever its own code.
            return GENERIC_PREFIX;
        }

        /**
         * Return true if this error code is applicable to the {@link Throwable}
         *
         * @param t the error
         * @return true if the code and throwable match type
         */
        abstract boolean applies(Throwable t);

        /**
         * Return the exception corresponding to this error code with the incoming given error message
         *
         * @param errorMsg the error message
         * @return the throwable
         */
        abstract Throwable toThrowable(String errorMsg);
    }

    protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
        // The cast requires a GenericErrorCode; passing any other ErrorCode fails with
        // ClassCastException.
        return ((GenericErrorCode) thePec).toThrowable(theErrorMsg);
    }

    protected boolean canBeParsed(final String theErrorCode) {
        // Only the prefix is checked; the rest of the string is not validated here.
        return theErrorCode.startsWith(GENERIC_PREFIX);
    }

    protected ErrorCode[] getErrorCodes() {
        // values() returns the constants in declaration order, which puts UNKNOWN at the end of
        // this array.
        return GenericErrorCode.values();
    }

    protected boolean codeMatches(final ErrorCode thePec, final Throwable theT) {
        // Same cast precondition as toThrowable: only GenericErrorCode constants may be passed.
        return ((GenericErrorCode)thePec).applies(theT);
    }
}

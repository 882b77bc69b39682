/*
 * Maps server-side database and query exceptions to string error codes and back, by plugging a
 * fixed table of codes into the SkeletonErrorParser hooks. Each enum constant pairs a code with
 * two operations: an instanceof test that recognises its exception, and a factory that rebuilds
 * that exception from a message. The four overrides at the bottom only forward to this table: one
 * lists every code, one filters code strings by prefix, one matches a throwable and one rebuilds
 * one. The parser holds no state of its own; all data lives in the enum constants.
 */
package com.selrobex.drasator.server;

import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.query.InvalidQueryType;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.UnknownQuery;

/**
 * A code string is handled here only if it begins with one of the two prefixes below. Any other
 * string is rejected by canBeParsed.
 */
public class DatabaseErrorParser extends SkeletonErrorParser {
    
    /**
     * Category prefix for storage-level errors. Constants built with it produce codes starting
     * with "0D".
     */
    public static final String DATABASE_PREFIX = "0D";
    /**
     * Category prefix for query-execution errors. The same three-character code can appear under
     * both prefixes, because the prefix keeps the full codes distinct.
     */
    public static final String QUERY_EXECUTION_PREFIX = "QE";

    /*
     * Error codes are formed as the type prefix, followed by the code and the encoded severity
     */
    public enum DatabaseErrorCode implements ErrorCode {
        /**
         * The only constant with CRITICAL severity. Its formatted code is "0D0CE" followed by the
         * encoded form of CRITICAL.
         */
        DATABASE_CONSISTENCY_EXCEPTION(
                DATABASE_PREFIX,
                "0CE",
                Severity.CRITICAL) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof DatabaseConsistencyException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new DatabaseConsistencyException(errorMsg);
            }
        },
        /**
         * The test is instanceof, so it also accepts any subclass of DatabaseException. Which
         * constant such a subclass ends up with depends on how the parser walks the array from
         * getErrorCodes, which is in declaration order. "001" also appears under QE, but the two
         * give different codes: "0D001…" here and "QE001…" there.
         */
        UNKNOWN_DATABASE_EXCEPTION(
                DATABASE_PREFIX,
                "001",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof DatabaseException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new DatabaseException(errorMsg);
            }
        },
        DATABASE_EXISTS(
                DATABASE_PREFIX,
                "0DE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof DatabaseExistsException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new DatabaseExistsException(errorMsg);
            }
        },
        DATABASE_CONFLICT(
                DATABASE_PREFIX,
                "0DC",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof DatabaseActionConflictException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new DatabaseActionConflictException(errorMsg);
            }
        },
        INVALID_CONFIGURATION(
                DATABASE_PREFIX,
                "ICC",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof InvalidConfigurationException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new InvalidConfigurationException(errorMsg);
            }
        },
        INVALID_DATABASE_NAME(
                DATABASE_PREFIX,
                "IDN",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof InvalidDatabaseNameException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new InvalidDatabaseNameException(errorMsg);
            }
        },
        INVALID_DATABASE_STATE(
                DATABASE_PREFIX,
                "IDS",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof InvalidDatabaseStateException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new InvalidDatabaseStateException(errorMsg);
            }
        },
        DATABASE_UNKNOWN(
                DATABASE_PREFIX,
                "0DU",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof UnknownDatabaseException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new UnknownDatabaseException(errorMsg);
            }
        },
        TRANSACTION_UNKNOWN(
                DATABASE_PREFIX,
                "0TU",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof UnknownTransactionException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new UnknownTransactionException(errorMsg);
            }
        },
        /**
         * Shares the code "001" with UNKNOWN_DATABASE_EXCEPTION. The QE prefix makes the full
         * string "QE001…", so the two never collide.
         */
        UNKNOWN_QUERY_EXCEPTION(
                QUERY_EXECUTION_PREFIX,
                "001",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof UnknownQuery);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new UnknownQuery(errorMsg);
            }
        },
        FUNCTION_EXISTS(
                QUERY_EXECUTION_PREFIX,
                "0FE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof FunctionExistsException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new FunctionExistsException(errorMsg);
            }
        },
        FUNCTION_NOT_FOUND(
                QUERY_EXECUTION_PREFIX,
                "FNF",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof FunctionNotFoundException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new FunctionNotFoundException(errorMsg);
            }
        },
        OPERATION_NOT_SUPPORTED(
                QUERY_EXECUTION_PREFIX,
                "ONS",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof OperationNotSupportedException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new OperationNotSupportedException(errorMsg);
            }
        },
        QUERY_EXISTS(
                QUERY_EXECUTION_PREFIX,
                "0QE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof QueryExistsException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new QueryExistsException(errorMsg);
            }
        },
        QUERY_NOT_FOUND(
                QUERY_EXECUTION_PREFIX,
                "QNF",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof QueryNotFoundException);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                 return new QueryNotFoundException(errorMsg);
            }
        },
        INVALID_QUERY_TYPE(
                QUERY_EXECUTION_PREFIX,
                "IQT",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(final Throwable t) {
                return (t instanceof InvalidQueryType);
            }

            @Override
            Throwable toThrowable(final String errorMsg) {
                return new InvalidQueryType(errorMsg);
            }
        },
        MALFORMED_QUERY(
                QUERY_EXECUTION_PREFIX,
                "MAQ",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return (t instanceof MalformedQuery);
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new MalformedQuery(errorMsg);
            }
        },
        INVALID_RDF(
                QUERY_EXECUTION_PREFIX,
                "IVR",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return (t instanceof InvalidRDF);
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new InvalidRDF(errorMsg);
            }
        },
        /**
         * Rebuilds the SPARQL parser's ParseException from the message alone. Nothing from the
         * original exception but its message text survives the round trip.
         */
        PARSE_EXCEPTION(
                QUERY_EXECUTION_PREFIX,
                "0PE",
                Severity.OPERATION_FAILURE) {
            @Override
            boolean applies(Throwable t) {
                return (t instanceof ParseException);
            }

            @Override
            Throwable toThrowable(String errorMsg) {
                return new ParseException(errorMsg);
            }
        };

        /**
         * The full code string is built once in the constructor and is never rebuilt.
         */
        private final String formattedCode;

        private final Severity severity;

        /**
         * The prefix is kept on its own so getCategory can return it without parsing
         * formattedCode.
         */
        private final String typePrefix;

        DatabaseErrorCode(final String typePrefix, final String code, final Severity severity) {
            this.typePrefix = typePrefix;
            // Concatenation order is prefix, then code, then the severity encoding. For
            // INVALID_RDF this gives "QE" + "IVR" + the OPERATION_FAILURE encoding.
            this.formattedCode = typePrefix + code + severity.getEncodedString();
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
            return typePrefix;
        }

        /**
         * Each constant overrides this with a single instanceof test. A null throwable therefore
         * matches no constant, since instanceof is false for null.
         */
        abstract boolean applies(final Throwable t);

        /**
         * Each constant creates a new exception of its matching type from the message. The result
         * always passes the same constant's applies test.
         */
        abstract Throwable toThrowable(final String errorMsg);
    }

    @Override
    protected Throwable toThrowable(ErrorCode thePec, String theErrorMsg) {
        // The cast assumes the code came from getErrorCodes. Any other ErrorCode implementation
        // causes a ClassCastException here.
        return ((DatabaseErrorCode)thePec).toThrowable(theErrorMsg);
    }

    @Override
    protected boolean canBeParsed(String theErrorCode) {
        // The match is case-sensitive and only checks the start of the string. An empty string
        // returns false, and a null argument throws NullPointerException.
        return ((theErrorCode.startsWith(DATABASE_PREFIX)) ||
                 theErrorCode.startsWith(QUERY_EXECUTION_PREFIX));
    }

    @Override
    protected ErrorCode[] getErrorCodes() {
        // values() returns a new array on each call, so a caller may change it without affecting
        // the enum.
        return DatabaseErrorCode.values();
    }

    @Override
    protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
        // Forwards to the constant's instanceof test. This has the same cast rule as toThrowable:
        // passing an ErrorCode of another type causes a ClassCastException.
        return ((DatabaseErrorCode)thePec).applies(theT);
    }
    
}

/*
 * Translates between exceptions, error codes and formatted code strings. It asks each registered
 * ErrorParser in registration order and takes the first answer, falling back to a generic result
 * when none matches. The built-in parsers are registered once when the class loads, and any added
 * later through registerParser are asked after them.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.SecurityErrorParser;
import com.selrobex.drasator.server.DatabaseErrorParser;
import com.google.common.base.Throwables;
import com.drasator.ErrorCode;
import com.drasator.ErrorParser;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;

public class ErrorCodes {

    private ErrorCodes() {
    }

    /**
     * Copy-on-write lets iteration run without locking while parsers are being added, and it
     * iterates in insertion order; adding an equal parser a second time is ignored.
     */
    private static final CopyOnWriteArraySet<ErrorParser> PARSERS = new CopyOnWriteArraySet<>();

    static {
        // the program's own errors, on the server (error to code) and in the clients (code to error); the generic
        // parser last, as its codes (illegal argument, unsupported operation) are wider than the others'
        registerParser(new SecurityErrorParser());
        registerParser(new DatabaseErrorParser());
        registerParser(new IndexErrorParser());
        registerParser(new DrasatorErrorParser());
    }

    public static void registerParser(ErrorParser theParser) {
        PARSERS.add(theParser);
    }

    public static ErrorCode parseCode(Throwable t) {
        // Only the innermost cause is parsed, so an exception wrapped in others is mapped by what
        // it wraps.
        t = Throwables.getRootCause(t);

        for (ErrorParser ep : PARSERS) {
            Optional<ErrorCode> code = ep.parse(t);

            if (code.isPresent()) {
                return code.get();
            }
        }

        return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
    }

    public static ErrorCode parseCode(String formattedString) {
        for (ErrorParser ep : PARSERS) {
            Optional<ErrorCode> code = ep.parseCode(formattedString);

            if (code.isPresent()) {
                return code.get();
            }
        }

        return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
    }

    public static Throwable parseToThrowable(ErrorCode ec, String msg) {
        for (ErrorParser ep : PARSERS) {
            Optional<Throwable> t = ep.errorFor(ec, msg);

            if (t.isPresent()) {
                return t.get();
            }
        }

        // When no parser claims the code, the message is kept in a plain DrasatorException.
        return new DrasatorException(msg);
    }
}

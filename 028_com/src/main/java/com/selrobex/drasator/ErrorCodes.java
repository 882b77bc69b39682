package com.selrobex.drasator;

import com.amazonaws.util.Throwables;
import com.drasator.ErrorCode;
import com.drasator.ErrorParser;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>Central registry capable of parsing error codes.</p>
 *
 * @see ErrorParser
 */
public class ErrorCodes {

    /**
     * Copy-on-write lets registration run during parsing, since each loop works on a snapshot.
     * Order is registration order, and an equal parser is added only once.
     */
    private static final CopyOnWriteArraySet<ErrorParser> PARSERS = new CopyOnWriteArraySet<>();

    /**
     * Only static methods are used; there are no instances.
     */
    private ErrorCodes() {

    }

    /**
     * Register a new ErrorParser
     *
     * @param theParser the parser to register
     */
    public static void registerParser(ErrorParser theParser) {
        PARSERS.add(theParser);
    }

    /**
     * Given a Throwable t, parse the ErrorCode from the Throwable; if the code can not be parsed, return an unknown code.
     *
     * @param t - the throwable to parse the error code from.
     * @return the code parsed from the throwable.
     */
    public static ErrorCode parseCode(Throwable t) {
        // Parsers see the root cause, so wrapping exceptions do not hide its code.
        t = Throwables.getRootCause(t);

        // The first parser that returns a code wins, so registration order sets priority.
        for (ErrorParser ep : PARSERS) {
            final Optional<ErrorCode> code = ep.parse(t);

            if (code.isPresent()) {
                return code.get();
            }
        }

        return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
    }

    /**
     * Given a formatted string, return the ErrorCode parsed from the string.
     *
     * @param formattedString - the string to parse
     * @return the code parsed from the message or an unknown code if no registered parser could parse one.
     */
    public static ErrorCode parseCode(String formattedString) {
        for (ErrorParser ep : PARSERS) {
            final Optional<ErrorCode> code = ep.parseCode(formattedString);

            if (code.isPresent()) {
                return code.get();
            }
        }

        return DrasatorErrorParser.GenericErrorCode.UNKNOWN;
    }

    /**
     * Parse an arbitrary Throwable from a given error code and message.
     *
     * @param ec the error code
     * @param msg the error message
     * @return the throwable built by the first parser that handles the code, otherwise a {@link DrasatorException}
     */
    public static Throwable parseToThrowable(ErrorCode ec, String msg) {
        for (ErrorParser ep : PARSERS) {
            final Optional<Throwable> t = ep.errorFor(ec, msg);

            if (t.isPresent()) {
                return t.get();
            }
        }

        // With no parser claiming the code, the message is kept in a plain DrasatorException.
        return new DrasatorException(msg);
    }

}

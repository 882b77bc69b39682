package com.drasator;

import java.util.Optional;

/**
 * Translates between the errors of one part of the system and their {@link ErrorCode}s: the code of a thrown error
 * (sent to clients with the message), the code named by a formatted string, and the error to rethrow for a code
 * received with its message. Parsers are registered with {@code ErrorCodes}, which asks them in turn.
 */
public interface ErrorParser {

    /**
     * The code of the error, empty when this parser does not know the error.
     */
    Optional<ErrorCode> parse(Throwable t);

    /**
     * The error to throw for a code of this parser and its message, empty when the code is not this parser's.
     */
    Optional<Throwable> errorFor(ErrorCode ec, String errorMsg);

    /**
     * The code whose formatted string is given, empty when it is not one of this parser's.
     */
    Optional<ErrorCode> parseCode(String errorCode);
}

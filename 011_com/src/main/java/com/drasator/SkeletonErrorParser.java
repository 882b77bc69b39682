package com.drasator;

import java.util.Optional;

/**
 * An {@link ErrorParser} over a fixed set of codes (usually an enum): subclasses give the codes, tell which
 * formatted strings are theirs (by category prefix), which code matches an error, and the error made for a code.
 * When several codes match, the first in {@link #getErrorCodes()} order wins.
 */
public abstract class SkeletonErrorParser implements ErrorParser {

    /**
     * The error to throw for one of this parser's codes.
     */
    protected abstract Throwable toThrowable(ErrorCode thePec, String theErrorMsg);

    /**
     * Whether the formatted code string may be one of this parser's.
     */
    protected abstract boolean canBeParsed(String theErrorCode);

    /**
     * All codes of this parser, in the order they are tried.
     */
    protected abstract ErrorCode[] getErrorCodes();

    /**
     * Whether the code stands for the error.
     */
    protected abstract boolean codeMatches(ErrorCode thePec, Throwable theT);

    @Override
    public Optional<ErrorCode> parse(final Throwable t) {
        if (t == null) {
            return Optional.empty();
        }

        for (ErrorCode aCode : getErrorCodes()) {
            if (codeMatches(aCode, t)) {
                return Optional.of(aCode);
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<Throwable> errorFor(final ErrorCode ec, final String errorMsg) {
        if (ec == null) {
            return Optional.empty();
        }

        // the code may come from another parser's enum with the same string: use this parser's own code
        return parseCode(ec.getFormattedString()).map(theCode -> toThrowable(theCode, errorMsg));
    }

    @Override
    public Optional<ErrorCode> parseCode(final String errorCode) {
        if (errorCode == null || !canBeParsed(errorCode)) {
            return Optional.empty();
        }

        for (ErrorCode aCode : getErrorCodes()) {
            if (aCode.getFormattedString().equals(errorCode)) {
                return Optional.of(aCode);
            }
        }

        return Optional.empty();
    }
}

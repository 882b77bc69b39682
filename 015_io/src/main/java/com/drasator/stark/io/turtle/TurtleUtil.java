/*
 * Static helpers shared by Turtle reading and writing: code-point predicates for the grammar's
 * character classes, checks that a whole prefix or local name fits them, and escaping of strings
 * and IRIs in both directions. The classes build on each other, from PN_CHARS_BASE to PN_CHARS_U
 * (adds '_') to PN_CHARS (adds '-', digits and combining marks), and the name checks reuse them.
 * The predicates take int code points so that characters above 0xFFFF are tested whole, while the
 * encoders walk UTF-16 chars. Nothing holds state, and the private constructor throws so no
 * instance can be made.
 */
package com.drasator.stark.io.turtle;

import javax.annotation.Nonnull;

/**
 * Character classes of the Turtle grammar, and the escaping of strings and IRIs.
 */
public final class TurtleUtil {

    private TurtleUtil() {
        throw new AssertionError();
    }

    public static boolean isWhitespace(final int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * The last range, 0x10000 to 0xEFFFF, can only match a full code point, never a single char.
     */
    public static boolean isPN_CHARS_BASE(final int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
               || (c >= 0x00C0 && c <= 0x00D6) || (c >= 0x00D8 && c <= 0x00F6) || (c >= 0x00F8 && c <= 0x02FF)
               || (c >= 0x0370 && c <= 0x037D) || (c >= 0x037F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
               || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
               || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    public static boolean isPN_CHARS_U(final int c) {
        return isPN_CHARS_BASE(c) || c == '_';
    }

    public static boolean isPN_CHARS(final int c) {
        return isPN_CHARS_U(c) || c == '-' || (c >= '0' && c <= '9') || c == 0x00B7
               || (c >= 0x0300 && c <= 0x036F) || (c >= 0x203F && c <= 0x2040);
    }

    public static boolean isPrefixStartChar(final int c) {
        return isPN_CHARS_BASE(c);
    }

    /**
     * Unlike a prefix, a local name may begin with '_', ':', a digit, or a backslash escape or '%'
     * that starts an escape or a percent encoding.
     */
    public static boolean isNameStartChar(final int c) {
        return isPN_CHARS_U(c) || c == ':' || (c >= '0' && c <= '9') || c == '\\' || c == '%';
    }

    public static boolean isNameChar(final int c) {
        return isPN_CHARS(c) || c == '.' || c == ':' || c == '\\' || c == '%';
    }

    /**
     * The characters that may follow a backslash in a local name; indexOf(int) returns -1 for
     * anything not in the string, so the result is false for it.
     */
    public static boolean isLocalEscapedChar(final int c) {
        return "_~.-!$&'()*+,;=/?#@%".indexOf(c) >= 0;
    }

    public static boolean isLanguageStartChar(final int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isLanguageChar(final int c) {
        return isLanguageStartChar(c) || (c >= '0' && c <= '9') || c == '-';
    }

    /**
     * Whether the string can be written as the prefix of a prefixed name.
     */
    public static boolean isPN_PREFIX(@Nonnull final String thePrefix) {
        // An empty prefix is valid and is written as a bare ':'. Otherwise the first code point
        // must be PN_CHARS_BASE, the last may not be '.', and the rest are PN_CHARS or '.': "ex.1"
        // passes, while "ex." and "1ex" fail.
        if (thePrefix.isEmpty()) {
            return true;
        }
        if (!isPN_CHARS_BASE(thePrefix.codePointAt(0)) || thePrefix.endsWith(".")) {
            return false;
        }
        return thePrefix.codePoints().skip(1).allMatch(c -> isPN_CHARS(c) || c == '.');
    }

    /**
     * Whether the string can be written, unescaped, as the local part of a prefixed name.
     */
    public static boolean isPN_LOCAL(@Nonnull final String theLocalName) {
        // An empty local name is valid, so "ex:" stands for the namespace IRI itself. Escapes and
        // '%' are not accepted here, so a remainder such as "a/b" fails and the writer falls back
        // to the full IRI.
        if (theLocalName.isEmpty()) {
            return true;
        }
        final int aFirst = theLocalName.codePointAt(0);
        if (!(isPN_CHARS_U(aFirst) || aFirst == ':' || (aFirst >= '0' && aFirst <= '9'))) {
            return false;
        }
        if (theLocalName.endsWith(".")) {
            return false;
        }
        return theLocalName.codePoints().skip(1).allMatch(c -> isPN_CHARS(c) || c == '.' || c == ':');
    }

    /**
     * Decode the escapes of a Turtle string: \t \b \n \r \f \" \' \\ and \\uXXXX, \\UXXXXXXXX.
     *
     * @throws IllegalArgumentException for an unknown or incomplete escape
     */
    @Nonnull
    public static String decodeString(@Nonnull final String theStr) {
        // With no backslash the input is returned unchanged and nothing is allocated.
        int aIdx = theStr.indexOf('\\');
        if (aIdx < 0) {
            return theStr;
        }
        final StringBuilder aBuilder = new StringBuilder(theStr.length());
        int aStart = 0;
        // Each pass copies the text since the previous escape, decodes one escape and moves aStart
        // past it. For "a\tb" it appends "a", then a tab, sets aStart to 3, finds no more
        // backslashes and appends "b".
        while (aIdx >= 0) {
            aBuilder.append(theStr, aStart, aIdx);
            // A backslash as the last character has nothing to escape.
            if (aIdx + 1 >= theStr.length()) {
                throw new IllegalArgumentException("Unescaped backslash in: " + theStr);
            }
            final char c = theStr.charAt(aIdx + 1);
            switch (c) {
                case 't': aBuilder.append('\t'); aStart = aIdx + 2; break;
                case 'b': aBuilder.append('\b'); aStart = aIdx + 2; break;
                case 'n': aBuilder.append('\n'); aStart = aIdx + 2; break;
                case 'r': aBuilder.append('\r'); aStart = aIdx + 2; break;
                case 'f': aBuilder.append('\f'); aStart = aIdx + 2; break;
                case '"': aBuilder.append('"'); aStart = aIdx + 2; break;
                case '\'': aBuilder.append('\''); aStart = aIdx + 2; break;
                case '>': aBuilder.append('>'); aStart = aIdx + 2; break;
                case '\\': aBuilder.append('\\'); aStart = aIdx + 2; break;
                case 'u':
                case 'U': {
                    final int aLen = c == 'u' ? 4 : 8;
                    if (aIdx + 2 + aLen > theStr.length()) {
                        throw new IllegalArgumentException("Incomplete Unicode escape in: " + theStr);
                    }
                    final String aHex = theStr.substring(aIdx + 2, aIdx + 2 + aLen);
                    try {
                        // An \U value above 0x10FFFF makes appendCodePoint throw
                        // IllegalArgumentException, which is the same exception this method
                        // declares.
                        aBuilder.appendCodePoint(Integer.parseInt(aHex, 16));
                    }
                    catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Illegal Unicode escape \\" + c + aHex + " in: " + theStr);
                    }
                    aStart = aIdx + 2 + aLen;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown escape \\" + c + " in: " + theStr);
            }
            aIdx = theStr.indexOf('\\', aStart);
        }
        aBuilder.append(theStr, aStart, theStr.length());
        return aBuilder.toString();
    }

    /**
     * Escape a string for a Turtle string literal in double quotes.
     */
    @Nonnull
    public static String encodeString(@Nonnull final String theStr) {
        final StringBuilder aBuilder = new StringBuilder(theStr.length() + 8);
        for (int i = 0; i < theStr.length(); i++) {
            final char c = theStr.charAt(i);
            switch (c) {
                case '\\': aBuilder.append("\\\\"); break;
                case '"': aBuilder.append("\\\""); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                case '\t': aBuilder.append("\\t"); break;
                case '\b': aBuilder.append("\\b"); break;
                case '\f': aBuilder.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x7F) {
                        aBuilder.append(String.format("\\u%04X", (int) c));
                    }
                    else {
                        aBuilder.append(c);
                    }
            }
        }
        return aBuilder.toString();
    }

    /**
     * Escape a string for a long Turtle string literal in triple double quotes: line breaks stay as they are.
     */
    @Nonnull
    public static String encodeLongString(@Nonnull final String theStr) {
        // Backslashes are doubled first, so the backslashes added for quotes and carriage returns
        // are not doubled again: a"b becomes a\"b. Line feeds stay literal, which the
        // triple-quoted form allows.
        return theStr.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r");
    }

    /**
     * Escape an IRI for writing between angle brackets: characters IRIs may not hold become \\u escapes.
     */
    @Nonnull
    public static String encodeURIString(@Nonnull final String theIRI) {
        StringBuilder aBuilder = null;
        for (int i = 0; i < theIRI.length(); i++) {
            final char c = theIRI.charAt(i);
            final boolean aEscape = c <= 0x20 || c == '<' || c == '>' || c == '"' || c == '{' || c == '}' || c == '|' || c == '^'
                                    || c == '`' || c == '\\';
            if (aEscape && aBuilder == null) {
                aBuilder = new StringBuilder(theIRI.length() + 8).append(theIRI, 0, i);
            }
            if (aBuilder != null) {
                if (aEscape) {
                    aBuilder.append(String.format("\\u%04X", (int) c));
                }
                else {
                    aBuilder.append(c);
                }
            }
        }
        return aBuilder == null ? theIRI : aBuilder.toString();
    }
}

package com.selrobex.drasator;

import com.google.common.base.CharMatcher;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for IRI percent encoding/decoding
 *
 */
public class PercentEncoding {

    private static final Logger log = LoggerFactory.getLogger(PercentEncoding.class);

    /**
     * Any char not a-zA-Z0-9\-._~
     */
    private static final CharMatcher URI_RESERVED_CHARACTER_MATCHER = CharMatcher.inRange('a', 'z')
                                                                                 .or(CharMatcher.inRange('A', 'Z'))
                                                                                 .or(CharMatcher.inRange('0', '9'))
                                                                                 .or(CharMatcher.anyOf("-._~"))
                                                                                 .negate()
                                                                                 .precomputed();

    /**
     * Any char that is not a letter or digit, not one of -._~ and not in U+00A0 to U+FFFF
     */
    private static final CharMatcher IRI_RESERVED_CHARACTER_MATCHER = CharMatcher.javaLetterOrDigit()
                                                                                 .or(CharMatcher.anyOf("-._~"))
                                                                                 .or(CharMatcher.inRange('\u00a0', '\uffff'))
                                                                                 .negate()
                                                                                 .precomputed();

    private static final int PERCENT_CODEPOINT = "%".codePointAt(0);

    /**
     * Decodes a given IRI.
     *
     * @param encodedIri an encoded IRI.
     * @return a decoded IRI, see the description
     */
    public static String decodeIri(final String encodedIri) {
        // If there is no '%', there is nothing to decode and the same string instance is returned.
        int i = encodedIri.indexOf('%');

        if(i == -1) {
            return encodedIri;
        }

        // Assume this is an upper bound on the size of the decoded IRI
        final int length = encodedIri.length();
        // Everything before the first '%' holds no escapes, so it is copied as is.
        final StringBuilder strBuilder = new StringBuilder(encodedIri.substring(0, i));

        // Decode any fragments
        final byte[] bytes = encodedIri.substring(i).getBytes(StandardCharsets.UTF_8);
        int bytesPos = 0;

        for (int j = i; j < length; ) {
            int cp = encodedIri.codePointAt(j);

            // The bound check makes sure both hex chars exist. A trailing "%" or "%2" fails it and
            // is copied literally below.
            if(cp == PERCENT_CODEPOINT && j <= length - 3 && isHexDigit(encodedIri.charAt(j + 1)) && isHexDigit(encodedIri.charAt(j + 2))) {
                // We have percent, then two hex digits

                // We know it has two digits, so assume the substring will return exactly two digits
                bytes[bytesPos++] = (byte) Integer.parseInt(encodedIri.substring(j + 1, j + 3), 16);
                j += 3;

                continue;
            }

            // A '%' without two hex digits is only logged, then copied through as a plain '%'
            // byte.
            if(cp == PERCENT_CODEPOINT) {
                // We had a % but not followed by two hex digits. Try to print out the next three characters, but be aware of when we reach end of string
                log.warn("Error decoding an encoded IRI ({}). Expected two hex digits following % character. Found: {}", encodedIri, encodedIri.substring(j, j + 3 <= length ? j + 3 : length));
            }

            final int cpCharCount = Character.charCount(cp);
            // Takes both halves of a surrogate pair at once so they encode as one 4-byte UTF-8
            // sequence. Encoding a lone half would give a replacement byte.
            final byte[] cpBytes = encodedIri.substring(j, j + cpCharCount).getBytes(StandardCharsets.UTF_8);

            System.arraycopy(cpBytes, 0, bytes, bytesPos, cpBytes.length);
            bytesPos += cpBytes.length;
            j += cpCharCount;
        }

        // Malformed UTF-8 assembled from escapes, for example a lone %C3, is decoded by String
        // into the replacement character and does not throw.
        final String decodedSegment = new String(bytes, 0, bytesPos, StandardCharsets.UTF_8);

        return strBuilder.append(decodedSegment).toString();
    }

    private static boolean isHexDigit(final char theCh) {
        return Character.isDigit(theCh) || (theCh >= 'A' && theCh <= 'F') || (theCh >= 'a' && theCh <= 'f');
    }

    /**
     * Performs percent encoding for any character matched by the given character matcher and for any supplementary code point.
     *
     * @param s the string to encode
     * @param matcher a matcher for the characters to encode
     * @return A percent encoded representation of s
     */
    private static String encode(final String s, final CharMatcher matcher) {
        // If no char matches, s is returned unchanged.
        int i = matcher.indexIn(s);

        if(i == -1) {
            return s;
        }

        final int length = s.length();
        final StringBuilder strBuilder = new StringBuilder(s.substring(0, i));
        int numChars;

        for (int j = i; j < length; j += numChars) {
            int cp = s.codePointAt(j);
            char c = s.charAt(j);

            // j moves past both chars of a surrogate pair, so the loop never lands on a low
            // surrogate.
            numChars = Character.charCount(cp);

            // c is only the first char of cp. A code point that needs two chars is always encoded,
            // whatever the matcher says about c.
            if(numChars > 1 || matcher.matches(c)) {
                // Every byte of the code point's UTF-8 form is escaped. A space becomes "%20" and
                // U+00E9 becomes "%C3%A9".
                byte[] byteSequence = new String(new int[] { cp }, 0, 1).getBytes(StandardCharsets.UTF_8);

                for (byte b : byteSequence)  {
                    // With %X a negative byte is printed as unsigned, so -61 prints as "C3". Hex
                    // digits are always uppercase.
                    strBuilder.append(String.format("%%%02X", b));
                }
            }
            else {
                strBuilder.append(c);
            }
        }

        return strBuilder.toString();
    }

    /**
     * See {@link #encode(String, CharMatcher)}
     */
    public static String encodeIri(final String iri) {
        return encode(iri, IRI_RESERVED_CHARACTER_MATCHER);
    }

    /**
     * See {@link #encode(String, CharMatcher)}
     */
    public static String encodeUri(final String uri) {
        return encode(uri, URI_RESERVED_CHARACTER_MATCHER);
    }
}

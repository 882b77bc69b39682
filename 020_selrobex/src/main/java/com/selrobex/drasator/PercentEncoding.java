package com.selrobex.drasator;

import com.google.common.base.CharMatcher;
import com.drasator.stark.Values;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PercentEncoding {

    private static final Logger log = LoggerFactory.getLogger(PercentEncoding.class);

    /**
     * Matches every char except ASCII letters, digits and "-._~", so any non-ASCII character is
     * also escaped by encodeUri.
     */
    private static final CharMatcher URI_RESERVED_CHARACTER_MATCHER =
            CharMatcher.inRange('a', 'z').or(CharMatcher.inRange('A', 'Z')).or(CharMatcher.inRange('0', '9')).or(CharMatcher.anyOf("-._~")).negate().precomputed();

    // matches everything except letters, digits, "-._~" and characters from U+00A0 upwards
    private static final CharMatcher IRI_RESERVED_CHARACTER_MATCHER =
            CharMatcher.javaLetterOrDigit().or(CharMatcher.anyOf("-._~")).or(CharMatcher.inRange('\u00a0', '\uffff')).negate().precomputed();

    private static final int PERCENT_CODEPOINT = "%".codePointAt(0);

    /**
     * Decode an IRI that is encoded in UTF-8 with non-conforming characters
     * replaced with percent-encoded escapes.
     *
     * @param encodedIri The IRI to be decoded
     *
     * @return The decoded IRI
     */
    public static String decodeIri(String encodedIri) {
        // Without a '%' there is nothing to decode, and the input is returned as is.
        final int i = encodedIri.indexOf('%');
        if (i == -1) return encodedIri;

        final int length = encodedIri.length();
        // Text before the first '%' is copied as chars; only the rest goes through the byte
        // buffer.
        StringBuilder strBuilder = new StringBuilder(encodedIri.substring(0, i));

        // The buffer never overflows: each valid escape turns 3 bytes into 1, and every other code
        // point is copied as its own UTF-8 bytes.
        final byte[] bytes = encodedIri.substring(i).getBytes(StandardCharsets.UTF_8);
        int bytesPos = 0;

        for (int j = i, cp; j < length; ) {
            cp = encodedIri.codePointAt(j);
            if (cp == PERCENT_CODEPOINT) {
                // an escape sequence is composed of 3 characters: a percent symbol followed by 2 hex digits.
                // if either of the two characters following the percent symbol are not hex digits
                // (or are missing entirely), then the percent symbol is kept as is:
                if (j <= length - 3 && isHexDigit(encodedIri.charAt(j + 1)) && isHexDigit(encodedIri.charAt(j + 2))) {
                    // Bytes are gathered first and decoded together at the end, so a multi-byte
                    // character split across escapes comes back whole, e.g. "%C3%A9" gives bytes
                    // C3 A9, which decode to "é".
                    bytes[bytesPos++] = (byte) Integer.parseInt(encodedIri.substring(j + 1, j + 3), 16);
                    j += 3;
                } else {
                    log.warn("Error decoding an encoded IRI ({}). Expected two hex digits following % character. Found: {}",
                             encodedIri,
                             encodedIri.substring(j, j + 3 <= length ? j + 3 : length));
                    // write raw representation of char:
                    final int cpCharCount = Character.charCount(cp);
                    final byte[] cpBytes = encodedIri.substring(j, j + cpCharCount).getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(cpBytes, 0, bytes, bytesPos, cpBytes.length);
                    bytesPos += cpBytes.length;
                    j += cpCharCount;
                }
            } else {
                // write out the UTF-8 bytes representing the code point:
                final int cpCharCount = Character.charCount(cp);
                final byte[] cpBytes = encodedIri.substring(j, j + cpCharCount).getBytes(StandardCharsets.UTF_8);
                System.arraycopy(cpBytes, 0, bytes, bytesPos, cpBytes.length);
                bytesPos += cpBytes.length;
                j += cpCharCount;
            }
        }

        final String decodedSegment = new String(bytes, 0, bytesPos, StandardCharsets.UTF_8);
        return strBuilder.append(decodedSegment).toString();
    }

    /**
     * Accepts A-F and a-f, plus any char that Character.isDigit accepts.
     */
    private static boolean isHexDigit(char theCh) {
        return Character.isDigit(theCh) ||
               (theCh >= 'A' && theCh <= 'F') ||
               (theCh >= 'a' && theCh <= 'f');
    }

    /**
     * Chars before the first match are copied unchanged. A code point needing two chars is always
     * escaped, whatever the matcher says.
     */
    private static String encode(String s, CharMatcher matcher) {
        final int i = matcher.indexIn(s);
        if (i == -1) return s;

        final int length = s.length();
        StringBuilder strBuilder = new StringBuilder(s.substring(0, i));

        for (int j = i, cp = 0, c = 0, numChars = 0; j < length; j += numChars) {
            cp = s.codePointAt(j);
            c = s.charAt(j);
            numChars = Character.charCount(cp);
            if (numChars <= 1 && !matcher.matches((char) c)) {
                strBuilder.append((char) c);
            } else {
                // Get the UTF-8 representation of the character.
                byte[] byteSequence = new String(new int[]{cp}, 0, 1).getBytes(StandardCharsets.UTF_8);
                for (byte b : byteSequence) {
                    // %X on a byte yields its unsigned two-digit hex value
                    strBuilder.append(String.format("%%%02X", b));
                }
            }
        }
        return strBuilder.toString();
    }

    /**
     * Percent encode the reserved characters of an IRI with their UTF-8 byte representation.
     *
     * @param iri The IRI to be encoded
     *
     * @return The encoded IRI
     */
    public static String encodeIri(String iri) {
        return encode(iri, IRI_RESERVED_CHARACTER_MATCHER);
    }

    /**
     * Percent encode every character other than ASCII letters, digits and "-._~" with its UTF-8 byte
     * representation. To decode the output of this method, use the corresponding {@link #decodeIri(String)}.
     */
    public static String encodeUri(String uri) {
        return encode(uri, URI_RESERVED_CHARACTER_MATCHER);
    }

    public static String encodeNullableIri(String iri) {
        // A null IRI encodes to the empty string instead of failing.
        return iri == null ? "" : encodeIri(iri);
    }

    public static boolean isAcceptableIri(String iri) {
        // Requires both that Values accepts the IRI and that it has no space.
        return Values.isValid(Values.iri(iri)) && !iri.contains(" ");
    }
}

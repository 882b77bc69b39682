package com.selrobex.drasator.protocols.http.server.route;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The path template of an {@link HttpRoute}, such as {@code /{db}/transaction/commit/{tid}}: constant segments and
 * variables written {@code {name}}, each variable matching one non-empty segment of a request path.
 */
public final class UriTemplate {

    private static final Splitter SPLITTER = Splitter.on('/').omitEmptyStrings().trimResults();

    private final List<String> mSegments;

    public UriTemplate(final String theTemplate) {
        mSegments = ImmutableList.copyOf(SPLITTER.split(theTemplate));
    }

    /**
     * Matches a raw (percent-encoded) request path and gives the decoded values of the variables, or nothing if it
     * doesn't match. Empty segments of the path are ignored.
     */
    public Optional<Map<String, String>> match(final String thePath) {
        final List<String> aTokens = SPLITTER.splitToList(thePath);
        if (aTokens.size() != mSegments.size()) {
            return Optional.empty();
        }

        final ImmutableMap.Builder<String, String> aBindings = ImmutableMap.builder();
        for (int i = 0; i < mSegments.size(); i++) {
            final String aSegment = mSegments.get(i);
            final String aToken = aTokens.get(i);

            if (aSegment.length() > 1 && aSegment.startsWith("{") && aSegment.endsWith("}")) {
                aBindings.put(aSegment.substring(1, aSegment.length() - 1), decode(aToken));
            }
            else if (!aSegment.equals(aToken) && !aSegment.equals(decode(aToken))) {
                return Optional.empty();
            }
        }
        return Optional.of(aBindings.build());
    }

    /**
     * Decodes %XX escapes as UTF-8; a '+' stays a '+', as it does in a path.
     */
    private static String decode(final String theSegment) {
        if (theSegment.indexOf('%') < 0) {
            return theSegment;
        }
        final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < theSegment.length()) {
            if (theSegment.charAt(i) == '%' && i + 2 < theSegment.length()
                && isHex(theSegment.charAt(i + 1)) && isHex(theSegment.charAt(i + 2))) {
                aBytes.write(Integer.parseInt(theSegment.substring(i + 1, i + 3), 16));
                i += 3;
            }
            else {
                final int aEnd = theSegment.indexOf('%', i + 1) < 0 ? theSegment.length() : theSegment.indexOf('%', i + 1);
                final byte[] aRun = theSegment.substring(i, aEnd).getBytes(StandardCharsets.UTF_8);
                aBytes.write(aRun, 0, aRun.length);
                i = aEnd;
            }
        }
        return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(final char c) {
        return Character.digit(c, 16) >= 0;
    }

    @Override
    public boolean equals(final Object theObj) {
        return this == theObj || (theObj instanceof UriTemplate && mSegments.equals(((UriTemplate) theObj).mSegments));
    }

    @Override
    public int hashCode() {
        return mSegments.hashCode();
    }

    @Override
    public String toString() {
        return "/" + Joiner.on('/').join(mSegments);
    }
}

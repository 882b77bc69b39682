package com.drasator.http.server.undertow;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The path template of a route, such as {@code /admin/databases/{db}/options}: constant segments and variable
 * segments written {@code {name}}. A variable matches any one non-empty segment of a request path.
 */
public final class HttpPath {

    public static final HttpPath ROOT = new HttpPath(ImmutableList.of());

    private static final Splitter SPLITTER = Splitter.on('/').omitEmptyStrings().trimResults();

    private final List<String> mSegments;

    private HttpPath(final List<String> theSegments) {
        mSegments = theSegments;
    }

    /**
     * The path of the given template text; empty segments are dropped, so {@code "a//b/"} is {@code /a/b}.
     */
    @Nonnull
    public static HttpPath of(@Nonnull final String thePath) {
        return ROOT.segment(thePath);
    }

    /**
     * This path followed by the segments of {@code theSegment}, which may hold several, e.g. {@code "{db}/size"}.
     */
    @Nonnull
    public HttpPath segment(@Nonnull final String theSegment) {
        return new HttpPath(ImmutableList.<String>builder().addAll(mSegments).addAll(SPLITTER.split(theSegment)).build());
    }

    /**
     * This path followed by the variable segment {@code {theName}}, whose value a request path binds under that name.
     */
    @Nonnull
    public HttpPath var(@Nonnull final String theName) {
        return new HttpPath(ImmutableList.<String>builder().addAll(mSegments).add("{" + theName + "}").build());
    }

    /**
     * The path as text, always starting with '/'.
     */
    @Nonnull
    public String path() {
        return "/" + Joiner.on('/').join(mSegments);
    }

    /**
     * Matches a request path against this template, segment by segment, and returns the variables' values, or
     * nothing if the path doesn't match. Empty segments and a trailing slash of the request path are ignored.
     */
    @Nonnull
    public Optional<Map<String, String>> match(@Nonnull final String thePath) {
        final List<String> aTokens = SPLITTER.splitToList(thePath);

        if (aTokens.size() != mSegments.size()) {
            return Optional.empty();
        }

        final ImmutableMap.Builder<String, String> aBindings = ImmutableMap.builder();

        for (int i = 0; i < mSegments.size(); i++) {
            final String aSegment = mSegments.get(i);
            final String aToken = aTokens.get(i);

            if (isVariable(aSegment)) {
                aBindings.put(aSegment.substring(1, aSegment.length() - 1), aToken);
            }
            else if (!aSegment.equals(aToken)) {
                return Optional.empty();
            }
        }

        return Optional.of(aBindings.build());
    }

    private static boolean isVariable(final String theSegment) {
        return theSegment.length() > 1 && theSegment.startsWith("{") && theSegment.endsWith("}");
    }

    @Override
    public boolean equals(final Object theObj) {
        return this == theObj || (theObj instanceof HttpPath && mSegments.equals(((HttpPath) theObj).mSegments));
    }

    @Override
    public int hashCode() {
        return mSegments.hashCode();
    }

    @Override
    public String toString() {
        return path();
    }
}

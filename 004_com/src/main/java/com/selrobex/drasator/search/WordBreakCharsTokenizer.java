package com.selrobex.drasator.search;

import com.carrotsearch.hppc.CharScatterSet;

import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * A LuceneTokenizer which is a Lucene CharTokenizer configured to break tokens on the provided Char list
 * and whitespace
 *
 */
public class WordBreakCharsTokenizer extends CharTokenizer {

    private final CharScatterSet mBreakChars;

    public WordBreakCharsTokenizer(final char... theWordBreakChars) {
        mBreakChars = CharScatterSet.from(theWordBreakChars);
    }

    @Override
    protected boolean isTokenChar(final int c) {
        // A character ends a token if it is whitespace or in the break set. An empty set leaves
        // plain whitespace splitting.
        return !mBreakChars.contains((char) c) && !Character.isWhitespace(c);
    }
}

package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A {@link ParserContext} reading its input, code point by code point, from a {@link Reader}, with characters that can
 * be pushed back ({@link #unread(int)}) to be read again.
 */
public class IOParserContext extends ParserContext {

    private final Reader mReader;

    /**
     * Pushed back code points; the last one is read first.
     */
    private int[] mPushback = new int[16];

    private int mPushbackSize = 0;

    private final StringBuilder mBuilder = new StringBuilder(256);

    public IOParserContext(@Nonnull final Reader theReader, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        super(theHandler, theOptions);
        mReader = theReader;
    }

    @Nonnull
    public Reader getReader() {
        return mReader;
    }

    /**
     * The next code point of the input, or -1 at its end.
     */
    public int readCodePoint() throws IOException {
        if (mPushbackSize > 0) {
            return mPushback[--mPushbackSize];
        }
        final int aHigh = mReader.read();
        if (aHigh == -1 || !Character.isHighSurrogate((char) aHigh)) {
            return aHigh;
        }
        final int aLow = mReader.read();
        if (aLow == -1 || !Character.isLowSurrogate((char) aLow)) {
            throw error("Unpaired surrogate character in the input");
        }
        return Character.toCodePoint((char) aHigh, (char) aLow);
    }

    /**
     * The next code point, which stays to be read again.
     */
    public int peekCodePoint() throws IOException {
        final int aCodePoint = readCodePoint();
        unread(aCodePoint);
        return aCodePoint;
    }

    /**
     * Push the code point back, to be read next. -1 (the end of the input) is ignored.
     */
    public void unread(final int theCodePoint) {
        if (theCodePoint == -1) {
            return;
        }
        if (mPushbackSize == mPushback.length) {
            mPushback = Arrays.copyOf(mPushback, mPushback.length * 2);
        }
        mPushback[mPushbackSize++] = theCodePoint;
    }

    /**
     * Push the string back, to be read next from its first character.
     */
    public void unread(@Nonnull final String theStr) {
        final int[] aCodePoints = theStr.codePoints().toArray();
        for (int i = aCodePoints.length - 1; i >= 0; i--) {
            unread(aCodePoints[i]);
        }
    }

    /**
     * The context's string builder, emptied.
     */
    @Nonnull
    public StringBuilder resetSB() {
        mBuilder.setLength(0);
        return mBuilder;
    }
}

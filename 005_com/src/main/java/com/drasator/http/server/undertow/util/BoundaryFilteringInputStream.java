package com.drasator.http.server.undertow.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Implementation of an InputStream which filters out any byte sequences equal to a given boundary.</p>
 *
 *
 */
public class BoundaryFilteringInputStream extends FilterInputStream {

    private final byte[] mBoundary;
    private final int[]  mBuffer;
    private       int    mNext;
    private       int    mCandidate;
    private       int    mEnd;

    /**
     * Constructor
     *
     * @param theInput to begin filtering
     * @param theBoundaryToken boundary to search for and remove
     */
    public BoundaryFilteringInputStream(InputStream theInput, byte[] theBoundaryToken) {
        super(theInput);
        this.mEnd = 0;
        this.mBoundary = theBoundaryToken;
        this.mBuffer = new int[mBoundary.length + 1];
    }

    /**
     * Does nothing. This is so the underlying stream passed in to the constructor can be closed by the user of this
     * object which will be downstream from the object containing the inputstream.
     */
    @Override
    public void close() throws IOException { }

    @Override
    public int read(byte[] theBuffer, int theOffset, int theLength) throws IOException {
        if (theBuffer == null) {
            throw new NullPointerException();
        }
        else if ((theOffset < 0) || (theLength < 0) || (theLength > theBuffer.length - theOffset)) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < theLength; ++i) {
            int b = read();
            if (b == -1) {
                return (i == 0 ? -1 : i);
            }

            theBuffer[theOffset++] = (byte) b;
        }

        return theLength;
    }

    @Override
    public int read() throws IOException {
        if (modLength(mNext, mCandidate) > 0) {
            // Return any remaining buffered bytes that are known to not be part of the boundary
            return readNext();
        }

        if (modLength(mCandidate, mEnd) == mBoundary.length) {
            // If we have reached the boundary...

            if (mNext == mCandidate) {
                return -1;
            }
            else {
                // Return any remaining bytes prior to the boundary
                return readNext();
            }
        }
        else {
            // Haven't reached the candidate length, so read a byte from the source and check to see if we have another
            // match
            int last = super.read();

            mBuffer[mEnd] = last;
            mEnd = modIncrement(mEnd);

            if (last == -1) {
                mCandidate = mEnd;
            }
            else if (last != mBoundary[modLength(mCandidate, mEnd) - 1]) {
                // Bytes are known not be match, so just skip to the next possible candidate to which they might
                // match
                advanceCandidate();
            }

            return read();
        }
    }

    /**
     * @return The next byte in the buffer, incrementing the next pointer as well
     */
    private int readNext() {
        int result = mBuffer[mNext];
        mNext = modIncrement(mNext);
        return result;
    }

    /**
     * Skips to the start of the next possible boundary and checks to see if the end of the buffered bytes match
     */
    private void advanceCandidate() {
        mCandidate = modIncrement(mCandidate);

        if (modLength(mCandidate, mEnd) > 0) {
            int bufferIndex = mCandidate;
            int boundaryIndex = 0;
            while (bufferIndex != mEnd) {
                if (mBuffer[bufferIndex] != mBoundary[boundaryIndex]) {
                    // If any element in the buffer doesn't match, it's only possible that candidate should be incremented.
                    advanceCandidate();
                    return;
                }

                bufferIndex = modIncrement(bufferIndex);
                boundaryIndex++;
            }
        }
    }

    /**
     * Increments x % buffer size
     */
    private int modIncrement(int x) {
        return x == mBuffer.length - 1 ? 0 : x + 1;
    }

    /**
     * @return the distance from x to y, wrapping around the buffer size
     */
    private int modLength(int x, int y) {
        return y >= x ? y - x : mBuffer.length + y - x;
    }
}

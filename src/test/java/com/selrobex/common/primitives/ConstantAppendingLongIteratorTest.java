/*
 * Checks that the appending iterator first returns every value of a hand-written source, then the
 * constant once, and that closing it reaches the source's close. The source steps through a
 * two-element array and records its close in a flag.
 */
package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The appending iterator gives the values of the iterator, then the constant once, and closing it closes the iterator.
 */
public class ConstantAppendingLongIteratorTest {

    @Test
    public void appendsTheConstantAndClosesTheSource() {
        final long[] aValues = { 2, 5 };
        // A one-element array gives the anonymous class a flag it can set while the local variable
        // stays effectively final.
        final boolean[] aClosed = { false };
        final CloseableLongIterator aSource = new CloseableLongIterator() {
            private int mNext = 0;

            @Override
            public boolean hasNext() {
                return mNext < aValues.length;
            }

            @Override
            public long next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return aValues[mNext++];
            }

            @Override
            public void close() {
                aClosed[0] = true;
            }
        };

        // 1 is appended after the source's 2 and 5.
        final CloseableLongIterator aIter = ConstantAppendingLongIterator.appending(aSource, 1);
        assertEquals(2, aIter.next());
        assertEquals(5, aIter.next());
        // The source is exhausted here, but hasNext stays true because the appended constant has
        // not been returned yet.
        assertTrue(aIter.hasNext());
        assertEquals(1, aIter.next());
        assertFalse(aIter.hasNext());

        aIter.close();
        // Closing the wrapper reaches the source's close.
        assertTrue(aClosed[0]);
    }
}

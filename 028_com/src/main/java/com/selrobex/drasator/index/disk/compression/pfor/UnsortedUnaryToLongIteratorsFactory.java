/*
 * Hands out the unsorted unary writer and reader iterators and reports that duplicates are not
 * filtered. Its two header codes are what the writer packs for each element.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.UnaryCount;

import java.util.Iterator;

class UnsortedUnaryToLongIteratorsFactory implements ElementToLongIteratorFactory<UnaryCount> {

    /**
     * 0x01 marks an element with a context (three longs); 0x02 marks one without (two longs).
     */
    static final byte HAS_CONTEXT = 0x01;
    static final byte NO_CONTEXT = 0x02;

    @Override
    public UnsortedUnaryToLongIterator getElementToLongIterator(Iterator<UnaryCount> theElementIterator, int theAlignment) {
        return new UnsortedUnaryToLongIterator(theElementIterator, theAlignment);
    }

    @Override
    public UnsortedLongToUnaryIterator getLongToElementIterator(LongIterator theLongIterator, int theAlignment) {
        return new UnsortedLongToUnaryIterator(theLongIterator, theAlignment);
    }

    @Override
    public boolean filtersDuplicates() {
        return false;
    }
}

/*
 * In-memory quad buffer that grows its array with ArrayUtil.increaseSize whenever an add fills its
 * last slot.
 */
package com.selrobex.drasator.index;

import java.util.Comparator;

public class IndexWriterExpandingMemData extends IndexWriterMemData {

    public IndexWriterExpandingMemData(int theBufferSize, Comparator<Quad> theComparator, boolean theAddition) {
        super(theBufferSize, theComparator, theAddition);
    }

    @Override
    public void add(Quad theElement) {
        super.add(theElement);

        if (isFull()) {
            expand();
        }
    }
}

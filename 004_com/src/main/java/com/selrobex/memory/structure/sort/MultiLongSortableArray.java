package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.LongTapeIterator;

public interface MultiLongSortableArray<I extends LongTapeIterator, SI extends LongTapeIterator> extends Collection {
    @Override
    int getId();

    long getLength();

    int createArray();

    I getTapeIterator();

    default I createTapeIterator() {
        throw new UnsupportedOperationException("unSupported");
    }

    default SI createSkippingTapeIterator() {
        throw new UnsupportedOperationException("unSupported");
    }

    SI getSkippingTapeIterator();

    void gotoArray(final int theArrayId);

    @Override
    void dispose(final int theArrayId);
}
